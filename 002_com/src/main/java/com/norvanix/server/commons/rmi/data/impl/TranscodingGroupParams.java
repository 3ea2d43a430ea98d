/*
 * Describes one transcoding group: whether it is audio, a codec, a frame size, a sample rate and
 * the ids of its subscribers. Numeric fields are primitive ints, so unset values read as 0. audio
 * reads false unless the one-argument constructor or setAudio sets it. The subscriber list is kept
 * by reference, not copied.
 */
package com.norvanix.server.commons.rmi.data.impl;

import com.norvanix.server.commons.rmi.data.ITranscodingGroupParams;
import java.util.List;

/**
 * A transcoding group of a stream.
 */
public class TranscodingGroupParams extends Context implements ITranscodingGroupParams {

    private boolean audio;
    private String codec;
    private int width;
    private int height;
    /**
     * Null until set; the getter returns this same list, so callers that add ids change the group.
     */
    private List<String> subscribersId;
    private int sampleRate;

    public TranscodingGroupParams() {
    }

    public TranscodingGroupParams(boolean audio) {
        this.audio = audio;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public boolean isAudio() {
        return audio;
    }

    @Override
    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    @Override
    public String getCodec() {
        return codec;
    }

    @Override
    public void setCodec(String codec) {
        this.codec = codec;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public List<String> getSubscribersId() {
        return subscribersId;
    }

    @Override
    public void setSubscribersId(List<String> subscribersId) {
        this.subscribersId = subscribersId;
    }
}
