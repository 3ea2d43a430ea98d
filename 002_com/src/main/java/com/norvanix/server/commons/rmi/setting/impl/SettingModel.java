/*
 * Stores one setting's name, aliases, current, default and new values, type, a dynamic flag, a
 * description and tags, all as plain fields with no checks. Only setNewValue carries @Override
 * among the setters, so a supertype declares it. aliases and tags are arrays kept by reference, so
 * changing an element after setAliases or setTags changes the model too.
 */
package com.norvanix.server.commons.rmi.setting.impl;

import com.norvanix.server.commons.rmi.setting.ISettingModel;

/**
 * Serializable snapshot of one setting, as Setting.toModel fills it for the REST and RMI APIs.
 * Values are kept as text.
 */
public class SettingModel implements ISettingModel {

    /**
     * Fixed at 1 so serialized copies keep loading while the field set stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private String[] aliases;
    private String value;
    private String defaultValue;
    /**
     * Kept apart from value; nothing in this class copies one into the other.
     */
    private String newValue;
    private String type;
    /**
     * A primitive, so it reads false until setDynamic(true) runs.
     */
    private boolean dynamic;
    private String description;
    private String[] tags;

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String[] getAliases() {
        return aliases;
    }

    public void setAliases(String[] aliases) {
        this.aliases = aliases;
    }

    @Override
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public String getNewValue() {
        return newValue;
    }

    @Override
    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String[] getTags() {
        return tags;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }
}
