package com.norvanix.sip.dns;

/**
 * One SRV answer. The natural ordering sorts the records for DnsSrvLocator's TreeSet.
 */
public class SrvRecord implements Comparable<SrvRecord> {

    private int priority;
    private int weight;
    private int port;
    private String host;

    /**
     * Consider Weight and priority
     *
     * @param other other SRV record
     * @return comparison result
     */
    @Override
    public int compareTo(SrvRecord other) {
        // Priority sorts ascending: a record with a lower priority number sorts first. For example,
        // priority 10 comes before priority 20.
        int priorityComparator = this.priority - other.getPriority();
        // Weight sorts ascending, so weight 10 comes before weight 60 at equal priority.
        int weightComparator = this.weight - other.getWeight();
        if (priorityComparator != 0) {
            return priorityComparator;
        } else if (weightComparator != 0) {
            return weightComparator; 
        } else {
            // Host breaks ties, so records that differ only by port compare equal and a TreeSet
            // keeps just one of them.
            return this.host.compareTo(other.getHost());
        }
    }

    public SrvRecord(int priority, int weight, int port, String host) {
        this.priority = priority;
        this.weight = weight;
        this.port = port;
        this.host = host;
    }

    public int getPriority() {
        return priority;
    }

    public int getWeight() {
        return weight;
    }

    public int getPort() {
        return port;
    }

    public String getHost() {
        return host;
    }

    @Override
    public String toString() {
        return "SRVRecord{" +
                "host=" + host +
                ", port=" + port +
                ", priority=" + priority +
                ", weight=" + weight +
                '}';
    }

}
