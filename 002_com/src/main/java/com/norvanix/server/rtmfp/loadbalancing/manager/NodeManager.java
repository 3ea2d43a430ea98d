/*
 * Keeps the balancing nodes, polls them for call count and load, and answers which node a client
 * gets. start launches a worker that runs run: after five seconds it loops through fetching
 * statistics, which mark each node ACTIVE, CAPACITY_EXCEEDED or FAILED, then sleeping one second,
 * caching the fewest-calls and least-loaded nodes, and republishing streams. Request threads read
 * this shared state: round-robin and random scan the live list, while the two cached picks change
 * only during the worker's pass. addNode, updateNode and removeNode edit the list in place, and
 * save writes it to the config file.
 */
package com.norvanix.server.rtmfp.loadbalancing.manager;

import com.norvanix.server.commons.rmi.loadbalancing.LBNodeState;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.rtmfp.loadbalancing.Republisher;
import com.norvanix.server.rtmfp.loadbalancing.http.NodeStats;
import com.norvanix.server.rtmfp.loadbalancing.http.NodeStatsClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeManager manages load balancing nodes
 *
 */
public class NodeManager implements Runnable {
  private static Logger log = LoggerFactory.getLogger("LBNodeManager");
  private static final long NANOS_PER_SECOND = 1000000000;
  /**
   * Balancing nodes
   */
  private List<LBNode> nodes = new CopyOnWriteArrayList<LBNode>();
  
  /**
   * Load balancing mode
   */
  private BalancingMode balancingMode = BalancingMode.FEWESTCALLS;
  private StreamDistribution distributionMode = StreamDistribution.NONE;
  
  private Republisher republisher;
  
  /**
   * Grows by one for each node tried in nextRoundRobinNode; its remainder by the list size is the
   * index tried.
   */
  private volatile int lastIndex;
  private LBNode minLoadCpuNode;
  private LBNode minCallsNode;
  private Thread worker;
  /**
   * Checked by the worker at the top of each pass, so clearing it ends the loop after the pass in
   * progress.
   */
  private AtomicBoolean running = new AtomicBoolean(false);
  
  public NodeManager(List<LBNode> nodes, BalancingMode bMode, StreamDistribution dMode) {
    this.nodes = nodes;
    this.balancingMode = bMode;
    this.distributionMode = dMode;
    
    republisher = new Republisher(this);
  }

  /**
   * Runnable. Fetch statistics from nodes every second
   * and process nodes
   */
  @Override
  public void run() {
    log.debug("run");

    // initial delay
    LockSupport.parkNanos(5 * NANOS_PER_SECOND);

    while (running.get()) {

      // Fetch statistics
      updateNodeStatistics();

      // sleep
      LockSupport.parkNanos(NANOS_PER_SECOND);
      
      // processing
      selectLeastLoadedNodes();
      
      try {
        // Any failure while republishing is logged here, so it cannot end the polling loop.
        republisher.republishStreams();
      } catch (Throwable e) {
        log.error("Failure while trying to republish stream", e);
      }
    }
  }
  
  /**
   * Start fetch statistics
   * @return - true if started successfully, otherwise - false
   */
  public synchronized boolean start() {
    // Each successful start spawns a new worker thread; a second start while running returns false
    // and spawns nothing.
    if (running.get() == false) {
      running.set(true);
      worker = new Thread(this);
      worker.start();
      return true;
    }
    return false;
  }
  
  /**
   * Stop fetch statistics
   * @return - true if stopped successfully, otherwise - false
   */
  public synchronized boolean stop() {
    if (running.get() == true) {
      running.set(false);
      // Only the reference is dropped; the thread is not interrupted and finishes its current pass
      // on its own.
      worker = null;
      return true;
    }
    return false;
  }
  
  /**
   * Statistics fetch is running
   * @return true if running, otherwise - false 
   */
  public boolean isRunning() {
    return running.get();
  }
  
