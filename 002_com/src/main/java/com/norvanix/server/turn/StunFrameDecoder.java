/*
 * Splits a TCP byte stream into STUN/TURN messages and turns each into a StunMessage. Netty's
 * FrameDecoder calls decode whenever bytes arrive; decode peeks at the 4-byte prefix, works out
 * the full frame length, and returns null until that many bytes are buffered, so the framework
 * calls it again later. Once a frame is complete, decodeMessage consumes exactly that frame. It
 * keeps a ChannelData payload as raw bytes, or reads the cookie, transaction id and each attribute
 * of any other message.
 */
package com.norvanix.server.turn;

import com.norvanix.server.stun.StunAttribute;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.FrameDecoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Frame parser for stun,turn packets
 */
public class StunFrameDecoder extends FrameDecoder {
	
	private static Logger logger = LoggerFactory.getLogger(StunFrameDecoder.class);
	
	/**
	 * Decodes stun message from buffer 
	 * @param buffer data buffer
	 * @return decoded message
	 */
	private StunMessage decodeMessage(ChannelBuffer buffer) {
        
        StunMessage message = new StunMessage();
        message.setType(buffer.readShort());
        // The length field counts the attribute bytes for a STUN message and the payload bytes for
        // ChannelData; neither count includes the header.
        message.setLength((int) buffer.readShort());
        
        if(StunMessage.isChannelData(message.getType())){
            message.setType(StunMessage.CHANNEL_DATA);
            
            // A ChannelData payload is kept in the integrity field, and the handler forwards it
            // from there to the peer.
            message.setIntegrity(new byte[message.getLength()]);
            buffer.readBytes(message.getIntegrity());
            
            
            // This computes the padding to the next 4-byte boundary: a length of 5 gives (4-1)%4 =
            // 3, and a length of 8 gives (4-0)%4 = 0.
            int skip = (4-message.getLength()%4)%4;
            
            buffer.skipBytes(skip);
            
            return message;
            
        } else {
        
            // This fills the preallocated 4-byte and 12-byte arrays in place, so the reader ends
            // just past the 20-byte header.
            buffer.readBytes(message.getMagicCookie());
            
            buffer.readBytes(message.getTransactionId());
            
            int startAttrOffset = buffer.readerIndex();
            int attributeType;
            
            while (buffer.readerIndex() < startAttrOffset + message.getLength()) {

                // The type is peeked without moving the reader, because the attribute's own decode
                // reads it again.
                attributeType = buffer.getUnsignedShort(buffer.readerIndex());

                Class<? extends StunAttribute> clazz = StunAttribute.classForType(attributeType);
                
                if (clazz != null) {
                    
                    if (attributeType == StunAttribute.MESSAGE_INTEGRITY) {
                        // The signed span runs from the start of the header to just before
                        // MESSAGE-INTEGRITY: with 24 attribute bytes before it, this is 24 + 20 =
                        // 44 bytes.
                        message.setSignedBytes(new byte[buffer.readerIndex() - startAttrOffset + StunMessage.HEADER_LENGTH]);
                        // The absolute getBytes leaves readerIndex unchanged, so the attribute
                        // itself is still decoded next.
                        buffer.getBytes(startAttrOffset - StunMessage.HEADER_LENGTH, message.getSignedBytes());
                    }
                    try {
                        // A fresh instance comes from the no-arg constructor for each attribute,
                        // and decode returns the attribute that is stored.
                        StunAttribute attr = clazz.newInstance();
                        attr = attr.decode(buffer);
                        message.getAttributes().add(attr);
                    } catch (InstantiationException | IllegalAccessException ex) {
                        logger.error("Can not instance Attribute: " + clazz.getName(), ex);
                    }
                    
                } else {
                    
                    logger.error("Can not found attribute by type id: " + String.format("%x", attributeType));
                    
                    // Skipped by its length (padded to 4 bytes), so the attributes after it are read.
                    int attributeLength = buffer.getUnsignedShort(buffer.readerIndex() + 2);
                    buffer.skipBytes(4 + attributeLength + (4 - attributeLength % 4) % 4);
                    
                }
                
            }
            // The next message starts where this one ends, whatever attributes were left unread.
            buffer.readerIndex(startAttrOffset + message.getLength());
        }
        
        return message;
    }

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		// The type and length fields take 4 bytes; with fewer than that, the frame size cannot be
		// known yet.
		if (buffer.readableBytes() >= 4) {
            short type = buffer.getShort(buffer.readerIndex());
            int len = buffer.getUnsignedShort(buffer.readerIndex() + 2);
            // A ChannelData message (channel numbers 0x4000-0x7FFF) has a 4-byte header and is padded to 4 bytes over TCP.
            int frameLength = StunMessage.isChannelData(type) ? 4 + len + (4 - len % 4) % 4 : len + StunMessage.HEADER_LENGTH;
            if (buffer.readableBytes() >= frameLength) return decodeMessage(buffer);
            else return null;
        } else return null;
	}
}
