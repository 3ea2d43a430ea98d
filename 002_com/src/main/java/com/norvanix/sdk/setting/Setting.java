/*
 * Typed configuration entry with three value layers: a default, an initial value, and a pending
 * new value. Each instance registers itself with Settings when it is constructed. setValue(String,
 * boolean) parses text according to the type. getValue prefers the pending value only for dynamic
 * settings, then the initial value, then the default. SettingsLoader drives
 * isValueShouldBeWritten, getValueForRecord and commitValue when writing the file, and toModel
 * exports the state.
 */
package com.norvanix.sdk.setting;

import com.norvanix.server.commons.rmi.setting.ISettingModel;
import com.norvanix.server.commons.rmi.setting.impl.SettingModel;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.util.EnumSet;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Setting<T> {

    private static final Logger log = LoggerFactory.getLogger("_com.norvanix.sdk.config.Setting");
    /**
     * Shared Jackson mapper: it parses text for types other than String, enums and String[], and
     * serializes values for the properties file.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    protected final String name;
    protected final boolean dynamic;
    protected T defaultValue;
    private final String[] aliases;
    private final String description;
    private final String[] tags;
    protected T initialValue;
    /**
     * Pending value; getValue returns it only for dynamic settings, so for static ones it has no
     * effect there.
     */
    protected T newValue;
    private Class<T> type;

    public Setting(String name, String[] aliases, T defaultValue, Class<T> type, boolean dynamic, String description, String[] tags) {
        this.name = name;
        this.aliases = aliases;
        this.defaultValue = defaultValue;
        this.type = type;
        this.dynamic = dynamic;
        this.description = description;
        this.tags = tags;
        Settings.addSetting(this);
    }

    String getName() {
        return name;
    }

    String[] getAliases() {
        return aliases;
    }

    /**
     * True for an initial value on a dynamic setting, for an initial value on a static one with
     * nothing pending, or for a pending value other than the default. The last test compares by
     * reference, so only the default instance itself is excluded.
     */
    boolean isValueShouldBeWritten() {
        return (initialValue != null && isDynamic())
                || (initialValue != null && !isDynamic() && getNewValue() == null)
                || (getNewValue() != null && getNewValue() != getDefaultValue());
    }

    void commitValue() {
        // Reference comparison: the default instance staged by resetValue clears initialValue, so
        // getValue falls back to the default, while any other pending value becomes the initial
        // one.
        if (newValue != defaultValue) {
            this.initialValue = newValue;
        } else {
            this.initialValue = null;
        }
        this.newValue = null;

    }

    String getValueForRecord() throws IOException {
        // Example: the string abc serializes to "abc" and loses its outer quotes, the number 5
        // stays 5, and a String[] stays a JSON array.
        Object value = newValue != null ? newValue : initialValue;
        String valueStr = OBJECT_MAPPER.writeValueAsString(value);
        if (valueStr.indexOf("\"") == 0) {
            valueStr = valueStr.substring(1, valueStr.length() - 1);
        }
        return valueStr;
    }

    /**
     * Example: a dynamic setting with pending 10 and initial 5 returns 10; the same values on a
     * static setting return 5.
     */
    public T getValue() {
        if (isDynamic()) {
            if (newValue != null) {
                return newValue;
            }
        }
        if (initialValue == null) {
            return defaultValue;
        } else {
            return initialValue;
        }
    }

    public void setValue(T value) {
        this.initialValue = value;
    }

    public void setDefaultValue(T defaultValue) {
        this.defaultValue = defaultValue;
    }
    
    public void setNewValue(T newValue) {
        this.newValue = newValue;
    }
    
    /**
     * Dynamic settings fall back to the default at once; static ones stage the default instance as
     * pending, which commitValue turns into a cleared initial value.
     */
    public void resetValue() {
        if (isDynamic()) {
            setValue(null);
            setNewValue(null);
        } else {
            setNewValue(defaultValue);
        }
    }
    

    public T getValue(T defaultValue) {
        if (isDynamic()) {
            if (newValue != null) {
                return newValue;
            }
        }
        if (initialValue == null) {
            return defaultValue;
        } else {
            return initialValue;
        }
    }

    /**
     * Any parse failure, including null text for non-string types, is logged and returns false
     * with both values unchanged.
     */
    public boolean setValue(String value, boolean initial) {
        try {
            Object obj;
            if (type == String.class) {
                obj = value;
            } else if (Enum.class.isAssignableFrom(type)) {
                try {
                    obj = Enum.valueOf((Class<Enum>) type, value);
                } catch (IllegalArgumentException ex) {
                    // Retries with the upper-cased text, so info matches a constant named INFO; a
                    // second failure ends in the outer catch.
                    obj = Enum.valueOf((Class<Enum>) type, value.toUpperCase());
                }
            } else if (type == String[].class) {
                // All whitespace is removed before splitting, so "a, b" becomes the two entries a
                // and b.
                String[] array = value.replaceAll("\\s", "").split(",");
                obj = array;
            } else {
                obj = OBJECT_MAPPER.readValue(value, type);
            }
            // Startup values and all dynamic values go live at once and drop any pending value; a
            // runtime value for a static setting is only staged.
            if (initial || isDynamic()) {
                initialValue = (T) obj;
                newValue = null;
            } else {
                newValue = (T) obj;
            }
        } catch (Throwable ex) {
            log.warn("Can not read value from '" + value + "' for type " + type, ex);
            return false;
        }
        return true;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    T getNewValue() {
        return newValue;
    }

    boolean isDynamic() {
        return dynamic;
    }

    String getDescription() {
        return description;
    }

    String[] getTags() {
        return tags;
    }

    public ISettingModel toModel() {
        SettingModel settingModel = new SettingModel();
        settingModel.setName(name);
        settingModel.setAliases(aliases);
        settingModel.setValue(valueToString(getValue()));
        settingModel.setDefaultValue(valueToString(defaultValue));
        settingModel.setNewValue(valueToString(newValue));
        // Enum types are shown as their constants, for example ["ON" or "OFF"]; other types are
        // shown by simple class name.
        String typeStr = Enum.class.isAssignableFrom(type) ? "[\"" + Joiner.on("\" or \"").join(EnumSet.allOf((Class<Enum>) type)) + "\"]" : type.getSimpleName();
        settingModel.setType(typeStr);
        settingModel.setDynamic(dynamic);
        settingModel.setDescription(description);
        settingModel.setTags(tags);
        return settingModel;
    }

    /**
     * Arrays render as quoted elements, so an array of a and b gives ["a", "b"] and an empty array
     * gives []; other values use toString, and null stays null.
     */
    protected String valueToString(T value) {
        if (value != null) {
            if (value.getClass().isArray()) {
                Object[] array = (Object[]) value;
                int iMax = array.length - 1;
                if (iMax == -1) {
                    return "[]";
                }

                StringBuilder b = new StringBuilder();
                b.append('[');
                for (int i = 0;; i++) {
                    b.append("\"").append(String.valueOf(array[i])).append("\"");
                    if (i == iMax) {
                        return b.append(']').toString();
                    }
                    b.append(", ");
                }
            } else {
                return value.toString();
            }
        } else {
            return null;
        }
    }

}
