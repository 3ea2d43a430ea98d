/*
 * Answers client HTTP requests with the JSON of the node the client should connect to, using one
 * shared NodeManager that is loaded from the config on first use. process asks the manager whether
 * any node is ACTIVE, picks one by the configured balancing mode, and can wrap the JSON as a JSONP
 * call.
 */
package com.norvanix.server.rtmfp.loadbalancing;

import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.http.ParamProcessor;
import com.norvanix.server.http.errors.HttpException;
import com.norvanix.server.rtmfp.loadbalancing.manager.NodeManager;
import com.norvanix.server.rtmfp.loadbalancing.manager.NodeManagerFactory;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeRequestHandler generates JSON response contained info about
 * the node to which the client should connect
 *
 */
public class NodeRequestHandler implements ParamProcessor {
  private static Logger log = LoggerFactory.getLogger("LoadBalancingThread");
  private static NodeRequestHandler instance;
  private NodeManager manager;
  
  private NodeRequestHandler() {
    manager = NodeManagerFactory.loadManager();
  }
  
  /**
   * Creates the single instance lazily; synchronized so that two concurrent first calls cannot
   * build two managers.
   */
  public static synchronized NodeRequestHandler getInstance() {
    if (instance == null) {
      instance = new NodeRequestHandler();
    }
    return instance;
  }
  
  @Override
  public String process(Map<String, List<String>> paramMap) throws HttpException {
    log.debug("Request params: " + paramMap.toString()); 
    
    LBNode node = null;

    if (manager.hasActiveNode()) {
      switch (manager.getBalancingMode()) {
        case FEWESTCALLS:
          // Returns the node the manager cached on its worker's last polling pass, not one
          // computed for this request.
          node = manager.getLeastCallsNode();
          break;
        case LESS_LOADED_NODE:
          node = manager.getLeastLoadedNode();
          break;
        case RANDOM:
          node = manager.nextRandomNode(new Random());
          break;
        case ROUNDROBIN:
          node = manager.nextRoundRobinNode();
          break;
        default:
          break;
      }
  
    } else {
      log.error("No active node left, returning empty result to client!");
    }
    
    // With no active node or no pick, the body is the empty string, or cb() when a valid callback
    // is given.
    String nodeJson = (node != null) ? node.getJSONResponse() : ""; 
    if (paramMap.containsKey("callback")) {
      // The parameter's value list prints as [cb], and the regex strips the outer brackets to give
      // cb; two values print as [a, b], become a, b and then fail the identifier check below, so
      // plain JSON is returned.
      String callback = paramMap.get("callback").toString().replaceAll("^\\[|\\]$", "");
      if (callback.matches("[A-Za-z_$][A-Za-z0-9_$.]*")) {
        nodeJson = callback + "(" + nodeJson + ")";
      }
    }
    log.debug("Return resulting json data: " + nodeJson);
    return nodeJson;
  }

  public NodeManager getManager() {
    return manager;
  }
}
