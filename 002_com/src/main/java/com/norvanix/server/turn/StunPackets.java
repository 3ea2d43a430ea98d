package com.norvanix.server.turn;

import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.stun.AddressAttribute;
import com.norvanix.server.stun.attribute.DataAttribute;
import com.norvanix.server.stun.attribute.ErrorCodeAttribute;
import com.norvanix.server.stun.attribute.FingerprintAttribute;
import com.norvanix.server.stun.attribute.LifetimeAttribute;
import com.norvanix.server.stun.attribute.MessageIntegrityAttribute;
import com.norvanix.server.stun.attribute.NonceAttribute;
import com.norvanix.server.stun.attribute.RealmAttribute;
import com.norvanix.server.stun.attribute.SoftwareAttribute;
import com.norvanix.server.stun.attribute.XorMappedAddressAttribute;
import com.norvanix.server.stun.attribute.XorPeerAddressAttribute;
import com.norvanix.server.stun.attribute.XorRelayedAddressAttribute;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Random;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Builders for turn server responses
 */
class StunPackets {

	/**
	 * This table has 15 characters, '1' to 'f'. randomHexString draws indices 0 to 14 into it.
	 */
	private static char [] HEX_DIGITS = new char [] {
			'1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'
		};
    /**
     * Wraps udp packet as ChannelData frame
     * @param udpPacket udp packet received from external side
     * @param channelNumber channel the client bound
     * @return wrapped udpPacket as stun data
     */
    static ChannelBuffer wrapAsChannelData(DatagramPacket udpPacket, char channelNumber){
		
		// A 5-byte payload gets 3 zero bytes, which makes a 12-byte frame.
		int padding = (4 - udpPacket.getLength() % 4) % 4;

		ChannelBuffer buff = ChannelBuffers.buffer(
				4 + udpPacket.getLength() + padding);

		buff.writeShort(channelNumber);
		// The length field carries the unpadded payload size.
		buff.writeShort(udpPacket.getLength());
		buff.writeBytes(udpPacket.getData(), 0, udpPacket.getLength());
		buff.writeZero(padding);

		return buff;
	}
	
	/**
	 * Wraps udp packet as DATA indication
	 * @param udpPacket udp packet received from external side
	 * @param requestPacket turn packet has been sent originally by client
	 * @return wrapped udpPacket as stun data indication 
	 */
	static ChannelBuffer dataIndication(DatagramPacket udpPacket, StunMessage requestPacket) {
		
		StunMessage indicationStunPacket = new StunMessage();
		indicationStunPacket.setType(StunMessage.DATA_INDICATION);
		// requestPacket must not be null. Its cookie and transaction id arrays are reused by
		// reference.
		indicationStunPacket.setMagicCookie(requestPacket.getMagicCookie());
		indicationStunPacket.setTransactionId(requestPacket.getTransactionId());
		
		DataAttribute dAttr = new DataAttribute();
		dAttr.setDataRange(udpPacket.getData(), 0, udpPacket.getLength());

		SoftwareAttribute sAttr = new SoftwareAttribute(TurnStrings.SOFTWARE_NAME);

		XorPeerAddressAttribute pAddrAttr = new XorPeerAddressAttribute();
		// The peer address is XORed with the same cookie the message carries.
		pAddrAttr.setAddress(AddressAttribute.xorAddress((InetSocketAddress) udpPacket.getSocketAddress(), 
                requestPacket.getMagicCookie()));

		indicationStunPacket.getAttributes().clear();
		indicationStunPacket.getAttributes().add(dAttr);
		indicationStunPacket.getAttributes().add(pAddrAttr);
		indicationStunPacket.getAttributes().add(sAttr);

		// flip sets the limit at the encoded end, so the wrapped buffer covers only the message
		// bytes.
		ByteBuffer msgBuff = indicationStunPacket.toByteBuffer();

		msgBuff.flip();

		ChannelBuffer cb = ChannelBuffers.wrappedBuffer(msgBuff);

		return cb;
	}
	
