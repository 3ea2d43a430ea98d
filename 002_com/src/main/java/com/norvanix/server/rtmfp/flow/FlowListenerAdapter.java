/*
 * Implements every FlowListener callback as an empty method. Subclasses such as RtmfpFlow,
 * ParsedFlow and ResultCheckFlow then override only the events they handle and silently ignore the
 * rest.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.client.TransferObject;
import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;

import java.util.List;

public abstract class FlowListenerAdapter implements FlowListener {

    /**
     * The fragment callbacks do nothing by default, so a flow that overrides none of them discards
     * fragment data.
     */
    @Override
    public void onFragment(int sequenceNumber, PacketBuffer data) {

    }

    @Override
    public void onMessageFragment(int sequenceNumber, PacketBuffer data) {

    }

    @Override
    public void onFlaggedData(byte flags, PacketBuffer data) {

    }

    @Override
    public void onNumber(String type, Double number) {

    }

    @Override
    public void onText(String type, String text) {

    }

    @Override
    public void onBuffer(String type, PacketBuffer data) {

    }

    /**
     * The start, finish and end markers are also no-ops, so a subclass that needs this sequencing
     * must override all three.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onObject(TransferObject transferObject, AMFReader json) {

    }

    @Override
    public void onNames(List<String> names) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onCount(int count) {

    }

    @Override
    public void onReader(String type, AMFReader reader) {
    }

    @Override
    public void onEnd() {

    }
}
