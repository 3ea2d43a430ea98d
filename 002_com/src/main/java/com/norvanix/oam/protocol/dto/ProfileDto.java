package com.norvanix.oam.protocol.dto;

import com.norvanix.oam.protocol.logflow.MetricType;

import java.util.HashSet;
import java.util.Set;

/**
 * A metrics collection profile: the metrics to collect, at which rate, for the statistics that
 * match any of the rules.
 */
public class ProfileDto {

    private int rate;
    /**
     * A set, so rules equal by type and value are kept once. The getter returns the live set,
     * which callers may change.
     */
    private Set<ProfileRuleDto> rules = new HashSet<>();
    /**
     * Starts empty; setMetrics replaces the set by reference.
     */
    private Set<MetricType> metrics = new HashSet<>();

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public Set<ProfileRuleDto> getRules() {
        return rules;
    }

    public void setRules(Set<ProfileRuleDto> rules) {
        this.rules = rules;
    }

    public Set<MetricType> getMetrics() {
        return metrics;
    }

    public void setMetrics(Set<MetricType> metrics) {
        this.metrics = metrics;
    }
}
