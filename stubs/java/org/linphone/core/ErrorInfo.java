package org.linphone.core;

/** Stand-in for the Linphone SDK's ErrorInfo (stubs/, see README): why a registration or call failed. */
public class ErrorInfo {
    private final Reason reason;
    private final int protocolCode;
    private final String phrase;

    ErrorInfo(Reason reason, int protocolCode, String phrase) {
        this.reason = reason;
        this.protocolCode = protocolCode;
        this.phrase = phrase;
    }

    public Reason getReason() {
        return reason;
    }

    public int getProtocolCode() {
        return protocolCode;
    }

    public String getPhrase() {
        return phrase;
    }
}
