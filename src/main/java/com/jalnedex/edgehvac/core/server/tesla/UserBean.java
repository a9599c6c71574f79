/*
 * Holds a user record with nested profile and auth-token objects, bound from JSON by field name.
 * Each class's toString lists its own fields, and the outer one prints the nested objects through
 * their toString.
 */
package com.jalnedex.edgehvac.core.server.tesla;

public class UserBean {

    public int id;
    public String last_login;
    public String username;
    public String email;
    public String date_joined;
    public ProfileBean profile;
    public AuthTokenBean auth_token;

    @Override
    public String toString() {
        // A null profile or auth_token appears as the text null, because string concatenation
        // converts null references that way.
        return "UserBean{" +
                "id=" + id +
                ", last_login='" + last_login + '\'' +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", date_joined='" + date_joined + '\'' +
                ", profile=" + profile +
                ", auth_token=" + auth_token +
                '}';
    }

    /**
     * Non-static inner class, so creating one in code needs an enclosing UserBean instance,
     * written userBean.new ProfileBean().
     */
    class ProfileBean {

        public int pk;
        public String brand;
        public boolean is_valid;

        @Override
        public String toString() {
            return "ProfileBean{" +
                    "pk=" + pk +
                    ", brand='" + brand + '\'' +
                    ", is_valid=" + is_valid +
                    '}';
        }
    }

    public class AuthTokenBean {

        public String key;

        @Override
        public String toString() {
            return "AuthTokenBean{" +
                    "key='" + key + '\'' +
                    '}';
        }
    }
}
