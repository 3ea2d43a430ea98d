/*
 * Extends AgentFilter with one TranscoderEncoderConfig, kept as passed and null until setEncoder
 * is called.
 */
package com.norvanix.server.commons.rmi.data.impl;

public class TranscoderAgentFilter extends AgentFilter {

    private TranscoderEncoderConfig encoder;

    public TranscoderEncoderConfig getEncoder() {
        return encoder;
    }

    public void setEncoder(TranscoderEncoderConfig encoder) {
        this.encoder = encoder;
    }
}
