/*
 * Round-trip tests for the node protocol messages: each message is encoded to a buffer, decoded
 * through AbstractPacket.decode and checked for its packet type, attribute count and each
 * attribute's value. Other tests hand-build buffers to check that unknown attributes are skipped
 * and unknown packet types decode to null, write messages to the database, and relay messages
 * between a local server and client. A full server is started once before all tests, and the
 * session id constant is shared by them.
 */
package com.norvanix.protocol;

import com.norvanix.packet.handshake.HandshakeAttributeType;
import com.norvanix.packet.handshake.HandshakePacket;
import com.norvanix.packet.handshake.NodeIdAttribute;
import com.norvanix.packet.handshake.HostnameAttribute;
import com.norvanix.packet.handshake.SignatureAttribute;
import com.norvanix.packet.Attribute;
import com.norvanix.protocol.connection.ConnectMessage;
import com.norvanix.protocol.connection.ConnectionDateField;
import com.norvanix.protocol.connection.ConnectionDurationField;
import com.norvanix.protocol.connection.ConnectionFieldKey;
import com.norvanix.protocol.connection.ConnectionInfoField;
import com.norvanix.protocol.connection.ConnectionSessionIdField;
import com.norvanix.protocol.connection.ConnectionStatusField;
import com.norvanix.protocol.connection.ConnectionStatusMessage;
import com.norvanix.packet.PacketType;
import com.norvanix.stats.attribute.DateAttribute;
import com.norvanix.stats.attribute.DurationAttribute;
import com.norvanix.stats.attribute.InfoAttribute;
import com.norvanix.stats.attribute.MediaProviderAttribute;
import com.norvanix.stats.attribute.MediaSessionIdAttribute;
import com.norvanix.stats.attribute.NameAttribute;
import com.norvanix.stats.attribute.SdpAttribute;
import com.norvanix.stats.attribute.SessionIdAttribute;
import com.norvanix.stats.attribute.StatField;
import com.norvanix.stats.attribute.StatusAttribute;
import com.norvanix.stats.attribute.SubscribersAttribute;
import com.norvanix.stats.attribute.TypeAttribute;
import com.norvanix.protocol.stream.StreamMessage;
import com.norvanix.protocol.stream.StreamStatusMessage;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.frep.client.FrepClient;
import com.norvanix.frep.server.FrepServer;
import com.norvanix.database.DatabaseManager;
import com.norvanix.media.test.TestSdpFactory;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.Server;
import com.norvanix.server.client.handler.wcs4.media.MediaHandlerUtils;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.UUID;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * JUnit skips every test in this class while the annotation is present.
 */
@Ignore
public class ProtocolMessageTest {
	
	/**
	 * The random UUID suffix makes the session id differ between runs; every test that needs a
	 * session id uses it.
	 */
	private static final String SESSION_ID = "/203.0.113.10:52199/203.0.113.20:8443" + UUID.randomUUID().toString();
	private static final String HOST = "node.streaming.example";
	private static final String INFO = "Normal info";
	private static final String STREAM_NAME = "testStream";
	private static final String PUBLISH = "PUBLISH";
	private static final String LOCAL_IP = "127.0.0.1";

	@BeforeClass
	public static void startServer() throws IOException {
		// Runs the server's main entry once, before any test method.
		Server.main(new String[0]);
	}
	
