/*
 * Serializable description of one setting that reports its identity, its current and default
 * values, its type, a dynamic flag and text metadata; a pending new value is the only part that
 * can be written through it.
 */
package com.norvanix.server.commons.rmi.setting;

import java.io.Serializable;

public interface ISettingModel extends Serializable {

    public String getName();

    public String[] getAliases();

    public String getValue();

    public String getDefaultValue();

    public String getNewValue();

    public void setNewValue(String value);

    public String getType();

    public boolean isDynamic();

    public String getDescription();

    public String[] getTags();

}
