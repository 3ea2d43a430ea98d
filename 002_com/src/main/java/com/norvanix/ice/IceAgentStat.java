/*
 * Keeps per-agent statistics keyed by local ufrag and exposes them over JMX through one shared
 * instance. IceAgent feeds it across an agent's life: createAgent in its constructor, then
 * createStream, createComponent and setState, and setFree when the agent is freed. JMX callers
 * read a sorted agent list, the live agent count and the total created since start.
 */
package com.norvanix.ice;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;

import org.ice4j.ice.IceProcessingState;
import org.ice4j.ice.LocalCandidate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Объект IceAgentStatMBean - предназаначен для статистики по интерфейсу перечня Agent. 
 */
public class IceAgentStat implements IceAgentStatMBean {

    private static final String LOGGER_NAME = "_com.norvanix.ice.IceAgentStat";//параметры логирования
    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);
    /**
     * Единственный экземпляр IceAgentStat
     */
    private static IceAgentStat instance = null;
    /**
     * Статистика агентов по local ufrag
     */
    private static final ConcurrentHashMap<String, StatisticAgentItem> stat = new ConcurrentHashMap<String, StatisticAgentItem>();

    /**
     * The number of ice agents that has been created since start
     */
    private static final AtomicLong agentsCreated = new AtomicLong(0);

    /**
     * Метод получается ссылка на созданный объект и регистрация интерфейса в MbeanServer.
     *
     * @return ссылка на созданный объект
     */
    public static synchronized IceAgentStat getInstance() {
        // The instance is created lazily under the class lock; if MBean registration fails, the
        // error is only logged and the instance is still returned, so statistics keep collecting
        // without JMX.
        if (instance == null) {
            instance = new IceAgentStat();
            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
            try {
                ObjectName statisticName = new ObjectName("com.norvanix.jmx:type=IceAgentStat");
                mBeanServer.registerMBean(instance, statisticName);
            } catch (Exception ex) {
                mainLog.error("Can not register mbean: " + ex);
            }
        }
        return instance;
    }

    /**
     * The map and the counter are static, so any instance reads and writes the same data.
     */
    public IceAgentStat() {
    }

    public void createAgent(IceAgent agent) {
        StatisticAgentItem item = new StatisticAgentItem(agent.getLocalUfrag());
        item.state = agent.getState().toString();
        // put replaces an entry with the same ufrag, but the counter grows on every call. For
        // example, creating agents A and B and then freeing A leaves getAgentCount at 1 and
        // getAgentCounter at 2.
        stat.put(agent.getLocalUfrag(), item);
        agentsCreated.incrementAndGet();
    }

    public void createStream(IceAgent agent, String name) {
        // The entry is used without a null check, so this requires createAgent to have run for the
        // agent and setFree not yet.
        StatisticAgentItem item = stat.get(agent.getLocalUfrag());
        item.streamList.append(name).append(" ");
    }

    public void setState(IceAgent agent, IceProcessingState state) {
        StatisticAgentItem item = stat.get(agent.getLocalUfrag());
        // Unlike the other updates, this tolerates an agent with no entry, such as one already
        // freed.
        if (item != null) {
            item.state = state.toString();
        }
    }

    public void createComponent(IceAgent agent, org.ice4j.ice.IceMediaStream stream, Component component) {
        StatisticAgentItem item = stat.get(agent.getLocalUfrag());
        // Reads only the first local candidate, so the component needs at least one;
        // IceAgent.createComponent adds its host candidate before calling this.
        item.componentList.append(stream.getName()).append("/")
                .append(component.getLocalCandidates().get(0).getHostAddress()).append(":")
                .append(component.getLocalCandidates().get(0).getHostAddress().getPort());
    }

    public void setFree(IceAgent agent) {
        stat.remove(agent.getLocalUfrag());
    }

    @Override
    public CompositeData[] getAgentList() throws MBeanException {
        List<CompositeData> ret = new ArrayList<CompositeData>();
        try {
            // The keys are copied and sorted so the list comes out ordered by ufrag, whatever the
            // map's own order.
            List<String> keys = new ArrayList<String>();
            keys.addAll(stat.keySet());
            Collections.sort(keys);
            Iterator<String> iter = keys.iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                StatisticAgentItem item = stat.get(key);
                // An entry can be removed between the key snapshot and this lookup, so a missing
                // one is skipped.
                if (item != null) {
                    // The composite type is rebuilt for each item from StatisticAgentItem's
                    // parallel arrays of names, descriptions and types.
                    ret.add(new CompositeDataSupport(new CompositeType("Agent statistic",
                            "Ice agent list",
                            StatisticAgentItem.names,
                            StatisticAgentItem.descr,
                            StatisticAgentItem.types),
                            StatisticAgentItem.names,
                            item.getValues()));
                }
            }

        } catch (Exception e) {
            // Any failure is wrapped, logged and rethrown, so the caller gets no partial list.
            MBeanException exc = new MBeanException(e, "Error occurred when getting customer information via JMX");
            mainLog.error("JMX error", exc);
            throw exc;
        }
        return ret.toArray(new CompositeData[ret.size()]);
    }

    @Override
    public int getAgentCount() {
        return stat.size();
    }

    @Override
    public long getAgentCounter() {
        return agentsCreated.get();
    }

}
