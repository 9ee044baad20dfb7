package org.linphone.core;

/** Stand-in for the Linphone SDK's TransportType (stubs/, see README). */
public enum TransportType {
    Udp, Tcp, Tls
}
