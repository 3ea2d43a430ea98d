/*
 * Opens a VOD agent on the configured MP4 file as a LIVE source under the configured stream name,
 * and starts playback when the agent reports READY. run returns right after open, so playback is
 * driven entirely by the listener callback.
 */
package com.norvanix.media.test;

import com.norvanix.media.vod.agent.AgentRegistry;
import com.norvanix.media.vod.agent.AbstractVodAgent;
import com.norvanix.media.vod.agent.AgentConfig;
import com.norvanix.media.vod.agent.AgentState;
import com.norvanix.media.vod.agent.SourceType;
import com.norvanix.media.vod.agent.StateListener;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;

public class MP4AgentTest extends Test {
	@Override
	public void run() {
		String name = Settings.VOD_MP4_TEST_FILE.getValue();
		String stream = Settings.VOD_MP4_TEST_STREAM_NAME.getValue();
		Boolean loop= Settings.VOD_MP4_TEST_LOOP.getValue();
		
		try {
			// The setting value is resolved to a full path before it is handed to the agent.
			AgentConfig config = new AgentConfig(Config.getFullPath(name), stream, SourceType.LIVE);
			AbstractVodAgent agent = AgentRegistry.getInstance().getAgent(config);
			agent.addListener(new StateListener() {
				@Override
				public void onStateChanged(AbstractVodAgent agent, AgentState state) {
					log.info("Agent state changed " + state);
					// Only READY triggers an action; every other state is just logged.
					switch(state) {
					case READY:
							agent.play();
						break;
					}
				}
			});
			agent.open();
		} catch (Exception e) {
			log.error("Failed ", e);
		}
	}
}
