/*
 * Turns the properties a node returns for a statistics request into a call count and a load
 * average, and refuses to be built without both. The constructor parses each value through a
 * helper that returns null when the key is absent and throws NodeStatsException when the text does
 * not parse. It then turns a null into a missing-property exception.
 */
package com.norvanix.server.rtmfp.loadbalancing.http;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeStats reads following props:
 * <li>sip_calls</li>
 * <li>system_java_load_average</li>
 * 
 */
public class NodeStats {
  private static Logger log = LoggerFactory.getLogger("LBNodeHttpResponse");
  private Properties properties;
  private int sipCalls;
  private double loadAverage;
  
  /**
   * Example: sip_calls=12 and system_java_load_average=0.75 give 12 and 0.75; sip_calls=abc throws
   * the can't-parse exception, and a reply without sip_calls throws the missing-property one.
   */
  public NodeStats(Properties properties) throws NodeStatsException {
    this.properties = properties;
    Integer calls = parseIntProperty("sip_calls");
    if (calls == null) {
      throw new NodeStatsException("Missing property 'sip_calls'");
    }
    sipCalls = calls;
    Double load = parseDoubleProperty("system_java_load_average");
    if (load == null) {
      throw new NodeStatsException("Missing property 'system_java_load_average'");
    }
    loadAverage = load;
  }

  public int getSipCalls() {
    return sipCalls;
  }


  public double getLoadAverage() {
    return loadAverage;
  }
  /**
   * Parse property from properties
   * @param property
   * @throws NodeStatsException
   */
  private Integer parseIntProperty(String property) throws NodeStatsException {
    // Null is the missing-key signal the constructor checks, and it is kept apart from the
    // exception for text that does not parse.
    Integer value = null;
    try {
      String prop = properties.getProperty(property);
      if (prop != null) {
        value = Integer.parseInt(prop);
      }
    } catch (NumberFormatException e) {
      log.info("Failed to parse property '" + property + "'");
      throw new NodeStatsException("Can't parse property '" + property + "'");
    }
    return value;
  }
  
  /**
   * Parse property from properties
   * 
   * @param property
   * @throws NodeStatsException
   */
  private Double parseDoubleProperty(String property) throws NodeStatsException {
    Double value = null;
    try {
      String prop = properties.getProperty(property);
      if (prop != null) {
        value = Double.parseDouble(prop);
      }
    } catch (NumberFormatException e) {
      log.info("Failed to parse property '" + property + "'");
      throw new NodeStatsException("Can't parse property '" + property + "'");
    }
    return value;
  }
}