	@Test
	public void testSignatureMessage() {
		String nodeId = UUID.randomUUID().toString();
		byte[] signature = new byte[] { 1, 2, 3, 4 };
		HandshakePacket packet = new HandshakePacket(nodeId, HOST, signature);
		AbstractPacket<?> protocolPacket = AbstractPacket.decode(packet.toBuffer());
		Assert.assertEquals(PacketType.HANDSHAKE, protocolPacket.getType());
		HandshakePacket decodedPacket = (HandshakePacket) protocolPacket;
		Assert.assertEquals(3, decodedPacket.getAttributes().size());
		for (Attribute attr : decodedPacket.getAttributes()) {
			if (attr.getType() == HandshakeAttributeType.nodeId.ordinal()) {
				NodeIdAttribute idAttr = (NodeIdAttribute) attr;
				Assert.assertEquals(nodeId, idAttr.getValue());
			} else if (attr.getType() == HandshakeAttributeType.hostname.ordinal()) {
				HostnameAttribute hostAttr = (HostnameAttribute) attr;
				Assert.assertEquals(HOST, hostAttr.getValue());
			} else if (attr.getType() == HandshakeAttributeType.signature.ordinal()) {
				SignatureAttribute sigAttr = (SignatureAttribute) attr;
				Assert.assertArrayEquals(signature, sigAttr.getValue());
			}
		}
	}
	
	@Test
	public void testConnectMessage() {
		long date = System.currentTimeMillis();
		ConnectMessage message = new ConnectMessage(date, SESSION_ID);
		AbstractPacket<?> protocolPacket = AbstractPacket.decode(message.toBuffer());
		Assert.assertEquals(protocolPacket.getType(), PacketType.CONNECT);
		ConnectMessage decodedMessage = (ConnectMessage) protocolPacket;
		Assert.assertEquals(2, protocolPacket.getAttributes().size());
		for(Attribute attribute: decodedMessage.getAttributes()) {
			if(attribute.getType() == ConnectionFieldKey.sessionId.ordinal()) {
				ConnectionSessionIdField field = (ConnectionSessionIdField) attribute;
				Assert.assertEquals(SESSION_ID, field.getValue());
			} else if(attribute.getType() == ConnectionFieldKey.date.ordinal()) {
				ConnectionDateField field = (ConnectionDateField) attribute;
				Assert.assertEquals(date, field.getValue());
			}	
		}
	}
	
	@Test
	public void testConnectionStatusMessage() {
		String status = ConnectionStatus.DISCONNECTED.toString();
		int duration = 60;
		ConnectionStatusMessage message = new ConnectionStatusMessage(SESSION_ID, status, INFO, duration);
		AbstractPacket<?> protocolPacket = AbstractPacket.decode(message.toBuffer());
		Assert.assertEquals(PacketType.CONNECTION_STATUS_EVENT, protocolPacket.getType());
		ConnectionStatusMessage decodedMessage = (ConnectionStatusMessage) protocolPacket;
		Assert.assertEquals(4, decodedMessage.getAttributes().size());
		for(Attribute attribute: decodedMessage.getAttributes()) {
			if(attribute.getType() == ConnectionFieldKey.sessionId.ordinal()) {
				ConnectionSessionIdField field = (ConnectionSessionIdField) attribute;
				Assert.assertEquals(SESSION_ID, field.getValue());
			} else if(attribute.getType() == ConnectionFieldKey.status.ordinal()) {
				ConnectionStatusField field = (ConnectionStatusField) attribute;
				Assert.assertEquals(status, field.getValue());
			} else if(attribute.getType() == ConnectionFieldKey.info.ordinal()) {
				ConnectionInfoField field = (ConnectionInfoField) attribute;
				Assert.assertEquals(INFO, field.getValue());
			} else if (attribute.getType() == ConnectionFieldKey.duration.ordinal()) {
				ConnectionDurationField field = (ConnectionDurationField) attribute;
				Assert.assertEquals(duration, field.getValue());
			}	
		}
	}
	
