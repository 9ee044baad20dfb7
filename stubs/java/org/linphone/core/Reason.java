package org.linphone.core;

/** Stand-in for the Linphone SDK's Reason (stubs/, see README), each with the SIP code it stands for. */
public enum Reason {
    /**
     * Only a subset of Linphone's reasons; any other final answer of 300 or more maps to Unknown.
     */
    None(0), IOError(503), Unauthorized(401), Forbidden(403), NotFound(404), NotAnswered(480),
    Busy(486), Declined(603), Unknown(500);

    final int code;

    Reason(int code) {
        this.code = code;
    }

    /** The reason that a final SIP answer gives. */
    static Reason of(int code) {
        if (code == 407) return Unauthorized;
        if (code == 408) return NotAnswered;
        if (code == 600) return Busy;
        for (Reason r : values()) {
            if (r.code == code && r != IOError) return r;
        }
        return code >= 300 ? Unknown : None;
    }
}
