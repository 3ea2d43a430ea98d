/*
 * Holds a set of named values together with the runtime class recorded for each key, and hands
 * values back only when the requested type matches that recorded class. Setters write both maps;
 * typed getters read the value from dataMap and check the class in typeMap. Nested maps can be
 * read as further instances, and toConvertibleObject turns nested instances back into plain maps
 * for output.
 */
package com.norvanix.server.client;

import com.norvanix.util.Throttle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransferObject extends TransferData {
    private static final Logger log = LoggerFactory.getLogger(TransferObject.class);

    /**
     * Values in insertion order, so converted and serialized output keeps the order in which keys
     * were set.
     */
    private Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
    /**
     * Exact class per key. A key set to null through setObject gets no entry here, while typed
     * setters always record their class, even for a null value.
     */
    private Map<String, Class> typeMap = new HashMap<String, Class>();

    /**
     * Uses the given map itself rather than a copy, so later changes through either reference show
     * up in both. Types are taken from each value's runtime class, and null values get no type
     * entry.
     */
    public static TransferObject create(Map<String, Object> map) {
        TransferObject transferObject = new TransferObject();
        transferObject.dataMap = map;
        for (String key : transferObject.dataMap.keySet()) {
            Object value = transferObject.dataMap.get(key);
            if (value != null) transferObject.typeMap.put(key, value.getClass());
        }

        return transferObject;
    }

    /**
     * A null obj leaves any class recorded earlier for this key in place.
     */
    public void setObject(String key, Object obj) {
            this.dataMap.put(key, obj);
            if (obj != null) this.typeMap.put(key, obj.getClass());
    }

    public void setString(String key, String value) {
            this.typeMap.put(key, String.class);
            this.dataMap.put(key, value);
    }

    public void setAmf(String key, TransferObject value) {
            this.typeMap.put(key, TransferObject.class);
            this.dataMap.put(key, value);
    }

    public void setInteger(String key, int value) {
        this.typeMap.put(key, Integer.class);
        this.dataMap.put(key, value);
    }

    public void setNumber(String key, double value) {
            this.typeMap.put(key, Double.class);
            this.dataMap.put(key, value);
    }

    public void setBoolean(String key, boolean value) {
            this.typeMap.put(key, Boolean.class);
            this.dataMap.put(key, value);
    }

    public void setDate(String key, Throttle value) {
            this.typeMap.put(key, Throttle.class);
            this.dataMap.put(key, value);
    }

    /**
     * Answers from typeMap, so a key stored as null through setObject reports false, while
     * setString(key, null) reports true.
     */
    public boolean has(String key) {
            return this.typeMap.containsKey(key);
    }

    /**
     * Returns the live map, so changes made by callers alter this object's type records.
     */
    public Map<String, Class> getKeys() {
            return this.typeMap;
    }

    public Map<String, Object> getData() {
            return this.dataMap;
    }

    /**
     * Needs an exact class match with no widening: after setInteger("a", 5), getNumber("a", 0.0)
     * returns 0.0 because Integer is not Double. The same check applies to each getter below.
     */
    @Override
    public String getString(String key, String defaultValue) {
        Object object = dataMap.get(key);
        return (object != null && typeMap.get(key).equals(String.class)) ? (String)object : defaultValue;
    }

    @Override
    public Integer getInteger(String key, Integer defaultValue) {
        Object object = dataMap.get(key);
        return (object != null && typeMap.get(key).equals(Integer.class)) ? (Integer)object : defaultValue;
    }

    @Override
    public Double getNumber(String key, Double defaultValue) {
        Object object = dataMap.get(key);
        return (object != null && typeMap.get(key).equals(Double.class)) ? (Double)object : defaultValue;
    }

    @Override
    public Throttle getDate(String key, Throttle defaultValue) {
        Object object = dataMap.get(key);
        return (object != null && typeMap.get(key).equals(Throttle.class)) ? (Throttle)object : defaultValue;
    }

    @Override
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object object = dataMap.get(key);
        return (object != null && typeMap.get(key).equals(Boolean.class)) ? (Boolean)object : defaultValue;
    }

    public void removeObject(String key) {
            this.dataMap.remove(key);
            this.typeMap.remove(key);
    }

    public TransferObject getAmf(String key) {
        return getAmf(key, null);
    }

    /**
     * A null value gives defaultValue, and a stored instance is returned as it is. Any stored Map,
     * for example one produced by create, is wrapped by a new instance that shares that map. Every
     * other type gives defaultValue.
     */
    public TransferObject getAmf(String key, TransferObject defaultValue) {
        TransferObject result = null;
        Object object = dataMap.get(key);
        if (object == null) {
            result = defaultValue;
        }
        else if (typeMap.get(key).equals(TransferObject.class)) {
            result = (TransferObject)object;
        }
        else if (Map.class.isAssignableFrom(typeMap.get(key))) {
            result = TransferObject.create((Map)object);
        }
        else {
            result = defaultValue;
        }
        return result;
    }

    public Object getObject(String key) {
        return this.dataMap.get(key);
    }

    /**
     * Builds a new insertion-ordered map, replacing each nested instance with its own converted
     * form, so only plain maps and values remain. Other values, including nested Maps, are copied
     * by reference. An empty instance returns its own live dataMap instead of a new map.
     */
    @SuppressWarnings("unchecked")
	public Object toConvertibleObject() {
    	if (dataMap.size()>0) {
    		Map<String, Object> map = new LinkedHashMap<String, Object>();
    		for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
    			if (entry.getValue() instanceof TransferObject) {
    				map.put(entry.getKey(), ((TransferObject) entry.getValue()).toConvertibleObject());
    			} else {
    				map.put(entry.getKey(), entry.getValue());
    			}
    		}
    		return map;
    	} else {
    		return dataMap;
    	}
    }
    
    @Override
    public String toString() {
        return "TransferObject{dataMap=" + dataMap + "typeMap=" + typeMap + '}';
    }
}
