/*
 * Runs one call over JAIN-SIP transactions. outgoing and incoming create the Call; the core routes
 * responses to onResponse and in-dialog requests to onRequest. Every state change goes through
 * setState to the core's listeners. Hold and resume are re-INVITEs whose SDP direction the far
 * side mirrors. end stops any recording and removes the call from the core before firing the last
 * state.
 */
package org.linphone.core;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stand-in for the Linphone SDK's Call (stubs/, see README): one SIP call through JAIN-SIP, the
 * same object in every callback. The audio path is a device, so the media are not sent; a
 * recording holds the stand-in's silent input for the time recorded.
 */
public class Call {
    /**
     * This stub stops at End or Error. The SDK moves a finished call on to Released, which this
     * enum lacks, so listeners here never see it.
     */
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingRinging, OutgoingEarlyMedia, Connected,
        StreamsRunning, Pausing, Paused, Resuming, PausedByRemote, Error, End
    }

    public enum Dir { Outgoing, Incoming }

    private static final String TAG = "LinphoneCall";
    private static final int SAMPLE_RATE = 8000;

    private final Core core;
    private final Dir dir;
    private final Address remote;
    private String localUser;
    final String callId;
    private State state = State.Idle;
    private CallParams params = new CallParams();
    private ErrorInfo errorInfo = new ErrorInfo(Reason.None, 0, null);
    private AudioDevice output;
    private Dialog dialog;
    private ClientTransaction invite;
    private ServerTransaction incoming;
    private final String tag = Long.toHexString(UUID.randomUUID().getMostSignificantBits());
    private boolean canceled;
    private int sdpVersion = 1;
    private long connectedAt;
    private long recordingSince;
    private long recordedNanos;
    private boolean recording;

    private Call(Core core, Dir dir, Address remote, String callId) {
        this.core = core;
        this.dir = dir;
        this.remote = remote;
        this.callId = callId;
    }

    /** Sends the INVITE, through the account's server address, with a minimal audio offer. */
    static Call outgoing(Core core, Account account, Address to, CallParams params) throws Exception {
        Call call = new Call(core, Dir.Outgoing, to, UUID.randomUUID().toString());
        call.params = params;
        call.localUser = account.getParams().identity.getUsername();
        Request r = core.request(Request.INVITE, to.uri(), account.getParams().identity, to, call.callId, 1);
        javax.sip.address.SipURI route = (javax.sip.address.SipURI) account.getParams().server.uri().clone();
        route.setLrParam();
        r.addHeader(Core.headers.createRouteHeader(Core.addresses.createAddress(route)));
        r.setContent(core.sdp("sendrecv", call.sdpVersion), sdpType());
        call.invite = core.provider.getNewClientTransaction(r);
        call.invite.setApplicationData(call);
        call.dialog = call.invite.getDialog();
        call.setState(State.OutgoingInit);
        call.invite.sendRequest();
        return call;
    }

    /** A new INVITE from the far side: it rings here (180) and reaches the listeners. */
    static Call incoming(Core core, Request invite, ServerTransaction st) {
        javax.sip.address.Address from = ((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress();
        Call call = new Call(core, Dir.Incoming, new Address((javax.sip.address.Address) from.clone()),
                ((javax.sip.header.CallIdHeader) invite.getHeader(javax.sip.header.CallIdHeader.NAME)).getCallId());
        call.incoming = st;
        call.localUser = ((javax.sip.address.SipURI) invite.getRequestURI()).getUser();
        call.dialog = st.getDialog();
        core.respond(st, Response.RINGING, call.tag, null);
        call.setState(State.IncomingReceived);
        return call;
    }

    public Address getRemoteAddress() {
        return remote;
    }

    public State getState() {
        return state;
    }

    public Dir getDir() {
        return dir;
    }

    public CallParams getParams() {
        return params;
    }

    public ErrorInfo getErrorInfo() {
        return errorInfo;
    }

    /** Seconds since the call was answered. */
    public int getDuration() {
        return connectedAt == 0 ? 0 : (int) ((System.nanoTime() - connectedAt) / 1_000_000_000L);
    }

    public void setOutputAudioDevice(AudioDevice device) {
        output = device;
    }

    public AudioDevice getOutputAudioDevice() {
        return output;
    }

    public void acceptWithParams(CallParams callParams) {
        if (state != State.IncomingReceived) return;
        if (callParams != null) params = callParams;
        core.respond(incoming, Response.OK, tag, core.sdp("sendrecv", sdpVersion));
        // The answer is sent, so the streams run at once; the ACK is not awaited.
        connected();
    }

    public void decline(Reason reason) {
        if (state != State.IncomingReceived) return;
        core.respond(incoming, reason.code, tag, null);
        errorInfo = new ErrorInfo(reason, reason.code, reason.name());
        end(State.End);
    }

    /** BYE once answered, CANCEL while ringing out, a decline while ringing in. */
    public void terminate() {
        try {
            switch (state) {
                case IncomingReceived:
                    decline(Reason.Declined);
                    return;
                case OutgoingInit:
                case OutgoingRinging:
                case OutgoingEarlyMedia:
                    // The 487 that answers the CANCEL ends the call.
                    canceled = true;
                    core.provider.getNewClientTransaction(invite.createCancel()).sendRequest();
                    return;
                case End:
                case Error:
                    return;
                default:
                    sendInDialog(Request.BYE, null, null);
                    end(State.End);
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot end the call", e);
            end(State.End);
        }
    }

    /** Holds the call with a re-INVITE that only sends (a=sendonly). */
    public void pause() {
        if (state != State.StreamsRunning && state != State.PausedByRemote) return;
        reinvite("sendonly", State.Pausing);
    }

    public void resume() {
        if (state != State.Paused) return;
        reinvite("sendrecv", State.Resuming);
    }

    /** Sends the digit in an INFO (application/dtmf-relay). */
    public void sendDtmf(char digit) {
        // The digit always goes as SIP INFO with a 250 ms duration here, whereas the SDK sends
        // DTMF as RFC 2833 telephone events by default.
        try {
            sendInDialog(Request.INFO, "dtmf-relay", "Signal=" + digit + "\r\nDuration=250\r\n");
        } catch (Exception e) {
            Log.w(TAG, "DTMF not sent", e);
        }
    }

    public void startRecording() {
        if (recording || params.getRecordFile() == null) return;
        recording = true;
        recordingSince = System.nanoTime();
    }

    /** Writes the record file: a WAV of the stand-in's silent input for all the time recorded. */
    public void stopRecording() {
        if (!recording) return;
        recording = false;
        recordedNanos += System.nanoTime() - recordingSince;
        // Assumes 8000 samples per second of 16-bit mono. 2.5 s recorded gives 20,000 samples,
        // 40,000 data bytes and a RIFF size of 40,036, all zero samples, where the SDK would
        // record the call's audio.
        int dataBytes = (int) (recordedNanos * SAMPLE_RATE / 1_000_000_000L) * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(dataBytes);
        try (OutputStream out = new FileOutputStream(params.getRecordFile())) {
            out.write(header.array());
            out.write(new byte[dataBytes]);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + params.getRecordFile(), e);
        }
    }

    public boolean isRecording() {
        return recording;
    }

    void onResponse(ResponseEvent event) {
        Response r = event.getResponse();
        int code = r.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) r.getHeader(CSeqHeader.NAME);
        if (!Request.INVITE.equals(cseq.getMethod()) || code < 180) return;
        if (code < 200) {
            if (state == State.OutgoingInit) {
                setState(code == Response.SESSION_PROGRESS ? State.OutgoingEarlyMedia : State.OutgoingRinging);
            }
            return;
        }
        if (code < 300) {
            try {
                dialog = event.getDialog();
                dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
            } catch (Exception e) {
                Log.w(TAG, "ACK not sent", e);
            }
            if (state == State.Pausing) {
                setState(State.Paused);
            } else if (state == State.Resuming) {
                setState(State.StreamsRunning);
            } else if (canceled) {
                // Answered while the CANCEL was on its way: end it with a BYE.
                state = State.Connected;
                terminate();
            } else if (connectedAt == 0) {
                connected();
            }
            return;
        }
        if (state == State.Pausing || state == State.Resuming) {
            setState(State.StreamsRunning);
        } else if (connectedAt == 0) {
            errorInfo = new ErrorInfo(Reason.of(code), code, r.getReasonPhrase());
            end(canceled ? State.End : State.Error);
        }
    }

    void onTimeout() {
        if (connectedAt == 0 && state != State.End && state != State.Error) {
            errorInfo = new ErrorInfo(Reason.IOError, 408, "Request Timeout");
            end(State.Error);
        }
    }

    void onRequest(Request request, ServerTransaction st) {
        switch (request.getMethod()) {
            case Request.ACK:
                return;
            case Request.CANCEL:
                core.respond(st, Response.OK, null, null);
                if (state == State.IncomingReceived) {
                    core.respond(incoming, Response.REQUEST_TERMINATED, tag, null);
                    end(State.End);
                }
                return;
            case Request.BYE:
                core.respond(st, Response.OK, null, null);
                end(State.End);
                return;
            case Request.INFO:
                core.respond(st, Response.OK, null, null);
                String body = request.getRawContent() != null ? new String(request.getRawContent()) : "";
                int at = body.indexOf("Signal=");
                if (at >= 0 && body.length() > at + 7) core.fire(l -> l.onDtmfReceived(core, this, body.charAt(at + 7)));
                return;
            case Request.INVITE:
                // A re-INVITE: an offer that only sends (or sends nothing) holds this side.
                String offer = request.getRawContent() != null ? new String(request.getRawContent()) : "";
                boolean held = offer.contains("a=sendonly") || offer.contains("a=inactive");
                core.respond(st, Response.OK, null, core.sdp(held ? "recvonly" : "sendrecv", ++sdpVersion));
                setState(held ? State.PausedByRemote : State.StreamsRunning);
                return;
            default:
                core.respond(st, Response.OK, null, null);
        }
    }

    /** Answered: connected, and the streams run at once. */
    private void connected() {
        connectedAt = System.nanoTime();
        setState(State.Connected);
        setState(State.StreamsRunning);
    }

    private void reinvite(String direction, State next) {
        try {
            sendInDialog(Request.INVITE, "sdp", core.sdp(direction, ++sdpVersion));
            setState(next);
        } catch (Exception e) {
            Log.w(TAG, "re-INVITE not sent", e);
        }
    }

    private void sendInDialog(String method, String subtype, String body) throws Exception {
        Request r = dialog.createRequest(method);
        ((ViaHeader) r.getHeader(ViaHeader.NAME)).setRPort();
        r.setHeader(core.contact(localUser));
        if (body != null) r.setContent(body, Core.headers.createContentTypeHeader("application", subtype));
        ClientTransaction ct = core.provider.getNewClientTransaction(r);
        ct.setApplicationData(this);
        dialog.sendRequest(ct);
    }

    private static ContentTypeHeader sdpType() throws java.text.ParseException {
        return Core.headers.createContentTypeHeader("application", "sdp");
    }

    private void end(State last) {
        stopRecording();
        core.calls.remove(this);
        setState(last);
    }

    private void setState(State s) {
        state = s;
        core.fire(l -> l.onCallStateChanged(core, this, s, s.name()));
    }
}
