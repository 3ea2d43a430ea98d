/*
 * Stand-in for SipProviderImpl.updateEventScanner of a modified JAIN-SIP stack, which the served
 * jain-sip-ri (1.3.0-91) lacks: sets the provider's event scanner field from the provider's own
 * package.
 */
package gov.nist.javax.sip;

public final class ProviderFields {

    private ProviderFields() {
    }

    public static void setEventScanner(SipProviderImpl provider, EventScanner eventScanner) {
        provider.eventScanner = eventScanner;
    }
}
