package org.linphone.core;

/**
 * Stand-in for the Linphone SDK's Factory (stubs/, see README): the entry point of this small
 * replacement, which does its SIP signalling through JAIN-SIP.
 */
public class Factory {
    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    /** The replacement logs through android.util.Log only; nothing to switch. */
    public void setDebugMode(boolean enable, String tag) {
    }

    public Core createCore(String configPath, String factoryConfigPath, Object context) {
        // The config paths and context are ignored, unlike Linphone, which reads its settings from
        // the config files.
        return new Core();
    }

    public Transports createTransports() {
        return new Transports();
    }

    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1,
                                   String realm, String domain, String algorithm) {
        // The ha1, realm, domain and algorithm are dropped here; Linphone keeps them in the
        // AuthInfo.
        return new AuthInfo(username, userid, passwd);
    }

    /** The parsed SIP address, or null when the text is not one. */
    public Address createAddress(String address) {
        return Address.parse(address);
    }
}
