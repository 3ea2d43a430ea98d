/*
 * Base RTMP client that links one softphone to Wowza publishers. Construction creates two maps,
 * one for audio publishers and one for video publishers, and then gets a softphone from
 * SoftphoneFactory. streamStart creates or republishes the publishers for a name. playAudio and
 * playVideo push frames into the publisher found by call id. The stop methods unpublish and close
 * a publisher and remove it from its map. The write methods pass media straight to the softphone.
 * Video publishers are created or stopped only when Config.VIDEO_ENABLED is set.
 */
package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneFactory;
import com.norvanix.sdk.softphone.exception.SoftphoneFactoryException;
import com.wowza.wms.client.IClient;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.logging.WMSLoggerFactory;
import com.wowza.wms.stream.publish.Publisher;
import com.wowza.wms.vhost.VHostSingleton;

import java.util.HashMap;
import java.util.Map;

import javax.sip.RequestEvent;

public abstract class AbstractRtmpClient implements IRtmpClient {

	protected static WMSLogger log = WMSLoggerFactory.getLogger(null);

	/**
	 * Both maps use the same plain key: the name given to streamStart, which is also the key
	 * looked up by playAudio, playVideo and the stop methods.
	 */
	protected Map<String, Publisher> streamersAudio;
	protected Map<String, Publisher> streamersVideo;
	protected ISoftphone softphone;
	protected IClient client;
	protected ClientConfig rtmpClientConfig;
	protected String vhost;
	protected String appInstance;

	protected AbstractRtmpClient(ClientConfig rtmpClientConfig, IClient client) {
		super();
		this.rtmpClientConfig = rtmpClientConfig;
		this.client = client;
		// The maps are created before the softphone factory receives this object, so they exist by
		// the time the factory runs.
		initStreamer();
		initCustomSoftphone();
	}

	@Override
	public ISoftphone getSoftphone() {
		return softphone;
	}

	@Override
	public IClient getClient() {
		return client;
	}

	@Override
	public void setClient(IClient client) {
		this.client = client;
	}

	protected void initStreamer() {
		this.streamersAudio = new HashMap<String, Publisher>();
		this.streamersVideo = new HashMap<String, Publisher>();
	}

	/**
	 * When vhost or appInstance is null, Wowza's default names are used; every publisher is set to
	 * live FLV.
	 */
	private Publisher createPublisher() {
		String vhost = "_defaultVHost_";
		if(this.vhost != null) {
			vhost = this.vhost;
		}
		String appInstance = "_definst_";
		if(this.appInstance != null) {
			appInstance = this.appInstance;
		}
		Publisher streampub = Publisher.createInstance(VHostSingleton.getInstance(vhost), getRtmpClientConfig().getApplicationName(), appInstance);
		streampub.setFileExtension("flv");
		streampub.setStreamType("live");
		return streampub;
	}


	/**
	 * If the factory throws, the error is only logged and softphone keeps its previous value,
	 * which is null when called from the constructor.
	 */
	protected void initCustomSoftphone() {
		try {
			Logger.logger.info(4,"Create custom Softphone instance for " + rtmpClientConfig.getLogin());
			softphone = SoftphoneFactory.newCustomSoftphone(this);
		} catch (SoftphoneFactoryException e) {
			Logger.logger.error("Can not create Softphone", e);
		}
	}

	protected void initSoftphone() {
		try {
			Logger.logger.info(4,"Create Softphone instance for " + rtmpClientConfig.getLogin());
			softphone = SoftphoneFactory.newSoftphone(this);
		} catch (SoftphoneFactoryException e) {
			Logger.logger.error("Can not create Softphone", e);
		}
	}