	@Test
	public void testStreamMessage() {
		long date = System.currentTimeMillis();
		String mediaProvider = "WebRTC";
		String mediaSessionId = UUID.randomUUID().toString();
		StreamMessage streamMessage = new StreamMessage(date, SESSION_ID, mediaProvider, STREAM_NAME, mediaSessionId, PUBLISH);
		AbstractPacket<?> protocolPacket = AbstractPacket.decode(streamMessage.toBuffer());
		Assert.assertEquals(PacketType.STREAM, protocolPacket.getType());
		StreamMessage decodedMessage = (StreamMessage) protocolPacket;
		Assert.assertEquals(6, decodedMessage.getAttributes().size());
		for(Attribute attribute: decodedMessage.getAttributes()) {
			if(attribute.getType() == StatField.sessionId.ordinal()) {
				SessionIdAttribute field = (SessionIdAttribute) attribute;
				Assert.assertEquals(SESSION_ID, field.getValue());
			} else if(attribute.getType() == StatField.date.ordinal()) {
				DateAttribute field = (DateAttribute) attribute;
				Assert.assertEquals(date, field.getValue());
			} else if(attribute.getType() == StatField.mediaProvider.ordinal()) {
				MediaProviderAttribute field = (MediaProviderAttribute) attribute;
				Assert.assertEquals(mediaProvider, field.getValue());
			} else if(attribute.getType() == StatField.name.ordinal()) {
				NameAttribute field = (NameAttribute) attribute;
				Assert.assertEquals(STREAM_NAME, field.getValue());
			} else if(attribute.getType() == StatField.mediaSessionId.ordinal()) {
				MediaSessionIdAttribute field = (MediaSessionIdAttribute) attribute;
				Assert.assertEquals(mediaSessionId, field.getValue());
			} else if(attribute.getType() == StatField.type.ordinal()) {
				TypeAttribute field = (TypeAttribute) attribute;
				Assert.assertEquals(PUBLISH, field.getValue());
			}
		}
	}
	
	@Test
	public void testStreamStatusMessage() {
		String mediaSessionId = UUID.randomUUID().toString();
		int duration = 120;
		String status = StreamStatus.UNPUBLISHED.toString();
		int subscribers = 4;
		// Both SDP texts are deflated before encoding, and the decoded attributes are compared
		// against these compressed bytes, not the original text.
		byte[] flashDefaultSdp = MediaHandlerUtils.deflateString(TestSdpFactory.FLASH_DEFAULT_SDP);
		byte[] chromiumSdp = MediaHandlerUtils.deflateString(TestSdpFactory.CHROMIUM_LATEST);
		StreamStatusMessage streamStatusMessage = new StreamStatusMessage(SESSION_ID, mediaSessionId, duration, 
				status, INFO, (short)subscribers, STREAM_NAME, 
				(short) 0, 0, "opus", (short) 0, (short) 0, 
				(short) 0, (short) 0, 0, (short) 0, 
				(short) 0, "H264", flashDefaultSdp, chromiumSdp);
		AbstractPacket<?> protocolPacket = AbstractPacket.decode(streamStatusMessage.toBuffer());
		Assert.assertEquals(PacketType.STREAM_STATUS_EVENT, protocolPacket.getType());
		StreamStatusMessage decodedMessage = (StreamStatusMessage) protocolPacket;
		// The constructor takes 20 values and the decoded message must hold 20 attributes; only
		// some of them are checked by value below.
		Assert.assertEquals(20, decodedMessage.getAttributes().size());
		int sdpCount = 0;
		for(Attribute attribute: decodedMessage.getAttributes()) {
			if(attribute.getType() == StatField.sessionId.ordinal()) {
				SessionIdAttribute field = (SessionIdAttribute) attribute;
				Assert.assertEquals(SESSION_ID, field.getValue());
			} else if(attribute.getType() == StatField.duration.ordinal()) {
				DurationAttribute field = (DurationAttribute) attribute;
				Assert.assertEquals(duration, field.getValue());
			} else if(attribute.getType() == StatField.status.ordinal()) {
				StatusAttribute field = (StatusAttribute) attribute;
				Assert.assertEquals(status, field.getValue());
			} else if(attribute.getType() == StatField.info.ordinal()) {
				InfoAttribute field = (InfoAttribute) attribute;
				Assert.assertEquals(INFO, field.getValue());
			} else if(attribute.getType() == StatField.mediaSessionId.ordinal()) {
				MediaSessionIdAttribute field = (MediaSessionIdAttribute) attribute;
				Assert.assertEquals(mediaSessionId, field.getValue());
			} else if(attribute.getType() == StatField.subscribers.ordinal()) {
				SubscribersAttribute field = (SubscribersAttribute) attribute;
				Assert.assertEquals(subscribers, field.getValue());
			} else if(attribute.getType() == StatField.name.ordinal()) {
				NameAttribute field = (NameAttribute) attribute;
				Assert.assertEquals(STREAM_NAME, field.getValue());
			} else if(attribute.getType() == StatField.sdp.ordinal()) {
				SdpAttribute field = (SdpAttribute) attribute;
				// The SDP flag tells the two SDP attributes apart: 0 must carry the first SDP and
				// 1 the second.
				if(field.getFlag() == 0) {
					// Flash
					sdpCount++;
					Assert.assertArrayEquals(flashDefaultSdp, field.getValue());
				} else if(field.getFlag() == 1) {
					// Chromium
					sdpCount++;
					Assert.assertArrayEquals(chromiumSdp, field.getValue());
				}
			}
		}
		// Both flagged SDP attributes must have been seen, which the size check alone cannot
		// prove.
		Assert.assertEquals(sdpCount, 2);
	}
	
