/*
 * Client side of an outgoing RTMP connection that either pushes a local stream to a remote server
 * or plays one from it. The constructor derives the target address, TLS flag, application path and
 * credentials from the URI. connect reserves a local port, binds a Netty client to it and connects
 * on a separate thread; the pipeline built by RtmpPipelineFactory gets this object, and the state
 * advances through connected(), setState and doAuth. Audio and video enter through playAudio and
 * playVideo, directly or via an output buffer, and are written only while PUBLISHING, with
 * metadata and the AAC config ahead of the first media. close, disconnect and doAuth give back the
 * channel, bootstrap and port.
 */
package com.norvanix.server.remote.rtmp;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.TimestampOffset;
import com.norvanix.media.utils.buffer.RtmpOutputBuffer;
import com.norvanix.media.utils.dump.DataSink;
import com.norvanix.media.utils.dump.LengthPrefixedWriter;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.HexUtils;
import com.norvanix.server.port.PortAllocationException;
import com.norvanix.server.port.RtmpPortManagerHolder;
import com.norvanix.server.rtmfp.util.PacketDump;
import com.norvanix.server.rtmp.rtmp.client.RtmpOptions;
import com.norvanix.server.rtmp.rtmp.message.AudioPacket;
import com.norvanix.server.rtmp.rtmp.message.RtmpMessageFactory;
import com.norvanix.server.rtmp.rtmp.message.VideoPacket;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.RtmpMetaData;
import com.norvanix.server.rtmp.rtmp.RtmpSession;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtmpConnection {
	private static final Logger log = LoggerFactory.getLogger("RtmpPublisher");
	private final InetSocketAddress address;
	private final String streamName;
	/**
	 * Guards state only; media flags such as metadataSent and videoKeyFrameSent are changed
	 * outside it.
	 */
	private final Object stateLock = new Object();
	private final PublisherRole role;
	private final RtmpOptions options;
	/**
	 * NEW becomes CONNECTING in connect, CONNECTED once the socket is up, then PUBLISHING or
	 * PLAYING via connected(); NEED_AUTH lets connect run again, and close and disconnect do
	 * nothing once STOPPED.
	 */
	private PublisherState state = PublisherState.NEW;
	private ClientBootstrap bootstrap;	
	private Channel channel = null;
	private boolean secureConnection = false;
	private String username = "";
	private String password = "";

	/**
	 * -1 until setStreamId is called; every media, metadata and stop message carries this id.
	 */
	private int streamId = -1;
	private int port;
    private FFOutputWriterListener ffListener;
    private ConnectionListener listener;
    private TimestampOffset timeConverter;
	private PlayMetaData metaData;
	/**
	 * True means the AAC config is still due: sendAacAudio sends it once and then clears the flag.
	 */
	private boolean audioConfigSent = true;
	private boolean videoKeyFrameSent = false;
	private boolean metadataSent = false;
	private boolean hasAudio = true;
	private boolean hasVideo = true;
	/**
	 * -1 until the first keepalive arrives; afterwards wall-clock milliseconds.
	 */
	private long lastKeepaliveTime = -1;
	private RtmpOutputBuffer outBuffer;
	private boolean outBufferEnabled = false;
	private DataSink dumper;
	private RtmpSession session;

	public RtmpConnection(MediaClient client, URI uri, String streamName, FFOutputWriterListener ffListener, PublisherRole role) {
		int port;
		// 1935 is the standard RTMP port, used whenever the URI gives none, rtmps included.
		if (uri.getPort() != -1) {
			port = uri.getPort();
		} else {
			port = 1935;
		}
		address = new InetSocketAddress(uri.getHost(), port);
		// Only the scheme decides this flag; within this class it is read only by its getter.
		secureConnection = "rtmps".equals(uri.getScheme());
		this.streamName = streamName;
		this.ffListener = ffListener;
		this.role = role;

		// The path without its leading slash is the application, e.g. "/live" gives "live"; an
		// empty or missing path gives "".
		String url = Strings.isNullOrEmpty(uri.getPath()) ? "" : uri.getPath().substring(1);
		options = new RtmpOptions(address.getHostString(), address.getPort(), url, streamName, role, null, false);
		// This start timestamp offsets every outgoing media timestamp through timeConverter.
		long t = Settings.RTMP_PUBLISHER_START_TIME_TS.getValue();
		this.timeConverter = new TimestampOffset(t);
		this.metaData = new PlayMetaData();

		// With metadata sending switched off the flag starts true, so no onMetaData is written and
		// media is never held back waiting for it.
		this.metadataSent=!Settings.RTMP_TRANSPONDER_SEND_METADATA.getValue();

		outBufferEnabled = Settings.RTMP_OUT_BUFFER_ENABLED.getValue();
		if (outBufferEnabled) {
			// While enabled, playAudio and playVideo hand frames to this buffer instead of sending
			// them directly.
			outBuffer = new RtmpOutputBuffer(this);
		}
		//parse user name password
		parseCredentials(uri.getAuthority());
		initDumper(client, uri, streamName);
	}

	private void initDumper(MediaClient client, URI uri, String streamName)
	{
		// When dumping is on, each packetized video payload is also written to a file named after
		// the client id and the target host and port; without a client, a MockMediaClient built
		// from the URI and stream name is used.
		if (Settings.RTMP_DUMP_REPUBLISHED_VIDEO.getValue()) {
			try {
				String tag = uri.getHost()+":"+uri.getPort();
				if (client == null) {
					client = new MockMediaClient(uri.toASCIIString()+"/"+streamName);
				}
				String name = client.getWCSClient().getClient().getClientId()+"/"+tag;
				this.dumper = new LengthPrefixedWriter(client, Config.getFullPath(Settings.RTMP_DUMP_DIR.getValue()+name+".avc"));
			} catch (Exception e) {
				// Dumping is optional: any failure leaves dumper null and the connection runs
				// without it.
				log.warn("Failed to initialize RTMP dumper: ", e);
				this.dumper = null;
			}
		}
	}
	public RtmpConnection(MediaClient client, URI uri, String streamName, String swfUrl, FFOutputWriterListener ffListener, PublisherRole role) {
		this(client, uri, streamName, ffListener, role);
		options.setSwfUrl(swfUrl);
	}

	public void setFfListener(FFOutputWriterListener ffListener) {
		this.ffListener = ffListener;
	}

	/**
	 * Restarts the connection with authentication parameters in the URL: the old channel is
	 * closed, the bootstrap is dropped so connect builds a new one, and the port is released
	 * before connect allocates another. Without a bootstrap, that is before connect or after
	 * release, the call does nothing.
	 */
	public void doAuth(final String authData) {
		if (bootstrap!=null) {
			// NEED_AUTH has to be set before the close and the reconnect, because close ignores a
			// connection in this state and connect accepts it.
			setState(PublisherState.NEED_AUTH);
			String url = options.getUrl();
			if (!url.contains("authmod")) {
				options.setUrl(url+"?authmod=adobe&user="+username);
			}
			if (authData!=null && !url.contains("challenge")) {
				options.setUrl(url+"&"+authData);
			}
			if (log.isDebugEnabled()) log.debug("do rtmp auth " + options.getUrl());
			channel.close();
			bootstrap=null;
			RtmpPortManagerHolder.getPortManager().release(port);
			connect();
		}
	}

	public void connect() {
		connect(false);
	}

	/**
	 * Only NEW or NEED_AUTH allow a start. The port is reserved and CONNECTING set under the lock,
	 * so two concurrent calls cannot both pass. The socket connect runs on its own thread; with
	 * wait true the caller blocks until that thread ends, otherwise it returns at once.
	 */
	public void connect(boolean wait) {
		synchronized (stateLock) {
			if (!state.equals(PublisherState.NEW) && !state.equals(PublisherState.NEED_AUTH)) {
				log.error("Can't connect with state " + state);
				return;
			}

			try {
				port = RtmpPortManagerHolder.getPortManager().allocate();
			} catch (PortAllocationException e) {
				// A port shortage is reported to the listener as an init failure, and the state is
				// left unchanged.
				ffListener.initFailed(new FFInitException(e.getMessage()));
				return;
			}

			setState(PublisherState.CONNECTING);
		}
		// With a user name in the URI, the first attempt already asks for adobe authentication;
		// the contains check keeps a retry from adding it twice.
		if (!Strings.isNullOrEmpty(username) && !options.getUrl().contains("authmod")) {
			options.setUrl(options.getUrl()+"?authmod=adobe&user="+username);
		}
		// An existing bootstrap is reused; a new one is built only after doAuth or
		// releaseResources cleared it.
		createBootstrap(Executors.newCachedThreadPool());
		Thread connectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ChannelFuture nettyChannel = bootstrap.connect(address);
					nettyChannel.awaitUninterruptibly();
					if (!nettyChannel.isSuccess()) {
						log.error("error creating client connection: " + nettyChannel.getCause().getMessage());
						// A failed connect goes through close, which turns CONNECTING into FAILED
						// and reports an init failure.
						RtmpConnection.this.close("Can't create connection");
					} else {
						log.info("Rtmp client connected to " + address);
						channel = nettyChannel.getChannel();
						// CONNECTED only means the socket is open; media is still dropped until
						// connected() sets PUBLISHING.
						setState(PublisherState.CONNECTED);
					}
				} catch (Exception e) {
					log.error("error creating client connection: " + e.getMessage());
					RtmpConnection.this.close("Error creating connection");
				}
			}
		});
		connectThread.start();
		if (wait) {
			try {
				// An interrupt while waiting is only logged; connect returns while the attempt
				// goes on in its thread.
				connectThread.join();
			} catch (InterruptedException e) {
				log.error("error creating client connection: ", e);
			}
		}
	}

	public void disconnect() {
		synchronized (stateLock) {
			if (state.equals(PublisherState.STOPPED)) {
				return;
			} else {
				// Checked and set under the lock, so a second disconnect or a later close finds
				// STOPPED and returns.
				setState(PublisherState.STOPPED);
			}
		}

		if (channel != null && channel.isConnected()) {
			// The stop messages are queued before releaseResources starts closing the channel on
			// another thread.
			RtmpMessage[] messages = getStopMessages();
			for (RtmpMessage message : messages) {
				channel.write(message);
			}
		}
		releaseResources();
	}

	/**
	 * The handler calls this once the stream is set up; the role picks the working state that lets
	 * media through.
	 */
	protected void connected() {
		synchronized (stateLock) {
			//set appropriate state depending on role
			if (role.equals(PublisherRole.PUBLISHER)) {
				setState(PublisherState.PUBLISHING);
			} else {
				setState(PublisherState.PLAYING);
			}
		}
	}
	
	/**
	 * time is not used; only frameTime reaches the buffer or the send path.
	 */
	public void playAudio(String transponder, Codec codec, byte[] payload, long time, long frameTime) {
		if (outBufferEnabled) {
			outBuffer.addPacket(codec, payload, frameTime);
		} else {
			onPlayAudio(codec,payload,frameTime);
		}
	}
	
	public void onPlayAudio(Codec codec, byte[] payload, long time) {
		synchronized (this.stateLock) {
			//WARNING - state could not become PUBLISHING yet
			if (!this.state.equals(PublisherState.PUBLISHING)) return;
		}

		int type = 0;

		try {
			
			// The first audio codec seen fills the audio metadata, unless metadata is already sent
			// or switched off.
			if (!metadataSent && !metaData.hasAudioInfo()) metaData.setAudioInfo(codec);
			// AAC has its own framing and returns here; any other codec gets the one-byte header
			// below.
			if (sendAacAudio(codec,payload,time)) return;
			
			//support other audio codecs
			byte[] out = new byte[payload.length+1];

			if ((type = codec.getSwfBitsAudioType())==-1) log.info("Unknown swfBitsAudioType for codec: "+codec.getName());
			if (log.isDebugEnabled()) log.debug(codec.getName()+" send "+PacketDump.describe(payload));
			// FLV audio tag header: codec type in the high four bits and bit 1 set for 16-bit
			// samples, with rate and channel bits left 0. Example: type 2 gives 0x22.
			out[0] = (byte) ((type << 4)+(1 << 1));

			System.arraycopy(payload, 0, out, 1, payload.length);

			//play audio message
			RtmpMessage message = new AudioPacket((int) timeConverter.mapTimestamp(time), out, out.length);
			message.getHeader().setStreamId(this.streamId);
			this.channel.write(message);
		} catch (Exception e) {
			log.error("Can not add audio data", e);
		}
	}

	/**
	 * Returns false for any codec other than mpeg4-generic so the caller frames it. For AAC it
	 * returns true whether the frame was sent or dropped.
	 */
	private boolean sendAacAudio(Codec codec, byte[] payload, long time) {
		//sending audio-specific data, required for AAC
		if (!"mpeg4-generic".equals(codec.getName())) return false;

		//audio is held back until the metadata can be sent
		if (!this.metadataSent) {
			// While metadata is still due, AAC frames are dropped until isMetadataReady holds;
			// with video expected, that needs video info from the first key frame.
			if (!isMetadataReady()) {
				log.info("Skip audio, waiting for video first...");		
				return true;
			}
			this.sendMetadata();	
		}

		// The config goes out once, ahead of the first AAC frame, as AAC packet type 0 (sequence
		// header).
		if (this.audioConfigSent) {
			this.audioConfigSent = false;
			if (codec.getName().equals("mpeg4-generic")) {
				byte[] config = AAC.getCodecConfig(codec);
				byte[] out = new byte[config.length + 2];

				//add first bytes required by rtmp
				out[0] = (byte) 0xAF;
				out[1] = 0x00;
				System.arraycopy(config, 0, out, 2, config.length);
				log.info("Flash AACCodec config - "+HexUtils.toHexString(out));
				//play audio config message
				RtmpMessage configMessage = new AudioPacket((int) timeConverter.mapTimestamp(time), out, out.length);
				configMessage.getHeader().setStreamId(this.streamId);
				if (log.isDebugEnabled()) log.info("send audio message, time "+configMessage.getHeader().getTimestamp());
				this.channel.write(configMessage);
			}
		}
			
		//AAC raw data
		byte[] out = new byte[payload.length+2];

		if (log.isDebugEnabled()) log.debug("AAC send "+PacketDump.describe(payload));
		// 0xAF marks AAC, 44 kHz, 16-bit and stereo, which FLV fixes for AAC whatever the real
		// values are; packet type 1 marks raw frame data.
		out[0] = (byte) 0xAF;
		out[1] = 0x01;

		System.arraycopy(payload, 0, out, 2, payload.length);

		//play audio message
		RtmpMessage message = new AudioPacket((int) timeConverter.mapTimestamp(time), out, out.length);
		if (log.isDebugEnabled()) log.debug("send audio message, time "+message.getHeader().getTimestamp());
		message.getHeader().setStreamId(this.streamId);
		this.channel.write(message);

		return true;
	}
	
	public void shutdown() {
		disconnect();
	}

	public void playVideo(H264AccessUnit au) {
		if (outBufferEnabled) {
			outBuffer.addFrame(au);
		} else {
			onPlayVideo(au);
		}
	}

	public void onPlayVideo(H264AccessUnit au) {
		synchronized (this.stateLock) {
			if (!this.state.equals(PublisherState.PUBLISHING)) return;
		}

		//wait for key frame before sending video
		if (!this.videoKeyFrameSent && !au.getFrameType().equals(FrameType.videoFrameKey)) return;
		// Once one key frame has passed, every later frame goes out, so the stream always begins
		// with a key frame.
		this.videoKeyFrameSent = true;
		
		if (!this.metadataSent) {
			// The first key frame's codec config supplies size and frame rate, unless video info
			// was set earlier.
			if (!metaData.hasVideoInfo()) {
				metaData.setWidth(au.getCodecConfig().getWidth());
				metaData.setHeight(au.getCodecConfig().getHeight());
				metaData.setFrameRate(au.getCodecConfig().getFrameRate());
			}
			// Video does not wait for audio: metadata goes out with the first key frame even
			// without audio info, with only a warning.
			if (!isMetadataReady()) log.warn("Sending metadata without audio meta data");
			this.sendMetadata();	
		}

		try {
			// One access unit can give several payloads; an empty result sends nothing for this
			// frame.
			List<byte[]> data = NalUtils.packetize(au.getNalUnits(), au.getFrameType(), au.getFrameConfig());
			if (data.isEmpty()) return;
			// the frame's sync time in ms (carried as its sequence number), the clock audio goes out on
			long ts = timeConverter.mapTimestamp(au.getSeqNumber());
			for (byte[] out : data) {
				if (dumper!=null) this.dumper.write(out);
				// Every payload of a frame carries the same timestamp, cut to int.
				RtmpMessage message = new VideoPacket((int)ts, out, out.length);
				if (log.isDebugEnabled()) log.debug("send video message, time "+message.getHeader().getTimestamp()+" frame time: "+ts);
				message.getHeader().setStreamId(this.streamId);
				this.channel.write(message);
			}
		} catch (Exception e) {
			log.error("Failed to send frame ", e);
		}
	}

	public void setStreamId(int streamId) {
		this.streamId = streamId;
	}

	public RtmpOptions getOptions() {
		return options;
	}

	/**
	 * Setting the state first, for example AUTH_FAILED, makes close(msg) report that state instead
	 * of the message.
	 */
	public void close(PublisherState state, String msg) {
		this.setState(state);
		close(msg);
	}

	/**
	 * Does nothing once STOPPED, or in NEED_AUTH while doAuth reconnects. A stream that had
	 * reached PUBLISHING or PLAYING is reported as a write failure; earlier states give an init
	 * failure whose message is AUTH_FAILED when that was the state.
	 */
	public void close(String msg) {
		boolean isPlaying = false;
		boolean authFailed = false;
		synchronized (stateLock) {
			if (this.state.equals(PublisherState.STOPPED)) return;
			if (this.state.equals(PublisherState.NEED_AUTH)) return;
			if ((state.equals(PublisherState.PUBLISHING) || state.equals(PublisherState.PLAYING))) isPlaying=true;
			// A close before the connection was up counts as FAILED, and the listener hears of it
			// before the state becomes STOPPED.
			if (state.equals(PublisherState.CONNECTING) || state.equals(PublisherState.NEW)) {
				state = PublisherState.FAILED;
			}

			if (state.equals(PublisherState.FAILED) && listener != null) {
				try {
					listener.onStateChanged(this);
				} catch (Exception e) {
					log.error("Failed to notify listener ", e);
				}
			}

			authFailed = state.equals(PublisherState.AUTH_FAILED);
			setState(PublisherState.STOPPED);
		}
		log.info("Close publisher stream " + this.streamName);
		if (isPlaying) this.ffListener.writeFailed(new WriteException(msg));
		else this.ffListener.initFailed(new FFInitException(authFailed ? PublisherState.AUTH_FAILED.toString() : msg));
		releaseResources();
	}

	/**
	 * Needs the info of each medium the stream has: both when audio and video are expected, one
	 * otherwise; with neither expected it never holds.
	 */
	private boolean isMetadataReady() {
		if (hasAudio && hasVideo) {
			if (metaData.hasAudioInfo() && metaData.hasVideoInfo()) return true;
		} else if (hasAudio && !hasVideo) {
			if (metaData.hasAudioInfo()) return true;
		} else if (!hasAudio && hasVideo) {
			if (metaData.hasVideoInfo()) return true;
		}
		return false;
	}

	/**
	 * The flag is set after the write, so later audio and video skip the metadata step.
	 */
	private void sendMetadata() {
		log.info("Send metadata "+metaData);
		RtmpMessage configMessage = RtmpMessageFactory.createMetaData(this.streamId, metaData, true);
		this.channel.write(configMessage);
		this.metadataSent = true;
	}

	/**
	 * disconnect moves to STOPPED first, so a close arriving afterwards reports nothing more; the
	 * listener gets a write failure.
	 */
	protected void keepaliveFailed() {
		disconnect();
		ffListener.writeFailed(new WriteException("Keepalive failed"));
	}

	public boolean handle(MessageEvent event) {
		return false;
	}

	public boolean isStarted() {
		synchronized (stateLock) {
			return state.equals(PublisherState.PUBLISHING) || state.equals(PublisherState.PLAYING);
		}
	}

	/**
	 * Starts only the output buffer; the network connection is made by connect.
	 */
	public void start() {
		if (outBufferEnabled) outBuffer.start();
		log.debug("Start");
	}

	protected void keepaliveReceived() {
		lastKeepaliveTime = System.currentTimeMillis();
	}

	public long lastKeepaliveReceived() {
		return lastKeepaliveTime;
	}

	public PublisherState getState() {
		synchronized (stateLock) {
			return state;
		}
	}

	/**
	 * The listener is called after this method's own lock is released, though callers such as
	 * connected() and close still hold stateLock; its exceptions are logged so the change stands.
	 */
	public void setState(PublisherState state) {
		synchronized (stateLock) {
			this.state = state;			
		}
		if (listener != null) {
			try {
				listener.onStateChanged(this);
			} catch (Exception e) {
				log.error("Failed to notify listener ", e);
			}
		}		
	}

	/**
	 * A publisher unpublishes and deletes its stream before closing the connection; a player only
	 * closes.
	 */
	protected RtmpMessage[] getStopMessages() {
		if (role.equals(PublisherRole.PUBLISHER)) return new RtmpMessage[]{RtmpMessageFactory.unpublish(streamName), RtmpMessageFactory.deleteStream(streamId), RtmpMessageFactory.closeConnection()};
		else return new RtmpMessage[]{RtmpMessageFactory.closeConnection()};
	}	
	
	/**
	 * The bootstrap binds to the reserved port, so connect must allocate the port first; boss and
	 * worker threads come from the same cached pool.
	 */
	private void createBootstrap(Executor executor) {
		if (bootstrap == null) {
			NioClientSocketChannelFactory factory = new NioClientSocketChannelFactory(executor, executor);
			bootstrap = new ClientBootstrap(factory);
			bootstrap.setPipelineFactory(new RtmpPipelineFactory(this));
			bootstrap.setOption("localAddress", new InetSocketAddress(getLocalAddress(), port));
			bootstrap.setOption("tcpNoDelay", true);
			bootstrap.setOption("keepAlive", true);
		}
	}
	
	/**
	 * RTMP_PUBLISHER_IP wins; when it is empty the general local IP is used. A lookup failure
	 * gives null, which InetSocketAddress takes as the wildcard address.
	 */
	private InetAddress getLocalAddress() {
		try {
			if (Strings.isNullOrEmpty(Settings.RTMP_PUBLISHER_IP.getValue())) {
				return InetAddress.getByName(Settings.IP_LOCAL.getValue());
			} else {
				return InetAddress.getByName(Settings.RTMP_PUBLISHER_IP.getValue());
			}
		} catch (UnknownHostException e) {
			log.error("Can not return ip ", e);
			return null;
		}
	}

	/**
	 * Cleanup runs on a new thread so the caller does not wait for the channel to close or the
	 * factory's threads to stop; releasing the factory from one of its own I/O threads would
	 * block.
	 */
	private void releaseResources() {
		new Thread() {
			public void run() {
				if (channel != null) {
					channel.close();
					channel = null;
				}
				if (bootstrap != null) {
					bootstrap.getFactory().releaseExternalResources();
					bootstrap = null;
				}
				// The port > 0 check and the reset to -1 keep this method from releasing the same
				// port twice.
				if (port > 0) {
					RtmpPortManagerHolder.getPortManager().release(port);
					port = -1;
				}
				closeDumper();
				if (outBuffer != null) outBuffer.stop();
			}
		}.start();
	}

	private void closeDumper() {
		if (dumper==null) return;
		try {
			dumper.close();
		} catch (IOException e) {
			log.warn("Failed to close dumper: "+e.getMessage());
		} finally {
			// Cleared even on failure, so a second call does nothing.
			dumper=null;
		}
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Reads user:password before '@' in the authority, e.g. "u:p@host" gives u and p. Unless
	 * splitting on ':' gives exactly two parts, both become the text "null"; without '@' both stay
	 * empty.
	 */
	private void parseCredentials(String authority) {
		String cred;
		String[] res;
		if (authority.contains("@")) {
			cred = authority.split("@")[0];
			if (!Strings.isNullOrEmpty(cred)) {
				res = cred.split(":");
				username = res.length == 2 ? res[0] : "null";
				password = res.length == 2 ? res[1] : "null";
			}
		}
	}

	/**
	 * Together with hasAudio, which stays true in this class, this decides what isMetadataReady
	 * waits for.
	 */
	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	public boolean isHasVideo() {
		return this.hasVideo;
	}

	public PublisherRole getRole() {
		return role;
	}

	public void setListener(ConnectionListener l) {
		this.listener = l;
	}

	void applyOptions(RtmpMetaData data) {
		getOptions().applyMetaData(data);
		
	}

	public PlayMetaData getMetaData() {
		return metaData;
	}

	public void setSession(RtmpSession session) {
		this.session = session;
	}

	public RtmpSession getSession() {
		return session;
	}

	public boolean isSecureConnection() {
		return secureConnection;
	}
}
