/*
 * Parameters for building an INVITE request, on top of the headers inherited from AbstractParams:
 * caller, callee, display name, a URI validity flag, a Contact header, MSRP and local flags, a
 * single Via header and a listening port.
 */
package com.norvanix.sdk.sip.request_params;

import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ViaHeader;

public class InviteParams extends AbstractParams {

    private String caller;
    private String callee;
    private String displayName;

    /**
     * False until setValidUri is called; nothing here checks the URI itself.
     */
    private boolean isValidUri;
    private ContactHeader contactHeader;

    private boolean isMsrp;
    private boolean isLocal = false;

    /**
     * Separate from the inherited via list; setting one leaves the other unchanged.
     */
    private ViaHeader viaHeader;
    /**
     * An int that reads 0 until setListeningPort is called.
     */
    private int listeningPort;

    public String getCallee() {
        return callee;
    }

    public void setCallee(String callee) {
        this.callee = callee;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    /**
     * Reads and writes the same protected field as the inherited accessors, so behaviour matches
     * AbstractParams.
     */
    @Override
    public CallIdHeader getCallIdHeader() {
        return callIdHeader;
    }

    @Override
    public void setCallIdHeader(CallIdHeader callIdHeader) {
        this.callIdHeader = callIdHeader;
    }

    public ContactHeader getContactHeader() {
        return contactHeader;
    }

    public void setContactHeader(ContactHeader contactHeader) {
        this.contactHeader = contactHeader;
    }


    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isValidUri() {
        return isValidUri;
    }

    public void setValidUri(boolean isValidUri) {
        this.isValidUri = isValidUri;
    }


    public int getListeningPort() {
        return listeningPort;
    }

    public void setListeningPort(int listeningPort) {
        this.listeningPort = listeningPort;
    }

    public ViaHeader getViaHeader() {
        return viaHeader;
    }

    public void setViaHeader(ViaHeader viaHeader) {
        this.viaHeader = viaHeader;
    }

    public boolean isMsrp() {
        return isMsrp;
    }

    public void setMsrp(boolean msrp) {
        isMsrp = msrp;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setLocal(boolean local) {
        isLocal = local;
    }

    /**
     * Omits every inherited value, so From, To, Call-ID, the Via list, CSeq and user agent never
     * appear in the output.
     */
    @Override
    public String toString() {
        return "InviteParams{" +
                "caller='" + caller + '\'' +
                ", callee='" + callee + '\'' +
                ", displayName='" + displayName + '\'' +
                ", isValidUri=" + isValidUri +
                ", contactHeader=" + contactHeader +
                ", isMsrp=" + isMsrp +
                ", isLocal=" + isLocal +
                ", viaHeader=" + viaHeader +
                ", listeningPort=" + listeningPort +
                '}';
    }

}
