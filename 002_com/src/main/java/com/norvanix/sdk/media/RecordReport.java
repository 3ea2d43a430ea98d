/*
 * Mutable record of a call recording: incoming, outgoing and mixed file names, sampling rate and
 * call identifier. toAMFObj copies these into a TransferObject under keys equal to the field
 * names.
 */
package com.norvanix.sdk.media;

import com.norvanix.server.client.TransferObject;

public class RecordReport {
    private String incomingFileName;
    private String outgoingFileName;
    private String mixedFilename;
    private int samplingRate;
    private String callId;

    /**
     * Leaves every field null and the sampling rate 0 until setters run.
     */
    public RecordReport() {
    }

    /**
     * Sets only the file names; sampling rate stays 0 and call identifier null unless they are set
     * afterwards.
     */
    public RecordReport(String incomingFileName, String outgoingFileName, String mixedFilename) {
        this.incomingFileName = incomingFileName;
        this.outgoingFileName = outgoingFileName;
        this.mixedFilename = mixedFilename;
    }

    public int getSamplingRate() {
        return samplingRate;
    }

    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    public String getIncomingFileName() {
        return incomingFileName;
    }

    public void setIncomingFileName(String incomingFileName) {
        this.incomingFileName = incomingFileName;
    }

    public String getOutgoingFileName() {
        return outgoingFileName;
    }

    public void setOutgoingFileName(String outgoingFileName) {
        this.outgoingFileName = outgoingFileName;
    }

    public String getMixedFilename() {
        return mixedFilename;
    }

    public void setMixedFilename(String mixedFilename) {
        this.mixedFilename = mixedFilename;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    /**
     * Builds a new TransferObject on each call with five entries; null fields are passed on as
     * they are, and an unset sampling rate goes out as 0.
     */
    public TransferObject toAMFObj() {
        TransferObject transferObject = new TransferObject();
        transferObject.setString("incomingFileName", incomingFileName);
        transferObject.setString("outgoingFileName", outgoingFileName);
        transferObject.setString("mixedFilename", mixedFilename);
        transferObject.setInteger("samplingRate", samplingRate);
        transferObject.setString("callId", callId);
        return transferObject;
    }
}