	@Test
	public void testDatabaseWrite() throws SQLException {
		DatabaseManager db = new DatabaseManager();
		db.connect(Settings.FREP_DATABASE_ADDRESS.getValue());
		String nodeIp = Settings.IP_LOCAL.getValue();
		// Appending 1 gives this test a session id distinct from the one the other tests use.
		String sessionId = SESSION_ID + 1;
		
		long date = System.currentTimeMillis();
		ConnectMessage connectMessage = new ConnectMessage(date, sessionId);
		db.handlePacket(connectMessage, nodeIp);

		String status = ConnectionStatus.DISCONNECTED.toString();
		int duration = 60;
		db.handlePacket(new ConnectionStatusMessage(sessionId, status, INFO, duration), nodeIp);

		String mediaProvider = "WebRTC";
		String mediaSessionId = UUID.randomUUID().toString();
		db.handlePacket(new StreamMessage(date, sessionId, mediaProvider, STREAM_NAME, mediaSessionId, PUBLISH), nodeIp);
		
		String streamStatus = StreamStatus.UNPUBLISHED.toString();
		int subscribers = 4;
		byte[] flashDefaultSdp = MediaHandlerUtils.deflateString(TestSdpFactory.FLASH_DEFAULT_SDP);
		byte[] chromiumSdp = MediaHandlerUtils.deflateString(TestSdpFactory.CHROMIUM_LATEST);
		StreamStatusMessage streamStatusMessage = new StreamStatusMessage(sessionId, mediaSessionId, duration, 
				streamStatus, INFO, (short)subscribers, STREAM_NAME, 
				(short) 0, 0, "opus", (short) 0, (short) 0, 
				(short) 0, (short) 0, 0, (short) 0, 
				(short) 0, "H264", flashDefaultSdp, chromiumSdp);
		db.handlePacket(streamStatusMessage, nodeIp);
	}

	@Test
	public void testConnectionStatusRelay() throws IOException, InterruptedException, SQLException {
		String secret = UUID.randomUUID().toString();
		InetSocketAddress frepServerAddress = new InetSocketAddress(LOCAL_IP, 40085);
		FrepServer frepServer = new FrepServer(frepServerAddress, secret, new DatabaseManager());

		InetSocketAddress frepClientAddress = new InetSocketAddress(LOCAL_IP, 40086);
		FrepClient frepClient = new FrepClient(frepServerAddress, frepClientAddress, secret);
		
		Thread.sleep(3000);
		Assert.assertEquals(FrepClient.ClientState.CONNECTED, frepClient.getState());
		
		long date = System.currentTimeMillis();
		ConnectMessage connectMessage = new ConnectMessage(date, SESSION_ID);
		frepClient.send(connectMessage);
		
		String status = ConnectionStatus.DISCONNECTED.toString();
		int duration = 60;
		ConnectionStatusMessage message = new ConnectionStatusMessage(SESSION_ID, status, INFO, duration);
		frepClient.send(message);
		
		Thread.sleep(3000);
	}
	
