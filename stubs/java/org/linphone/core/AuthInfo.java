/*
 * Keeps only username, userid and password, whereas the SDK's AuthInfo also carries realm, domain,
 * ha1 and algorithm.
 */
package org.linphone.core;

/** Stand-in for the Linphone SDK's AuthInfo (stubs/, see README): digest credentials of one user. */
public class AuthInfo {
    final String username;
    final String userid;
    final String password;

    AuthInfo(String username, String userid, String password) {
        this.username = username;
        this.userid = userid;
        this.password = password;
    }
}
