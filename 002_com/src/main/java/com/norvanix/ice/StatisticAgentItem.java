package com.norvanix.ice;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Набор полей данных для хранения сведений по интерфейсу перечня Agent.
 */
public class StatisticAgentItem {
    /**
     * Перечень параметров соединения. Проносится в JMX и используется для отображения <key:value> параметров
     */
    static String names[] = {"Agent id", "State", "Stream list", "Component list", "is Free"};
    /**
     * Комментарии к параметрам соединения. Проносится в JMX и используется в поле description <key:description>
     */
    static String descr[] = {"Agent id", "State", "Stream list", "Component list", "is Free"};
    /**
     * Типы значений свойств. Используется для проброса в JMX
     */
    static OpenType[] types = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};

    public String state = "";
    public String localUfrag = "";
    public StringBuilder streamList = new StringBuilder();
    public StringBuilder componentList = new StringBuilder();
    /**
     * Never set to true in the code shown, so the last column is always empty.
     */
    public boolean free = false;

    public StatisticAgentItem(String localUfrag) {
        this.localUfrag = localUfrag;
    }

    /**
     * Synchronized against other callers of getValues only. The builders are appended elsewhere
     * without this lock.
     */
    synchronized Object[] getValues() {
        return new Object[]{localUfrag,
                state,
                streamList.toString(),
                componentList.toString(),
                (free?"is Closed":"")};
    }
}
