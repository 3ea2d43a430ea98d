// Stand-in for the MSRP library (msrp.*, not served by a registry): the MSRP channel of a SIP
// call, bound to the SIP user agent of the call.
package msrp;

import com.norvanix.media.session.MsrpChannel;
import com.norvanix.sip.SipUserAgent;

public class SipMsrpChannel implements MsrpChannel {

    private final SipUserAgent userAgent;

    public SipMsrpChannel(SipUserAgent userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public String toString() {
        return "SipMsrpChannel[" + userAgent + "]";
    }
}
