package com.norvanix.server.client.handler.wcs4;

import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.remote.mixer.MixerAgent;
import com.norvanix.server.remote.AgentListener;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.remote.AgentFactory;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashRoomRecordingStreamingHandler extends FlashStreamingHandler {

    private static final Logger log = LoggerFactory.getLogger("FlashRoomRecordingStreamingHandler");


    @Override
    public CompletableFuture<Boolean> onPublish(IClient client, StreamDescriptor streamDescriptor) {
        // Returns false if the parent publish failed or threw. Once the publish succeeded, true is
        // returned even if mixer setup fails, since those exceptions are only logged:
        // IllegalArgumentException at debug level, anything else as an error.
        return super.onPublish(client, streamDescriptor)
                .handle((published, error) -> {
                    if (error == null && published) {
                        try {
                            MixerAutoCreateIdentifier id = new MixerAutoCreateIdentifier(streamDescriptor.getName());
                            final MixerConfig config;
                            // Audio and video flags come from the client's own config when it is a
                            // MixerAgent, otherwise from a default MixerConfig.
                            if (client instanceof MixerAgent) {
                                config = ((MixerAgent) client).getConfig();
                            } else {
                                config = new MixerConfig();
                            }
                            final boolean hasAudio = config.isHasAudio();
                            final boolean hasVideo = config.isHasVideo();
                            URI uri = new URI("mixer://" + id.roomName);

                            // The room name fills both of the first two filter fields, followed by
                            // the mixer URI in ASCII form and the audio and video flags.
                            AgentFactory.play(new AgentFilter(id.roomName, id.roomName, uri.toASCIIString(), hasAudio, hasVideo), new AgentListener() {
                                // Not-found, connection-failure, play-failure and shutdown events
                                // are ignored, so in those cases the stream is simply not mixed.
                                @Override
                                public void onNotFound(String streamName) {
                                }

                                @Override
                                public void onConnectionFailed() {
                                }

                                @Override
                                public void onReadyToPlay(Agent agent, String streamName) {
                                    // Adds the published stream id to the mixer with both boolean
                                    // options on; a missing stream is only logged, and an agent
                                    // that is not a MixerAgent is logged as an error.
                                    if (agent instanceof MixerAgent) {
                                        MixerAgent mixerAgent = (MixerAgent) agent;
                                        try {
                                            mixerAgent.addStream(id.id, true, true);
                                        } catch (StreamNotFoundException e) {
                                            log.error("Stream could not be found", e);
                                        }
                                    } else {
                                        log.error("Agent instance is not a Mixer!!!");
                                    }
                                }

                                @Override
                                public void onPlayFailed(String streamName) {
                                }

                                @Override
                                public void onShutdown() {

                                }
                            });

                        } catch (IllegalArgumentException e) {
                            if (log.isDebugEnabled()) log.debug("Mixer: " + e.getMessage());
                        } catch (Exception e) {
                            log.error("Failed to handle record rtmp stream", e);
                        }

                        return true;
                    }

                    return false;
                });
    }
}
