package org.linphone.core;

/**
 * Stand-in for the Linphone SDK's NatPolicy (stubs/, see README). It keeps the STUN settings; the
 * replacement has no media path to map through NAT, so nothing asks a STUN server.
 */
public class NatPolicy {
    String stunServer;
    boolean stunEnabled;

    public void setStunServer(String server) {
        stunServer = server;
    }

    public void setStunEnabled(boolean enabled) {
        stunEnabled = enabled;
    }
}
