/*
 * Stand-in for members that a modified JAIN-SIP stack makes public and the served jain-sip-ri
 * (1.3.0-91) keeps inside its package: whether a dialog's INVITE is a re-INVITE. Lives in the
 * stack's package to reach it.
 */
package gov.nist.javax.sip.stack;

import javax.sip.Dialog;

public final class SipStackAccess {

    private SipStackAccess() {
    }

    /**
     * True while the dialog processes an INVITE inside the established dialog.
     */
    public static boolean isReInvite(Dialog dialog) {
        return dialog instanceof SIPDialog && ((SIPDialog) dialog).isReInvite();
    }
}
