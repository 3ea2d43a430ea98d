/*
 * Callback contract for events decoded from a flow: raw and flagged fragments, typed values
 * (number, text, buffer, reader, object, name list), a count, and start, finish and end markers.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;

import java.util.List;

public interface FlowListener {

    /**
     * ParsedFlow keeps these fragment buffers, and ResultCheckFlow appends their bytes to its
     * captured result.
     */
    void onFragment(int sequenceNumber, PacketBuffer data);
    void onMessageFragment(int sequenceNumber, PacketBuffer data);
    void onFlaggedData(byte flags, PacketBuffer data);

    void onNumber(String type, Double number);
    void onText(String type, String text);
    void onBuffer(String type, PacketBuffer data);
    void onStart();

    void onObject(TransferObject transferObject, AMFReader json);
    void onNames(List<String> names);
    void onFinish();

    void onCount(int count);
    void onReader(String type, AMFReader reader);
    void onEnd();
}