	/**
	 * Returns insufficient capacity error
	 * @param allocateRequest send allocate request by client
	 * @return edited version of allocateRequest with error information 
	 */
	static ChannelBuffer insufficientCapacityError(StunMessage allocateRequest) {
		// The builders rewrite the request itself: the type changes and the attributes are
		// replaced, while the cookie and transaction id stay so the client can match the response.
		// Class 5, number 8 gives 508.
		allocateRequest.setType(StunMessage.ALLOCATE_ERROR_CAPACITY);
		ErrorCodeAttribute errCode = new ErrorCodeAttribute();
		errCode.setErrorClass((byte) 5);
		errCode.setErrorNumber((byte) 8);
		errCode.setReason(TurnStrings.INSUFFICIENT_CAPACITY);

		SoftwareAttribute sAttr = new SoftwareAttribute(TurnStrings.SOFTWARE_NAME);

		allocateRequest.getAttributes().clear();
		allocateRequest.getAttributes().add(errCode);
		allocateRequest.getAttributes().add(sAttr);

		ByteBuffer msgBuff = allocateRequest.toByteBuffer();

		msgBuff.flip();

		ChannelBuffer cb = ChannelBuffers.wrappedBuffer(msgBuff);

		return cb;
	}

	static String randomHexString() {
		StringBuilder b = new StringBuilder(16);
		// The generator is seeded with the current time, so two calls in the same millisecond
		// return the same 16 characters.
		new Random(System.currentTimeMillis()).ints(16, 0, 15).forEach(offset -> b.append(HEX_DIGITS[offset]));
		return b.toString();
	}

	/**
	 * Build stun packet with unauthorized error
	 * @param allocateRequest allocate request from client
	 * @return edited version of allocation request with error information
	 */
	static ChannelBuffer unauthorizedError(StunMessage allocateRequest) {

		allocateRequest.setType(StunMessage.ALLOCATE_ERROR_UNAUTHORIZED);
		ErrorCodeAttribute errCode = new ErrorCodeAttribute();
		// Class 4, number 1 gives 401.
		errCode.setErrorClass((byte) 4);
		errCode.setErrorNumber((byte) 1);
		errCode.setReason(TurnStrings.UNAUTHORIZED);

		//Generate random nonce
		String nonce = randomHexString();

		NonceAttribute nAttr = new NonceAttribute(nonce);
		RealmAttribute rAttr = new RealmAttribute(TurnStrings.OPTION_P);

		SoftwareAttribute sAttr = new SoftwareAttribute(TurnStrings.SOFTWARE_NAME);

		FingerprintAttribute fAtr = new FingerprintAttribute();

		allocateRequest.getAttributes().clear();
		allocateRequest.getAttributes().add(errCode);
		allocateRequest.getAttributes().add(nAttr);
		allocateRequest.getAttributes().add(rAttr);
		allocateRequest.getAttributes().add(sAttr);
		allocateRequest.getAttributes().add(fAtr);

		ByteBuffer bb = allocateRequest.toByteBuffer();
		// The first encoding already counts the fingerprint attribute in its length. The CRC
		// covers everything except the final 8 bytes, where the fingerprint attribute itself is
		// encoded.
		fAtr.setCrc(FingerprintAttribute.computeFingerprint(bb.array(), bb.arrayOffset(), bb.position() - 8));

		//Rebuild to include the calculated fingerprint
		ByteBuffer msgBuff = allocateRequest.toByteBuffer();
		msgBuff.flip();

		ChannelBuffer cb = ChannelBuffers.wrappedBuffer(msgBuff);

		return cb;
	}

	/**
	 * Builds channel bind response
	 * @param request channel bind request by turn client
	 * @return edited version of requestPacket as channel bind response
	 */
	static ChannelBuffer channelBindResponse(StunMessage request, XorPeerAddressAttribute pAddress) {

		request.setType(StunMessage.CHANNEL_BIND_RESPONSE);

		SoftwareAttribute sAttr = new SoftwareAttribute(TurnStrings.SOFTWARE_NAME);

		request.getAttributes().clear();
		request.getAttributes().add(sAttr);

		addFingerprint(request);

		ByteBuffer msgBuff = request.toByteBuffer();

		msgBuff.flip();

		ChannelBuffer cb = ChannelBuffers.wrappedBuffer(msgBuff);

		return cb;
	}
	
	/**
	 * Builds create permission response
	 * @param request create permission request
	 * @return response which should be sent to client
	 */
	static ChannelBuffer createPermissionResponse(StunMessage request) {

		request.setType(StunMessage.CREATE_PERMISSION_RESPONSE);

		SoftwareAttribute sAttr = new SoftwareAttribute(TurnStrings.SOFTWARE_NAME);

		request.getAttributes().clear();
		request.getAttributes().add(sAttr);

		addFingerprint(request);

		ByteBuffer msgBuff = request.toByteBuffer();

		msgBuff.flip();

		ChannelBuffer cb = ChannelBuffers.wrappedBuffer(msgBuff);

		return cb;
	}

