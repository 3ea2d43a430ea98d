/*
 * Fetches one node's call count and load average over HTTP. fetchStats asks for the two properties
 * NodeStats needs, reads a 200 reply body in Java properties format and builds NodeStats from it.
 * Any other status yields null. The connection is closed on every path.
 */
package com.norvanix.server.rtmfp.loadbalancing.http;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.http.HttpClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NodeStatsClient sends requests to WCSNode for obtaining node statistics
 *
 */
public class NodeStatsClient {
  private static Logger log = LoggerFactory.getLogger("LBHttpClient");
  private final URI uri;
  
  public NodeStatsClient(URI uri) {
    this.uri = uri;
  }
  
  /**
   * Fetch statistics from remote node
   * @return response
   * @throws Exception
   */
  public NodeStats fetchStats() throws Exception {
    log.debug("run uri: " + uri.toString());
    int port = -1;

    final String scheme =
        uri.getScheme() == null ? "http" : uri.getScheme();

    if (uri.getPort() == -1) {
      if (scheme.equalsIgnoreCase("http")) {
        port = 80;
      }
    }

    HttpClient client = null;
    InputStream stream = null;

    NodeStats nodeStats = null;
    
    try {
      String sb = uri + "/?action=stat&params=sip_calls,system_java_load_average";
      
      URL url = new URL(sb);
      client = new HttpClient(url, true);

      int respStatus = client.execute((Map) null);
      if (respStatus == 200) {
        stream = client.openInputStream();
        if (Settings.TRACE_SOCKET_FD.getValue().booleanValue()) {
          log.info("LoadBalancing node " + uri + " " + "ALLOCATED_SOCKET_DESCRIPTOR:"
            + client.getOpenedFd(stream));
        }
        Properties props = new Properties();
        // The body is expected as key=value lines such as sip_calls=3; the reader decodes them
        // with the platform default charset.
        props.load(new InputStreamReader(stream));
        log.debug("props: " + props);

        nodeStats = new NodeStats(props);
      }
    } catch (NodeStatsException e) {
      // Java requires this subclass to be caught before Exception; both clauses log and rethrow,
      // and NodeManager then marks the node FAILED.
      log.error("Can't parse node response!");
      throw e;
    } catch (Exception e) {
      log.error("Can't create HTTP connection");
      throw e;
    } finally {
      if (client != null) {
        client.closeConnection();
      }
    }
    return nodeStats;
  }
}