	@Test
	public void testConnectionStatusDecode() {
		String status = ConnectionStatus.DISCONNECTED.toString();
		int duration = 60;
		
		// Builds a connection status packet by hand: three placeholder bytes reserve the header,
		// the attributes follow, and the header is filled in once the total length is known.
		ChannelBuffer buffer = ChannelBuffers.buffer(200);
		buffer.writerIndex(0);
		buffer.writeBytes(new byte[3]);
		new ConnectionSessionIdField(SESSION_ID).write(buffer);
		new ConnectionStatusField(status).write(buffer);
		// Attribute of unknown type 0xff, expected to be skipped on decode
		buffer.writeByte((byte) 0xff);
		// The length 13 counts the attribute's own type byte and length short plus its 10 payload
		// bytes, as 1 + 2 + 10.
		buffer.writeShort(13);
		buffer.writeBytes(new byte[10]);
		
		new ConnectionInfoField(INFO).write(buffer);
		new ConnectionDurationField(duration).write(buffer);
		
		// The writer index is now the size of the whole packet, header included.
		int index = buffer.writerIndex();
		// Rewinding the writer to 0 lets the type byte and length short overwrite the three
		// placeholder bytes.
		buffer.setIndex(0, 0);
		buffer.writeByte((byte) PacketType.CONNECTION_STATUS_EVENT.ordinal());
		buffer.writeShort(index);
		// Restores the writer to the end so the decoder sees the full packet from index 0.
		buffer.setIndex(0, index);
		
		AbstractPacket<?> protocolPacket = AbstractPacket.decode(buffer);
		Assert.assertEquals(PacketType.CONNECTION_STATUS_EVENT, protocolPacket.getType());
		ConnectionStatusMessage decodedMessage = (ConnectionStatusMessage) protocolPacket;
		// Still four attributes: the unknown one must be skipped without losing the fields after
		// it.
		Assert.assertEquals(4, decodedMessage.getAttributes().size());
		for(Attribute attribute: decodedMessage.getAttributes()) {
			if(attribute.getType() == ConnectionFieldKey.sessionId.ordinal()) {
				ConnectionSessionIdField field = (ConnectionSessionIdField) attribute;
				Assert.assertEquals(SESSION_ID, field.getValue());
			} else if(attribute.getType() == ConnectionFieldKey.status.ordinal()) {
				ConnectionStatusField field = (ConnectionStatusField) attribute;
				Assert.assertEquals(status, field.getValue());
			} else if(attribute.getType() == ConnectionFieldKey.info.ordinal()) {
				ConnectionInfoField field = (ConnectionInfoField) attribute;
				Assert.assertEquals(INFO, field.getValue());
			} else if (attribute.getType() == ConnectionFieldKey.duration.ordinal()) {
				ConnectionDurationField field = (ConnectionDurationField) attribute;
				Assert.assertEquals(duration, field.getValue());
			}	
		}
	}
	
	@Test
	public void testUnknownMessage() {
		ChannelBuffer buffer = ChannelBuffers.buffer(200);
		buffer.writerIndex(0);
		buffer.writeByte((byte) 16);
		buffer.writeShort(103);
		buffer.writeBytes(new byte[100]);
		
		AbstractPacket<?> protocolPacket = AbstractPacket.decode(buffer);
		Assert.assertNull(protocolPacket);
	}

	@Test
	public void testCompression() {
        byte[] flashDefaultSdp = MediaHandlerUtils.deflateString(TestSdpFactory.CHROMIUM_LATEST);
        System.out.println("Compressed from -> to: " + TestSdpFactory.CHROMIUM_LATEST.length() + " -> " + flashDefaultSdp.length);
	}
}
