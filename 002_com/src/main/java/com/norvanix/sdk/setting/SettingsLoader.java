/*
 * init creates the singleton once and loads the file as initial values. reloadSettings reparses
 * the file, validates it with SettingsValidator, and passes each key that names a registered
 * Setting to that setting. saveSettings rebuilds the file from the settings that need writing,
 * commits the pending values of dynamic settings, and returns static settings that still hold one.
 * Both methods end by handing a snapshot of the listeners to TaskScheduler.
 */
package com.norvanix.sdk.setting;

import com.norvanix.concurrent.TaskScheduler;
import com.norvanix.sdk.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads conf/norvanix.properties into the registered settings and writes changes back to it.
 * All entry points are synchronized on the class.
 */
public class SettingsLoader {

    private static final String CONF_NORVANIX_PROPERTIES = "conf/norvanix.properties";
    private static Logger log = LoggerFactory.getLogger("_com.norvanix.sdk.config.SettingsLoader");
    private static SettingsLoader settingsLoader;
    /**
     * Replaced by a new object on every reload; getProps hands out this live instance.
     */
    private static MyProperties props;
    private static Set<ISettingsLoadListener> listeners = new HashSet<ISettingsLoadListener>();

    private SettingsLoader() {
    }

    /**
     * Only the first call loads, with initial set; saveSettings and getProps call it, so they work
     * even if nothing called init first.
     */
    static public synchronized void init() {
        if (settingsLoader == null) {
            settingsLoader = new SettingsLoader();
            reloadSettings(true);
        }
    }

    /**
     * The file is rebuilt from a new Properties object, so any key that no setting writes,
     * including unknown keys, is dropped on save.
     */
    synchronized static public Collection<Setting> saveSettings() throws IOException {
        init();
        Collection<Setting> result = new ArrayList<Setting>();
        MyProperties properties = new MyProperties();
        for (Setting param : Settings.getSettings()) {
            if (param.isValueShouldBeWritten()) {
                try {
                    // getValueForRecord prefers the pending value, so the file already holds it
                    // before commitValue runs below.
                    properties.put(param.getName(), param.getValueForRecord());
                } catch (IOException ex) {
                    log.error("Can not save property " + param.getName() + " with value " + param.getValue());
                }
            }
            // Dynamic pending values are promoted after writing; static ones stay pending and are
            // returned to the caller.
            if (param.getNewValue() != null) {
                if (param.isDynamic()) {
                    param.commitValue();
                } else {
                    result.add(param);
                }
            }
        }
        File file = new File(Config.getFullPath(CONF_NORVANIX_PROPERTIES));
        FileOutputStream os = new FileOutputStream(file);
        properties.store(os, "Settings of Norvanix Core");
        os.close();
        notifyListeners();
        return result;
    }

    synchronized static public Properties getProps() {
        init();
        return props;
    }

    /**
     * With initial true, values go live; later reloads pass false, which in the base Setting
     * stages values only for static settings.
     */
    synchronized static public boolean reloadSettings(boolean initial) {
        try {
            props = new MyProperties();
            props.load(new FileInputStream(Config.getFullPath(CONF_NORVANIX_PROPERTIES)));
            List<String> errors = new SettingsValidator(props).validateProperties();
            // Validation errors are logged, but loading continues with the same properties.
            if (!errors.isEmpty()) {
                StringBuilder message = new StringBuilder();
                message.append("\n");
                message.append("*************************\n");
                message.append("NORVANIX PANIC!\n");
                int i = 0;
                for (String s : errors) {
                    i++;
                    message.append("*** " + i + ". " + s + "\n");
                }
                message.append("*** Config norvanix.properties is invalid.\n");
                message.append("*** Please fix errors and restart the server.\n");
                message.append("*************************\n");
                log.error(message.toString());
            } else {
                log.info("Norvanix config has been validated success");
            }
            log.info("Server properties have been loaded: \n" + props);

            Enumeration<?> enume = props.propertyNames();
            while (enume.hasMoreElements()) {
                Object next = enume.nextElement();
                if (next instanceof String) {
                    String key = (String) next;
                    // Keys without a registered Setting are skipped here but remain in props,
                    // where SettingPropertiesMapper reads its own keys.
                    Setting setting = Settings.getSetting(key);
                    if (setting != null) {
                        log.info("Override setting " + key + ": from " + setting.getValue() + " to " + props.getProperty(key));
                        // The boolean result is ignored, so text that fails to parse leaves the
                        // setting unchanged.
                        setting.setValue(props.getProperty(key), initial);
                        // a static value the server already runs on is no pending change
                        if (!initial && !setting.isDynamic() && Objects.deepEquals(setting.getNewValue(), setting.getValue())) {
                            setting.setNewValue(null);
                        }
                    }
                } else {
                    log.warn("Problem read property key: " + next);
                }
            }
            SettingPropertiesMapper.map(props);
            notifyListeners();
            return true;
        } catch (Exception e) {
            log.error("Error norvanix init", e);
            return false;
        }
    }

    synchronized public static void addListener(ISettingsLoadListener listener) {
        listeners.add(listener);
    }

    public synchronized static boolean removeListener(ISettingsLoadListener listener) {
        return listeners.remove(listener);
    }

    private static void notifyListeners() {
        // Copied while the caller holds the class lock, so listeners added or removed later do not
        // change this batch.
        final Set<ISettingsLoadListener> snapshot = new HashSet<>(listeners);
        TaskScheduler.schedule(() -> {
            for (ISettingsLoadListener listener : snapshot) {
                try {
                    listener.settingsLoaded();
                } catch (Throwable ex) {
                    log.warn("Failed to notify settings listener.", ex);
                }
            }
        }, 0L);
    }

    public static class MyProperties extends Properties {

        @Override
        public Enumeration<Object> keys() {
            Enumeration<Object> keysEnum = super.keys();
            Vector<Object> keyList = new Vector<Object>();
            while (keysEnum.hasMoreElements()) {
                keyList.add(keysEnum.nextElement());
            }
            // Returns a sorted copy of the keys; the underlying table keeps its own order.
            keyList.sort(Comparator.comparing(Object::toString));
            return keyList.elements();
        }
    }
}
