package com.norvanix.oam.protocol.dto;

import java.util.Objects;

/**
 * Rule of a metrics profile: the profile applies to the statistics whose stream name or session
 * id (by type) matches the value.
 */
public class ProfileRuleDto {

    private ProfileRuleType type;
    private String value;

    public ProfileRuleType getType() {
        return type;
    }

    public void setType(ProfileRuleType type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Equality uses both fields, either may be null. Changing a rule held in a HashSet leaves it
     * under its old hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProfileRuleDto)) return false;
        ProfileRuleDto that = (ProfileRuleDto) o;
        return type == that.type && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, value);
    }
}
