/*
 * Pushes every stream published on this server out to the balancing nodes flagged for
 * republishing, using RTMP transponders or WebRTC publisher agents as the manager's distribution
 * mode says, and tears those copies down for a node. NodeManager's worker calls republishStreams
 * on each polling pass. Before starting anything, each helper looks for an existing transponder or
 * agent for the same node and stream and starts one only when none is found. A failed start is
 * only logged. stopNodeStreams is used when a node is removed or loses its republish flag.
 */
package com.norvanix.server.rtmfp.loadbalancing;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.transponder.MediaTransponder;
import com.norvanix.media.transponder.TransponderManager;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.commons.rmi.data.impl.TransponderStartup;
import com.norvanix.server.commons.rmi.loadbalancing.LBNodeState;
import com.norvanix.server.commons.rmi.loadbalancing.impl.LBNode;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.AgentRole;
import com.norvanix.server.remote.webrtc.WebRTCAgentStorage;
import com.norvanix.server.remote.webrtc.WebRTCAgent;
import com.norvanix.server.rtmfp.loadbalancing.manager.NodeManager;
import com.norvanix.server.rtmfp.loadbalancing.manager.StreamDistribution;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Republisher {
  private static Logger log = LoggerFactory.getLogger("LoadBalancingRepublisher");
  /**
   * The owning manager, which supplies the distribution mode and the live node list; this class
   * reads it and never changes it.
   */
  private NodeManager manager;

  public Republisher(NodeManager manager) {
    this.manager = manager;
  }

  /**
   * Republish of streams via webrtc or rtmp
   * 
   * @throws Exception
   */
  public void republishStreams() throws Exception {
    StreamDistribution distributionMode = manager.getDistributionMode();
    // NONE turns republishing off altogether, so no session or node is examined.
    if (distributionMode.equals(StreamDistribution.NONE)) {
      return;
    }

    SessionManager sessionManager = SessionManager.getInstance();
    for (String mediaSessionId : sessionManager.getPublishedSessionIds()) {
      MediaSession session = sessionManager.getSession(mediaSessionId);

      // Ids whose session lookup returns null are skipped.
      if (session != null) {
        String streamName = session.getStream().getName();
        StreamStatus status = session.getStream().getStatus();

        if (StreamStatus.PUBLISHING.equals(status)) {
          for (LBNode node : manager.getNodes()) {
            // Only nodes that carry the republish flag and were ACTIVE after the last statistics
            // poll get a copy; FAILED or CAPACITY_EXCEEDED nodes are passed over until a later
            // poll marks them ACTIVE again.
            if (node.isRepublish() && node.getState().equals(LBNodeState.ACTIVE)) {
              switch (distributionMode) {
                case WEBRTC:
                  republishViaWebrtc(node, session);
                  break;
                case RTMP:
                  republishViaRtmp(node, session);
                  break;
                // NONE never reaches this switch because of the early return above.
                default:
                  break;
              }
              
            } else if (log.isDebugEnabled()) {
              log.debug("Skip node for republish " + node);
            }
          }

        } else if (log.isDebugEnabled()) {
          log.debug("Skip republishing of stream " + streamName + ", status " + status);
        }
      }
    }
    
  }

  private void republishViaRtmp(LBNode node, MediaSession session) {
    // The config also serves as the lookup key: the session id, an RTMP URL built from the node IP
    // alone, and the stream name.
    TransponderStartup config = new TransponderStartup();
    config.setMediaSessionId(session.getId());
    config.setRtmpUrl("rtmp://" + node.getIp());
    config.setStreamName(session.getStream().getName());

    Collection<MediaTransponder> publishers =
        TransponderManager.getInstance().findTransponders(config);
    // Starting only when no matching transponder exists keeps the once-per-pass calls from
    // stacking duplicates on the node.
    if (publishers.isEmpty()) {
      try {
        log.info("Republish stream " + config);
        TransponderManager.getInstance().start(config);

      } catch (Exception e) {
        log.error("Failed to create transponder", e);
      }
    }
  }

  private void republishViaWebrtc(LBNode node, MediaSession session) {
    AgentFilter options = new AgentFilter();
    // The filter URI is the node IP on fixed port 8080 plus the configured agent path, and the
    // stream keeps its local name on the remote side.
    String agentUriPath = Settings.WCS_AGENT_URI_PATH.getValue();
    options.setUri("ws://" + node.getIp() + ":8080" + agentUriPath);
    options.setLocalStreamName(session.getStream().getName());
    options.setRemoteStreamName(session.getStream().getName());
    // Only unregistered agents are created, so repeated passes do not open a second publisher for
    // the same node and stream.
    if (!AgentFactory.isRegistered(options)) {
      try {
        log.info("Republish stream " + options);
        String wsUri = "ws://" + node.getIp() + ":8080" + "/";
        AgentFilter agentOptions =
            new AgentFilter(options.getLocalStreamName(), options.getRemoteStreamName(), wsUri);

        // listener with blank callbacks
        WebRTCAgentStorage.getInstance().createAgent(agentOptions, AgentRole.PUBLISHER,
            new AgentListener() {
              @Override
              public void onPlayFailed(String streamName) {}

              @Override
              public void onShutdown() {}

              @Override
              public void onReadyToPlay(Agent agent, String streamName) {}
              
              @Override
              public void onNotFound(String streamName) {
              }

              @Override
              public void onConnectionFailed() {
              }
            }, null).init(null);

      } catch (Exception e) {
        // A failure is only logged, and republishStreams carries on with the remaining nodes.
        log.error("Failed to republish stream " + options, e);
      }
      
    } else if (log.isDebugEnabled()) {
      // This lookup only chooses which debug message to log; it changes nothing.
      if (WebRTCAgentStorage.getInstance().get(options) != null) {
        log.debug("Already has an agent with config " + options);
      } else {
        log.debug("Agent not found " + options);
      }
    }
  }

  /**
   * Stop all republished streams on node
   * 
   * @param node
   *          - node where republish
   */
  public void stopNodeStreams(LBNode node) {
    // Walks every published session whatever its stream status, so copies are stopped even for
    // streams that are no longer PUBLISHING.
    SessionManager sessionManager = SessionManager.getInstance();
    for (String mediaSessionId : sessionManager.getPublishedSessionIds()) {
      MediaSession session = sessionManager.getSession(mediaSessionId);
      stopTransponders(node, session);
      stopAgents(node, session);
    }
  }

  private void stopTransponders(LBNode node, MediaSession session) {
    // Builds the same key as republishViaRtmp, so the lookup finds the transponders that method
    // started for this node.
    TransponderStartup config = new TransponderStartup();
    config.setMediaSessionId(session.getId());
    config.setRtmpUrl("rtmp://" + node.getIp());
    config.setStreamName(session.getStream().getName());

    Collection<MediaTransponder> publishers = 
        TransponderManager.getInstance().findTransponders(config);
    for (MediaTransponder publisher : publishers) {
      publisher.stop(null);
    }
  }

  private void stopAgents(LBNode node, MediaSession session) {
    AgentFilter options = new AgentFilter();
    String agentUriPath = Settings.WCS_AGENT_URI_PATH.getValue();
    options.setUri("ws://" + node.getIp() + ":8080" + agentUriPath);
    options.setLocalStreamName(session.getStream().getName());
    options.setRemoteStreamName(session.getStream().getName());
    Collection<WebRTCAgent> agents = WebRTCAgentStorage.getInstance().findAgents(options);
    for (WebRTCAgent agent : agents) {
      // Each shutdown is tried on its own, so one failing agent does not leave the rest running.
      try {
        agent.shutdown();
      } catch (Exception e) {
        log.error(e.getMessage(), e);
      }
    }
  }
}
