/*
 * Node-choice strategies, each handled by one branch of NodeRequestHandler.process.
 */
package com.norvanix.server.rtmfp.loadbalancing.manager;

public enum BalancingMode { FEWESTCALLS, ROUNDROBIN, RANDOM, LESS_LOADED_NODE }
