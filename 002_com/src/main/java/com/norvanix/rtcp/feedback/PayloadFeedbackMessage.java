/*
 * Base for payload-specific RTCP feedback messages; parse decodes the part after the common header
 * and picks the subclass by fmt.
 */
package com.norvanix.rtcp.feedback;

import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.feedback.FullIntraRequestMessage;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PayloadFeedbackMessage
    extends RtcpMessage {
  protected static final Logger LOG = LoggerFactory.getLogger(PayloadFeedbackMessage.class.getSimpleName());

  protected PayloadFeedbackMessage() {
    super(RtcpPacket.Type.PAYLOAD_FEEDBACK);
  }

  /**
   * Expects the buffer at the sender SSRC; fmt 1 reads nothing more, fmt 4 and 15 let their
   * constructors consume the rest, and any other fmt throws IllegalArgumentException.
   */
  public static PayloadFeedbackMessage parse(ChannelBuffer channelBuffer, boolean padding, byte fmt, int length) {
    long senderSsrc = channelBuffer.readUnsignedInt();
    long mediaSsrc = channelBuffer.readUnsignedInt();

    PayloadFeedbackMessage payloadFeedbackMessage;
    switch (fmt) {
      case 1:
        payloadFeedbackMessage = new PictureLossIndication();
        break;
      case 4:
        payloadFeedbackMessage = new FullIntraRequestMessage(channelBuffer);
        break;
      case 15:
        payloadFeedbackMessage = new ApplicationLayerMessage(channelBuffer);
        break;
      default:
        throw new IllegalArgumentException("Unknown Payload FeedBack Mesage fmt: " + fmt);
    }

    // The SSRCs are set here because the subclass constructors do not take them.
    payloadFeedbackMessage.senderSsrc = senderSsrc;
    payloadFeedbackMessage.mediaSsrc = mediaSsrc;
    return payloadFeedbackMessage;
  }
}
