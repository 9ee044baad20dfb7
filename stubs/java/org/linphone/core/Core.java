package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Stand-in for the Linphone SDK's Core (stubs/, see README): accounts and calls signalled over UDP
 * through JAIN-SIP. The SIP stack opens on the first request, on the local address that routes to
 * the server. Every callback reaches the listeners on the main looper, where all the state lives.
 */
public class Core {
    private static final String TAG = "LinphoneCore";
    private static final AtomicInteger stacks = new AtomicInteger();
    private static final Random random = new Random();
    // JAIN-SIP's own classes, made directly: SipFactory would load them outside the app's class loader.
    static final AddressFactory addresses = new AddressFactoryImpl();
    static final HeaderFactory headers = new HeaderFactoryImpl();
    static final MessageFactory messages = new MessageFactoryImpl();

    final Handler main = new Handler(Looper.getMainLooper());
    final List<Call> calls = new ArrayList<>();
    /** Removed accounts whose un-REGISTER waits for its answer. */
    final List<Account> leaving = new ArrayList<>();
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> authInfos = new ArrayList<>();
    /**
     * A fixed earpiece and speaker, where Linphone lists the device's actual audio outputs;
     * getAudioDevices hands out a copy of this array.
     */
    private final AudioDevice[] audioDevices = {
        new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker)
    };
    private Account defaultAccount;
    private Transports transports = new Transports();
    private String userAgent = "LinphoneStandIn";
    private boolean micEnabled = true;
    private boolean stopping;
    private SipStack stack;
    SipProvider provider;
    private String host;
    private int port;

    /** JAIN-SIP's event thread hands every event on to the main looper. */
    private final SipListener events = new SipListener() {
        @Override
        public void processRequest(RequestEvent e) {
            Request request = e.getRequest();
            ServerTransaction st = e.getServerTransaction();
            if (st == null && !Request.ACK.equals(request.getMethod())) {
                try {
                    st = provider.getNewServerTransaction(request);
                } catch (Exception ex) {
                    return; // a retransmission that the stack answers itself
                }
            }
            ServerTransaction tx = st;
            main.post(() -> onRequest(request, tx));
        }

        @Override
        public void processResponse(ResponseEvent e) {
            ClientTransaction ct = e.getClientTransaction();
            if (ct == null) return;
            main.post(() -> {
                Object owner = ct.getApplicationData();
                if (owner instanceof Account) ((Account) owner).onResponse(e.getResponse(), ct);
                if (owner instanceof Call) ((Call) owner).onResponse(e);
            });
        }

        @Override
        public void processTimeout(TimeoutEvent e) {
            ClientTransaction ct = e.getClientTransaction();
            if (ct == null) return;
            main.post(() -> {
                Object owner = ct.getApplicationData();
                if (owner instanceof Account) ((Account) owner).onTimeout();
                if (owner instanceof Call) ((Call) owner).onTimeout();
            });
        }

        @Override
        public void processIOException(IOExceptionEvent e) {
        }

        @Override
        public void processTransactionTerminated(TransactionTerminatedEvent e) {
        }

        @Override
        public void processDialogTerminated(DialogTerminatedEvent e) {
        }
    };

    Core() {
    }

    public void setUserAgent(String name, String version) {
        userAgent = name + "/" + version;
    }

    /** Keep-alives, video, native ringing and ring files have no part in this replacement. */
    public void setKeepAliveEnabled(boolean enabled) {
    }

    public void setVideoCaptureEnabled(boolean enabled) {
    }

    public void setVideoDisplayEnabled(boolean enabled) {
    }

    public void setNativeRingingEnabled(boolean enabled) {
    }

    public void setRing(String path) {
    }

    /** Every incoming call still reaches the listeners: the app declines the extra ones itself. */
    public void setMaxCalls(int max) {
    }

    public void setTransports(Transports transports) {
        this.transports = transports;
    }

    public void addListener(CoreListenerStub listener) {
        listeners.add(listener);
    }

    /** The SIP stack opens with the first account or call. */
    public void start() {
    }

    /** Ends the calls and un-REGISTERs every account, then closes the SIP stack. */
    public void stop() {
        stopping = true;
        for (Call c : new ArrayList<>(calls)) c.terminate();
        for (Account a : getAccountList()) removeAccount(a);
        closeWhenIdle();
    }

    void closeWhenIdle() {
        if (!stopping || !leaving.isEmpty() || stack == null) return;
        stack.stop();
        stack = null;
        provider = null;
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.add(info);
    }

    public void clearAllAuthInfo() {
        authInfos.clear();
    }

    public AccountParams createAccountParams() {
        return new AccountParams();
    }

    public NatPolicy createNatPolicy() {
        return new NatPolicy();
    }

    public Account createAccount(AccountParams params) {
        return new Account(this, params);
    }

    public void addAccount(Account account) {
        accounts.add(account);
        if (account.getParams().registerEnabled) account.send(true);
    }

    public void removeAccount(Account account) {
        accounts.remove(account);
        if (defaultAccount == account) defaultAccount = null;
        account.remove();
    }

    public Account[] getAccountList() {
        return accounts.toArray(new Account[0]);
    }

    public void setDefaultAccount(Account account) {
        defaultAccount = account;
    }

    public Account getDefaultAccount() {
        return defaultAccount;
    }

    /**
     * The call argument is ignored and blank params come back, whereas Linphone fills the new
     * params from the given call's current ones.
     */
    public CallParams createCallParams(Call call) {
        return new CallParams();
    }

    /** The new call, or null without a default account or when the INVITE cannot be sent. */
    public Call inviteAddressWithParams(Address to, CallParams params) {
        if (defaultAccount == null || !open(defaultAccount.getParams().server.uri())) return null;
        try {
            Call call = Call.outgoing(this, defaultAccount, to, params);
            calls.add(call);
            return call;
        } catch (Exception e) {
            Log.w(TAG, "INVITE not sent", e);
            return null;
        }
    }

    public Call[] getCalls() {
        return calls.toArray(new Call[0]);
    }

    /** The microphone is the stand-in's silent input; muting only marks it. */
    public void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    public boolean isMicEnabled() {
        return micEnabled;
    }

    public AudioDevice[] getAudioDevices() {
        return audioDevices.clone();
    }

    // Plumbing for Account and Call.

    boolean open(SipURI server) {
        if (provider != null) return true;
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(InetAddress.getByName(server.getHost()), server.getPort() > 0 ? server.getPort() : 5060);
            InetAddress local = probe.getLocalAddress();
            host = local.getHostAddress();
            if (transports.udpPort > 0) {
                port = transports.udpPort;
            } else {
                try (DatagramSocket free = new DatagramSocket(0, local)) {
                    port = free.getLocalPort();
                }
            }
            Properties p = new Properties();
            p.setProperty("javax.sip.STACK_NAME", "core" + stacks.incrementAndGet());
            p.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
            p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
            stack = new SipStackImpl(p);
            provider = stack.createSipProvider(stack.createListeningPoint(host, port, "udp"));
            provider.addSipListener(events);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "No SIP transport toward " + server, e);
            if (stack != null) stack.stop();
            stack = null;
            provider = null;
            return false;
        }
    }

    Request request(String method, URI target, Address from, Address to, String callId, long cseq)
            throws Exception {
        ViaHeader via = headers.createViaHeader(host, port, "udp", null);
        via.setRPort();
        List<ViaHeader> vias = new ArrayList<>();
        vias.add(via);
        Request r = messages.createRequest(target, method, headers.createCallIdHeader(callId),
                headers.createCSeqHeader(cseq, method),
                headers.createFromHeader((javax.sip.address.Address) from.sip.clone(), Long.toHexString(random.nextLong())),
                headers.createToHeader((javax.sip.address.Address) to.sip.clone(), null),
                vias, headers.createMaxForwardsHeader(70));
        r.addHeader(contact(from.getUsername()));
        List<String> product = new ArrayList<>();
        product.add(userAgent);
        r.addHeader(headers.createUserAgentHeader(product));
        return r;
    }

    /** The user's contact at this core's address and port. */
    ContactHeader contact(String user) throws ParseException {
        return headers.createContactHeader(addresses.createAddress(addresses.createSipURI(user, host + ":" + port)));
    }

    String sdp(String direction, int version) {
        return "v=0\r\no=- 1 " + version + " IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
                + "m=audio " + (port + 2) + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=" + direction + "\r\n";
    }

    void respond(ServerTransaction st, int code, String toTag, String sdp) {
        try {
            Response r = messages.createResponse(code, st.getRequest());
            if (toTag != null) ((ToHeader) r.getHeader(ToHeader.NAME)).setTag(toTag);
            if (code < 300 && Request.INVITE.equals(st.getRequest().getMethod())) {
                r.addHeader(contact(((SipURI) st.getRequest().getRequestURI()).getUser()));
            }
            if (sdp != null) r.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
            st.sendResponse(r);
        } catch (Exception e) {
            Log.w(TAG, "Cannot answer " + code, e);
        }
    }

    /** The user's credentials, or null. */
    AuthInfo authInfo(String user) {
        for (AuthInfo a : authInfos) {
            if (a.username.equals(user)) return a;
        }
        return null;
    }

    /** The challenged request again, with the credentials. */
    ClientTransaction authenticate(Response challenge, ClientTransaction ct, AuthInfo auth) throws SipException {
        String name = auth.userid != null ? auth.userid : auth.username;
        String password = auth.password;
        return ((SipStackExt) stack).getAuthenticationHelper((tx, realm) -> new UserCredentials() {
            public String getUserName() {
                return name;
            }

            public String getPassword() {
                return password;
            }

            public String getSipDomain() {
                return realm;
            }
        }, headers).handleChallenge(challenge, ct, provider, 5, true);
    }

    void fire(Consumer<CoreListenerStub> callback) {
        main.post(() -> {
            for (CoreListenerStub l : new ArrayList<>(listeners)) callback.accept(l);
        });
    }

    private void onRequest(Request request, ServerTransaction st) {
        String id = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        for (Call c : calls) {
            if (c.callId.equals(id)) {
                c.onRequest(request, st);
                return;
            }
        }
        boolean fresh = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag() == null;
        if (Request.INVITE.equals(request.getMethod()) && fresh) {
            calls.add(Call.incoming(this, request, st));
        } else if (st != null && !Request.ACK.equals(request.getMethod())) {
            respond(st, Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, null, null);
        }
    }
}