  /**
   * Returns info about nodes
   * @return info about active, stopped, failed nodes
   */
  public Map<String, String> getStatistics() {
    Map<String, String> stats = new LinkedHashMap<>();
    // Slots 0 and 1 count enabled and disabled nodes. Slot 2 counts republish nodes while a
    // distribution mode other than NONE is set. A state with ordinal k is counted in slot k + 3.
    int[] nodeStates = new int[LBNodeState.values().length + 3];
    for (LBNode node : nodes) {
      nodeStates[node.isEnabled() ? 0 : 1] += 1;
      if (node.isRepublish()
          && distributionMode != null
          && !distributionMode.equals(StreamDistribution.NONE)) {
        nodeStates[2] += 1;
      }
      nodeStates[node.getState().ordinal() + 3] += 1;
    }
    
    stats.put("LB-STATE", (isRunning() ? "STARTED" : "STOPPED"));
    stats.put("COUNT NODES", Integer.toString(nodes.size()));
    stats.put("ENABLED NODES", Integer.toString(nodeStates[0]));
    stats.put("DISABLED NODES", Integer.toString(nodeStates[1]));
    stats.put("REPUBLISH NODES", Integer.toString(nodeStates[2]));

    for (LBNodeState state : LBNodeState.values()) {
      // One STATE entry per LBNodeState value, zeros included, after the fixed entries in
      // insertion order.
      stats.put("STATE " + state.name(), Integer.toString(nodeStates[state.ordinal() + 3]));
    }
    return stats;
  }
  
  /**
   * Return random server
   * @param random
   * @return next random server
   */
  public LBNode nextRandomNode(Random random) {
    log.debug("nextRandomServer requested");

    // Candidates are copied first so the random index is drawn only over ACTIVE nodes; with none
    // active the result is null.
    List<LBNode> activeNodes = new ArrayList<LBNode>();
    for (LBNode node : nodes) {
      if (node.getState() == LBNodeState.ACTIVE) {
        activeNodes.add(node);
      }
    }
    if (activeNodes.isEmpty()) {
      return null;
    }

    int temp = random.nextInt(activeNodes.size());
    LBNode randomNode = activeNodes.get(temp);

    log.debug("Found server, node " + randomNode);
    return randomNode;
  }

  
  /**
   * Get next round-robin server (round-robin balancing algorithm)
   * @return next server in round-robin
   */
  public LBNode nextRoundRobinNode() {
    log.debug("findNextServer requested, last used server is: " + lastIndex);
    
    // Example with three nodes and lastIndex 4: it tries index 1, then 2, then 0. After the third
    // miss lastIndex is 7, whose remainder 1 equals that of the saved 4, so every node has been
    // tried once and null is returned. A hit leaves lastIndex one past the chosen node, so the
    // next call starts after it.
    int oldValue = this.lastIndex;
    while (true) {
      int next = this.lastIndex++ % nodes.size();
      LBNode node = nodes.get(next);

      if (node.getState() == LBNodeState.ACTIVE) {
        log.debug("Found server, index: " + next + " node: " + node);
        return node;
      }

      // stop after a full cycle over all nodes
      if (oldValue % nodes.size() == this.lastIndex % nodes.size()) {
        break;
      }
    }
    return null;
  }
  
  /**
   * Selection of least loaded nodes -
   * nodes with minimal load average from last check
   * and nodes with minimal calls from last check
   */
  private void selectLeastLoadedNodes() {
    log.debug("processLoadingNodes");
    // The starting minimums act as ceilings: a node is taken only if it is ACTIVE and strictly
    // below the best value so far, so on a tie the earlier node in the list wins.
    int minCpuLoad = 99999;
    double minLoadAvg = 999.0;
    for (LBNode node : nodes) {
      log.debug("Current calls at node " + node);

      if (node.getCalls() < minCpuLoad
          && node.getState() == LBNodeState.ACTIVE) {
        this.minCallsNode = node;
        minCpuLoad = node.getCalls();
      }
      if (node.getLastLoadCpu() < minLoadAvg
          && node.getState() == LBNodeState.ACTIVE) {
        this.minLoadCpuNode = node;
        minLoadAvg = node.getLastLoadCpu();
      }
    }
    // With no ACTIVE node neither field is reassigned, so both keep whatever an earlier pass
    // chose.
    log.debug("processLoadingNodes:\n" 
      + "min loaded node: " + minLoadCpuNode + "\n" 
      + "min calls node: " + minCallsNode);
  }