	/**
	 * Appends a message integrity attribute computed over the message encoded so far
	 */
	static StunMessage addFingerprint(StunMessage request) {

		// Must be called after all other attributes are added, because only the bytes encoded so
		// far are hashed. The caller has to encode again to include the new attribute.
		ByteBuffer bb = request.toByteBuffer();
		int pos = bb.position();

		MessageIntegrityAttribute miAttr = new MessageIntegrityAttribute();
		// Only this scratch copy's length field is rewritten. For example, position 28 gives a
		// length field of 32.
		bb.putShort(2, (short) (pos + 4));
		miAttr.computeIntegrity(bb.array(), 0, pos);

		request.getAttributes().add(miAttr);

		return request;
	}

	/**
	 * Builds refresh response
	 * @param request refresh request which received from turn client
	 * @return response which should be sent to client
	 */
	static ChannelBuffer refreshResponse(StunMessage request) {
		
		request.setType(StunMessage.REFRESH_RESPONSE);
		request.getAttributes().clear();
		request.getAttributes().add(new SoftwareAttribute(TurnStrings.SOFTWARE_NAME));
		
		LifetimeAttribute lAttr = new LifetimeAttribute();
		lAttr.setLifetime(Settings.TURN_LIFE_TIME.getValue());
		request.getAttributes().add(lAttr);
		
		addFingerprint(request);
		
		ByteBuffer msgBuff = request.toByteBuffer();
		msgBuff.flip();
		return ChannelBuffers.wrappedBuffer(msgBuff);
	}
	
	/**
	 * Builds binding response
	 * @param request binding request by client
	 * @param clientAddress address the request came from
	 * @return response telling the client its address as this server sees it
	 */
	static ChannelBuffer bindingResponse(StunMessage request, InetSocketAddress clientAddress) {
		// The mapped address is the source address of the request, XORed with its cookie.
		request.setType(StunMessage.BINDING_RESPONSE);
		XorMappedAddressAttribute mAddrAttr = new XorMappedAddressAttribute();
		mAddrAttr.setAddress(XorMappedAddressAttribute.xorAddress(clientAddress, request.getMagicCookie()));
		request.getAttributes().clear();
		request.getAttributes().add(mAddrAttr);
		request.getAttributes().add(new SoftwareAttribute(TurnStrings.SOFTWARE_NAME));
		ByteBuffer msgBuff = request.toByteBuffer();
		msgBuff.flip();
		return ChannelBuffers.wrappedBuffer(msgBuff);
	}

	/**
	 * Builds allocation response
	 * @param request allocation request by client
	 * @return response packets which should be sent to client
	 */
	static ChannelBuffer allocateResponse(StunMessage request, InetSocketAddress relayedAddress, InetSocketAddress externalAddress) {
		
		request.setType(StunMessage.ALLOCATE_RESPONSE);
		
		XorRelayedAddressAttribute raAttr = new XorRelayedAddressAttribute();
		// The handler passes the relay socket's local address here and the TURN_IP address as
		// externalAddress.
		raAttr.setAddress(XorRelayedAddressAttribute.xorAddress(relayedAddress, request.getMagicCookie()));
		
		XorMappedAddressAttribute mAddrAttr = new XorMappedAddressAttribute();
		mAddrAttr.setAddress(XorRelayedAddressAttribute.xorAddress(externalAddress, request.getMagicCookie()));
		
		LifetimeAttribute lAttr = new LifetimeAttribute();
		lAttr.setLifetime(Settings.TURN_LIFE_TIME.getValue());
		
		SoftwareAttribute sAttr = new SoftwareAttribute("mediaserver");
		
		request.getAttributes().clear();
		request.getAttributes().add(raAttr);
		request.getAttributes().add(mAddrAttr);
		request.getAttributes().add(lAttr);
		request.getAttributes().add(sAttr);

		addFingerprint(request);

		ByteBuffer msgBuff = request.toByteBuffer();

		msgBuff.flip();

		return ChannelBuffers.wrappedBuffer(msgBuff);
		
	}
}
