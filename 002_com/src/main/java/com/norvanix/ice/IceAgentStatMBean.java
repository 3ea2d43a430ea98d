package com.norvanix.ice;

import javax.management.MBeanException;
import javax.management.openmbean.CompositeData;

/**
 * Основной интерфейс для доступа по JMX
 */
public interface IceAgentStatMBean {
    
    /**
     * One row per live agent, sorted by local ufrag.
     */
    public CompositeData[] getAgentList() throws MBeanException;

    /**
     * The number of active ICE agents
     */
    public int getAgentCount();

    /**
     * The number of created ICE agents
     */
    public long getAgentCounter();
}
