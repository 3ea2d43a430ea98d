package com.norvanix.server.rtmfp.loadbalancing.http;

/**
 * NodeStatsException is thrown if a status property
 * received from a node has wrong format
 *
 */
public class NodeStatsException extends Exception {

  public NodeStatsException() {
    super();
  }

  public NodeStatsException(String message) {
    super(message);
  }

  public NodeStatsException(Throwable throwable) {
    super(throwable);
  }

  public NodeStatsException(String message, Throwable throwable) {
    super(message, throwable);
  }
}
