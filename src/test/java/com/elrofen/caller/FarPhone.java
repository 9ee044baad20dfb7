/*
 * A second SIP endpoint for the call tests. It builds its own core, registers an extension at the
 * test PBX and records what happens to its calls. The constructor blocks until registration is Ok,
 * so a FarPhone can dial or receive as soon as it exists. The core's listener fills call, states
 * and dtmf. await, answer and endCode poll those fields through WebLayer.waitFor, which pumps the
 * loopers between checks, with a 10 s limit each.
 */
package com.elrofen.caller;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.Account;
import org.linphone.core.AccountParams;
import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.RegistrationState;

/** The far phone in a call: a second core of the stubs/ replacement, registered at the PBX. */
final class FarPhone {
    final Core core;
    /**
     * Every state reported for any of this core's calls, in order. It serves endCode and the
     * timeout messages.
     */
    final List<Call.State> states = new ArrayList<>();
    final StringBuilder dtmf = new StringBuilder();
    /**
     * The last call whose state changed, replaced on each callback.
     */
    Call call;
    private RegistrationState registration;

    FarPhone(String extension, String name) {
        Factory factory = Factory.instance();
        core = factory.createCore(null, null, null);
        core.addListener(new CoreListenerStub() {
            @Override
            public void onAccountRegistrationStateChanged(Core c, Account a, RegistrationState s, String m) {
                registration = s;
            }

            @Override
            public void onCallStateChanged(Core c, Call changed, Call.State s, String m) {
                call = changed;
                states.add(s);
            }

            @Override
            public void onDtmfReceived(Core c, Call changed, int digit) {
                // The digit arrives as a character code, so '5' comes as 53 and is appended as
                // '5'.
                dtmf.append((char) digit);
            }
        });
        // The password is derived from the extension: extension 101 authenticates as 101 with
        // pw101.
        core.addAuthInfo(factory.createAuthInfo(extension, null, "pw" + extension, null, null, null, null));
        AccountParams params = core.createAccountParams();
        // The identity uses only the PBX host, while the server address below keeps host and port,
        // e.g. localhost:5060.
        Address identity = factory.createAddress("sip:" + extension + "@" + WebLayer.PBX_HOST);
        identity.setDisplayName(name);
        params.setIdentityAddress(identity);
        params.setServerAddress(factory.createAddress("sip:" + WebLayer.PBX));
        params.setRegisterEnabled(true);
        Account account = core.createAccount(params);
        core.addAccount(account);
        core.setDefaultAccount(account);
        // Blocks up to 10 s, failing the test if registration never reaches Ok.
        WebLayer.waitFor(extension + " registered", 10_000, () -> registration == RegistrationState.Ok);
    }

    void dial(String extension) {
        core.inviteAddressWithParams(Factory.instance().createAddress("sip:" + extension + "@" + WebLayer.PBX_HOST),
                core.createCallParams(null));
    }

    /** Waits until the far call is in the state. */
    void await(Call.State state) {
        WebLayer.waitFor("far call " + state + " after " + states, 10_000, () -> call != null && call.getState() == state);
    }

    /**
     * Waiting first lets a test call answer before the INVITE has arrived.
     */
    void answer() {
        await(Call.State.IncomingReceived);
        call.acceptWithParams(core.createCallParams(call));
    }

    /** The SIP code that ended the far call. */
    int endCode() {
        WebLayer.waitFor("far call to end after " + states, 10_000,
                () -> states.contains(Call.State.End) || states.contains(Call.State.Error));
        // Reads the code of the call in the call field when End or Error appeared. In the stub
        // Call, a decline sets the reason's code, while an end by BYE leaves the initial
        // ErrorInfo, so 0.
        return call.getErrorInfo().getProtocolCode();
    }
}