	@Override
	public void streamStart(String name) {
		// Publishers are keyed by the plain name; a restart unpublishes the existing publisher
		// and publishes it again.
		String realStreamName = "INCOMING_" + rtmpClientConfig.getLogin() +"_"+ name;
		Publisher stream = streamersAudio.get(name);
		if (stream != null) {
			stream.unpublish();
		} else {
			stream = createPublisher();
			streamersAudio.put(name, stream);
		}
		stream.publish(realStreamName, "live");

		if (Config.VIDEO_ENABLED) {
			Publisher stream2 = streamersVideo.get(name);
			if (stream2 != null) {
				stream2.unpublish();
			} else {
				stream2 = createPublisher();
				streamersVideo.put(name, stream2);
			}
			stream2.publish("VIDEO_" + realStreamName, "live");
		}
	}

	/**
	 * Looks up its argument as a map key; an unknown key does nothing. The publisher is
	 * unpublished, closed and then removed, so it is never reused.
	 */
	public void streamAudioStop(String realStreamName) {
		Publisher streampub = streamersAudio.get(realStreamName);
		if (streampub != null) {
			streampub.unpublish();
			streampub.close();
			streamersAudio.remove(realStreamName);
		}
	}

	/**
	 * Does nothing when video is disabled, which matches streamStart, since no video publisher is
	 * created in that case.
	 */
	public void streamVideoStop(String realStreamName) {
		if (Config.VIDEO_ENABLED) {
			Publisher streampub2 = streamersVideo.get(realStreamName);
			if (streampub2 != null) {
				streampub2.unpublish();
				streampub2.close();
				streamersVideo.remove(realStreamName);
			}
		}
	}

	@Override
	public void writeAudio(String callId, byte[] origData, int origLen, long timecode) {
		softphone.writeAudio(callId, origData, origLen, timecode);
	}

	@Override
	public void writeVideo(String callId, byte[] origData, int origLen, long timecode) {
		softphone.writeVideo(callId, origData, origLen, timecode);
	}

	@Override
	@Deprecated
	public void writeAudio(byte[] origData, int origLen) {
		softphone.writeAudio(origData, origLen);
	}

	@Override
	@Deprecated
	public void writeVideo(byte[] origData, int origLen, long timecode) {
		softphone.writeVideo(origData, origLen, timecode);
	}

	public void notifyMessage(InstantMessage message) {
	}

	@Override
	public void notifyRequest(RequestEvent requestEvent) {
	}

	@Override
	public void playAudio(String call_id, byte[] frame, long timecode) {
		// call_id must be the same key that streamStart stored; a missing publisher or a publisher
		// without a stream drops the frame with an error log.
		Publisher streamerAudio = streamersAudio.get(call_id);
		if (streamerAudio == null) {
			Logger.logger.error("AbstractRtmpClient.playAudio() streamerAudio is NULL");
			return;
		}

		if (streamerAudio.getStream() == null) {
			Logger.logger.error("AbstractRtmpClient.playAudio() streamerAudio.getStream() is NULL");
			return;
		}

		// Exceptions from Wowza are logged and swallowed, so one bad frame does not reach the
		// caller.
		try {
			streamerAudio.addAudioData(frame, frame.length, timecode);

			Logger.logger.debug("AbstractRtmpClient.playAudio(): data:" + frame.length + " timecode: " + timecode + " streamname: " + streamerAudio.getStream().getName());
		} catch (Exception e) {
			Logger.logger.error(e);
		}
	}

	@Override
	public void playVideo(String call_id, byte[] frame, long timecode) {
		Publisher streamerVideo = streamersVideo.get(call_id);
		if (streamerVideo == null) {
			Logger.logger.error("AbstractRtmpClient.playVideo() streamerVideo is NULL");
			return;
		}

		if (streamerVideo.getStream() == null) {
			Logger.logger.error("AbstractRtmpClient.playVideo() streamerVideo.getStream() is NULL");
			return;
		}

		try {
			streamerVideo.addVideoData(frame, frame.length, timecode);
			Logger.logger.debug("AbstractRtmpClient.playVideo() data:" + frame.length + " timecode: " + timecode);
		} catch (Exception e) {
			Logger.logger.error(e);
		}

	}

	@Override
	public ClientConfig getRtmpClientConfig() {
		return rtmpClientConfig;
	}

	@Override
	public void notifyAudioCodec(String audioCodec) {
	}

}
