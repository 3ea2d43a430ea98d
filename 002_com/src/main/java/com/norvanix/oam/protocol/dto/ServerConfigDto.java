package com.norvanix.oam.protocol.dto;

import java.util.List;

/**
 * A metrics profile in the legacy metric_config format: numeric filter types and metric names as
 * text.
 */
public class ServerConfigDto {

    /**
     * A new instance holds 0 until set, so a profile whose source has no rate reads as rate 0.
     */
    private int rate;
    /**
     * Null until set; callers must handle a null list as well as an empty one.
     */
    private List<Rule> rules;
    private List<String> metrics;

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public List<Rule> getRules() {
        return rules;
    }

    public void setRules(List<Rule> rules) {
        this.rules = rules;
    }

    public List<String> getMetrics() {
        return metrics;
    }

    public void setMetrics(List<String> metrics) {
        this.metrics = metrics;
    }

    /**
     * A rule of the legacy format, see ProfileRuleType for the filter types.
     */
    public static class Rule {

        /**
         * Numeric code as ProfileRuleType numbers it, so both must keep the same numbering.
         */
        private int filterType;
        private String filterValue;

        public int getFilterType() {
            return filterType;
        }

        public void setFilterType(int filterType) {
            this.filterType = filterType;
        }

        public String getFilterValue() {
            return filterValue;
        }

        public void setFilterValue(String filterValue) {
            this.filterValue = filterValue;
        }
    }
}
