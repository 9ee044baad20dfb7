/*
 * Drives registration through JAIN-SIP. onResponse schedules the next refresh at 90 % of the
 * granted expiry: 3600 s gives a refresh after 3,240,000 ms. If a REGISTER sent before remove()
 * still succeeds, onResponse follows it with an expiry-0 REGISTER. Every state change goes only
 * through core.fire.
 */
package org.linphone.core;

import android.util.Log;

import java.util.UUID;

import javax.sip.ClientTransaction;
import javax.sip.SipException;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stand-in for the Linphone SDK's Account (stubs/, see README): REGISTERs the identity at the
 * server address, answers the digest challenge with the core's AuthInfo, refreshes before the
 * binding expires and un-REGISTERs when the core removes it.
 */
public class Account {
    private static final String TAG = "LinphoneAccount";

    private final Core core;
    private final AccountParams params;
    private final String callId = UUID.randomUUID().toString();
    private final Runnable refresh = () -> send(true);
    private long cseq = 1;
    private boolean removed;
    private AuthInfo credentials;
    private RegistrationState state = RegistrationState.None;
    private ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, null);

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params;
    }

    public AccountParams getParams() {
        return params;
    }

    public RegistrationState getState() {
        return state;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    public Reason getError() {
        return errorInfo.getReason();
    }

    /** REGISTERs with the account's expiry, or with 0 to remove the binding. */
    void send(boolean bind) {
        core.main.removeCallbacks(refresh);
        try {
            if (!core.open(params.server.uri())) throw new SipException("No route to " + params.server.uri());
            Request r = core.request(Request.REGISTER, params.server.uri(), params.identity, params.identity,
                    callId, cseq++);
            r.addHeader(Core.headers.createExpiresHeader(bind ? params.expires : 0));
            ClientTransaction ct = core.provider.getNewClientTransaction(r);
            ct.setApplicationData(this);
            ct.sendRequest();
            if (bind) setState(RegistrationState.Progress, "Registration in progress");
        } catch (Exception e) {
            Log.w(TAG, "REGISTER not sent", e);
            if (bind) fail(Reason.IOError, 0, e.getMessage());
            else left();
        }
    }

    void onResponse(Response response, ClientTransaction ct) {
        int code = response.getStatusCode();
        Request sent = ct.getRequest();
        boolean bind = ((ExpiresHeader) sent.getHeader(ExpiresHeader.NAME)).getExpires() > 0;
        if (code < 200) return;
        if (removed && bind) {
            // Bound after all, by a REGISTER sent before the account was removed: unbind it.
            if (code < 300 && !core.leaving.contains(this)) {
                core.leaving.add(this);
                send(false);
            }
            return;
        }
        if ((code == 401 || code == 407) && sent.getHeader(AuthorizationHeader.NAME) == null
                && sent.getHeader(ProxyAuthorizationHeader.NAME) == null) {
            // One answer to the challenge; a second challenge or a 403 means the credentials are wrong.
            // The credentials stay with the account, for its un-REGISTER after the core dropped them.
            AuthInfo auth = core.authInfo(params.identity.getUsername());
            if (auth != null) credentials = auth;
            try {
                if (credentials != null) {
                    ClientTransaction retry = core.authenticate(response, ct, credentials);
                    retry.setApplicationData(this);
                    cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber() + 1;
                    retry.sendRequest();
                    return;
                }
            } catch (SipException e) {
                Log.w(TAG, "Cannot answer the challenge", e);
            }
        }
        if (!bind) {
            left();
            setState(RegistrationState.Cleared, "Registration cleared");
        } else if (code < 300) {
            errorInfo = new ErrorInfo(Reason.None, code, response.getReasonPhrase());
            setState(RegistrationState.Ok, "Registration successful");
            ContactHeader granted = (ContactHeader) response.getHeader(ContactHeader.NAME);
            int expires = granted != null && granted.getExpires() > 0 ? granted.getExpires() : params.expires;
            core.main.postDelayed(refresh, expires * 900L);
        } else {
            fail(Reason.of(code), code, response.getReasonPhrase());
        }
    }

    /** No answer from the server within the transaction's time. */
    void onTimeout() {
        if (removed) left();
        else fail(Reason.IOError, 408, "Request Timeout");
    }

    void remove() {
        removed = true;
        core.main.removeCallbacks(refresh);
        if (state == RegistrationState.Ok) {
            core.leaving.add(this);
            send(false);
        }
    }

    private void left() {
        core.leaving.remove(this);
        core.closeWhenIdle();
    }

    private void fail(Reason reason, int code, String phrase) {
        errorInfo = new ErrorInfo(reason, code, phrase);
        setState(RegistrationState.Failed, phrase);
    }

    private void setState(RegistrationState s, String message) {
        state = s;
        core.fire(l -> l.onAccountRegistrationStateChanged(core, this, s, message));
    }
}