  /**
   * Update statistics from nodes
   */
  private void updateNodeStatistics() {
    log.debug("getNodeStatictics");
    for (LBNode node : nodes) {

      URI uri;
      try {
        uri = new URI("http://" + node.getIp() + ":" + node.getHttpPort());
        log.debug("getNodeStatistic uri: " + uri.toString());
        try {
          NodeStatsClient client =
              new NodeStatsClient(uri);
          // fetchStats returns null on a non-200 reply, so the getter below throws and the catch
          // marks the node FAILED, as it does for a network or parse error.
          NodeStats nodeHttpResp = client.fetchStats();
  
          int sip_calls = nodeHttpResp.getSipCalls();
          double current_load = nodeHttpResp.getLoadAverage();
          node.setCalls(sip_calls);
          node.setLastLoadCpu(current_load);
  
          // With maxCalls 100, 100 current calls mark the node CAPACITY_EXCEEDED and 99 make it
          // ACTIVE; a successful poll also returns a FAILED node to ACTIVE.
          if (node.getMaxCalls() <= node.getCalls()) {
            node.setState(LBNodeState.CAPACITY_EXCEEDED);
            log.warn("Node state " + "CAPACITY_EXCEEDED" + ", node: " + node);
          } else {
            node.setState(LBNodeState.ACTIVE);
          }
        } catch (Exception e) {
          node.setState(LBNodeState.FAILED);
          log.warn("Node state failed, node: " + node, e);
        }
  
      } catch (URISyntaxException e) {
        node.setState(LBNodeState.FAILED);
        log.warn("Node state failed, node: " + node, e);
      }
    }
  }

  /**
   * Add new balancing node
   * @param node - node info
   */
  public void addNode(LBNode node) {
    this.nodes.add(node);
  }

  /**
   * Update info about node
   * @param newNode - node info
   */
  public void updateNode(LBNode newNode) {
    // Matches on IP ignoring case and updates every match; when the update switches republishing
    // off, the node's republished streams are stopped after the new settings are applied.
    for (LBNode oldNode : nodes) {
      if (oldNode.getIp().equalsIgnoreCase(newNode.getIp())) {
        if (oldNode.isRepublish() && !newNode.isRepublish()) {
          oldNode.update(newNode);
          republisher.stopNodeStreams(oldNode);
        } else {
          oldNode.update(newNode);
        }
      }
    }
  }

  /**
   * Remove node from list
   * @param ip - node ip
   */
  public void removeNode(String ip) {
    // Matching is exact here. With the CopyOnWriteArrayList built by NodeManagerFactory, the loop
    // walks a snapshot, so removing inside it does not disturb iteration. Streams are stopped
    // before the node leaves the list.
    for (LBNode lbNode : nodes) {
      if (lbNode.getIp().equals(ip)) {
        republisher.stopNodeStreams(lbNode);
        nodes.remove(lbNode);
      }
    }
  }
  
  /**
   * Save node state to file
   * @throws Exception
   */
  public void save() throws Exception {
    NodeManagerFactory.saveManager(this);
  }

  /**
   * Returns the live list, not a copy; Republisher and saveManager iterate it directly.
   */
  public List<LBNode> getNodes() {
    return nodes;
  }

  public BalancingMode getBalancingMode() {
    return this.balancingMode;
  }
  
  public StreamDistribution getDistributionMode() {
    return distributionMode;
  }

  public boolean hasActiveNode() {
    boolean hasActive = false;
    for (LBNode node : nodes) {
      if (node.getState() == LBNodeState.ACTIVE) {
        hasActive = true;
      }
    }
    return hasActive;
  }
  
  /**
   * Cached by the worker's last pass; null until a pass has found an ACTIVE node, and
   * getLeastCallsNode behaves the same way.
   */
  public LBNode getLeastLoadedNode() {
    return this.minLoadCpuNode;
  }

  public LBNode getLeastCallsNode() {
    return this.minCallsNode;
  }

  @Override
  public String toString() {
    return "LBNodeManager{" +
            "nodes=" + nodes +
            ", mode=" + balancingMode +
            ", distributionMode=" + distributionMode +
            "} " + super.toString();
  }
}
