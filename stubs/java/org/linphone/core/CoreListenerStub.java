package org.linphone.core;

/** Stand-in for the Linphone SDK's CoreListenerStub (stubs/, see README): callbacks on the main looper. */
public class CoreListenerStub {
    /**
     * Only three of the Linphone SDK's many listener callbacks exist here; the others are absent.
     */
    public void onAccountRegistrationStateChanged(Core core, Account account,
                                                  RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }

    public void onDtmfReceived(Core core, Call call, int dtmf) {
    }
}
