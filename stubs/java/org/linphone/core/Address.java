/*
 * Wraps a JAIN-SIP address; parse gives null unless the text yields a SIP URI with a host, and
 * setters rethrow parse errors as IllegalArgumentException.
 */
package org.linphone.core;

import java.text.ParseException;
import java.util.Locale;

import javax.sip.address.SipURI;

/** Stand-in for the Linphone SDK's Address (stubs/, see README): a SIP address parsed by JAIN-SIP. */
public class Address {
    final javax.sip.address.Address sip;

    Address(javax.sip.address.Address sip) {
        this.sip = sip;
    }

    static Address parse(String text) {
        try {
            javax.sip.address.Address a = Core.addresses.createAddress(text);
            return a.getURI() instanceof SipURI && ((SipURI) a.getURI()).getHost() != null ? new Address(a) : null;
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    SipURI uri() {
        return (SipURI) sip.getURI();
    }

    public String getUsername() {
        return uri().getUser();
    }

    public String getDomain() {
        return uri().getHost();
    }

    public String getDisplayName() {
        return sip.getDisplayName();
    }

    public void setDisplayName(String name) {
        try {
            sip.setDisplayName(name);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void setTransport(TransportType transport) {
        try {
            uri().setTransportParam(transport.name().toLowerCase(Locale.ROOT));
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String asStringUriOnly() {
        return uri().toString();
    }
}
