package com.norvanix.oam.protocol.dto;

/**
 * What a profile rule matches: the stream name against a regular expression, or the session id
 * exactly. The id is the numeric filter type of the legacy metric_config format.
 */
public enum ProfileRuleType {
    /**
     * Ids follow the legacy metric_config filter types, so they must keep these values.
     */
    STREAM_NAME_MATCH(0),
    SESSION_ID(1);

    private final int id;

    ProfileRuleType(int id) {
        this.id = id;
    }

    /**
     * @return the type with this id, null for an unknown id
     */
    public static ProfileRuleType getById(int id) {
        for (ProfileRuleType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }
}
