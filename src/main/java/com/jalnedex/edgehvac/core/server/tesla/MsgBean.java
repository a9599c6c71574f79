/*
 * Serializable holder of a code_verifier, a url and a nested response carrying a result flag and a
 * reason.
 */
package com.jalnedex.edgehvac.core.server.tesla;

import java.io.Serializable;

public class MsgBean implements Serializable {
    public String code_verifier;
    public String url;

    public Response response;

    class Response implements Serializable{
        public boolean result;
        public String reason;
    }
}
