package org.linphone.core;

/** Stand-in for the Linphone SDK's Transports (stubs/, see README): local ports, -1 for a random one. */
public class Transports {
    int udpPort = -1;

    public void setUdpPort(int port) {
        udpPort = port;
    }

    /** The replacement signals over UDP only, as the PBX does. */
    public void setTcpPort(int port) {
    }

    public void setTlsPort(int port) {
    }
}
