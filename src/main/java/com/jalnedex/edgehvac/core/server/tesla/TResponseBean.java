/*
 * Maps a reply shaped like the sample below: a response object whose result flag reports success
 * and whose reason string gives detail.
 */
package com.jalnedex.edgehvac.core.server.tesla;

public class TResponseBean {

    /**
     * response : {"result":true,"reason":""}
     */

    public ResponseBean response;

    public static class ResponseBean {
        /**
         * result : true
         * reason :
         */

        public boolean result;
        public String reason;
    }
}
