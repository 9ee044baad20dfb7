/*
 * Unlike the SDK's AccountParams, this stub has no getters for the server address, expiry,
 * registration flag or NAT policy.
 */
package org.linphone.core;

/** Stand-in for the Linphone SDK's AccountParams (stubs/, see README). */
public class AccountParams {
    Address identity;
    Address server;
    boolean registerEnabled;
    int expires = 3600;
    NatPolicy natPolicy;

    public void setIdentityAddress(Address address) {
        identity = address;
    }

    public Address getIdentityAddress() {
        return identity;
    }

    public void setServerAddress(Address address) {
        server = address;
    }

    public void setRegisterEnabled(boolean enabled) {
        registerEnabled = enabled;
    }

    public void setExpires(int seconds) {
        expires = seconds;
    }

    public void setNatPolicy(NatPolicy policy) {
        natPolicy = policy;
    }
}
