/*
 * Stand-in for an exception of a modified JAIN-SIP stack that the served jain-sip-ri (1.3.0-91)
 * does not have: the served stack signals a CANCEL whose INVITE transaction is gone with a plain
 * SipException ("Could not find original tx to cancel"), which the caller turns into this type.
 */
package gov.nist.javax.sip.stack.exception;

import javax.sip.SipException;

public class CouldNotFindOriginalTxToCancelException extends SipException {

    public CouldNotFindOriginalTxToCancelException(String message) {
        super(message);
    }
}
