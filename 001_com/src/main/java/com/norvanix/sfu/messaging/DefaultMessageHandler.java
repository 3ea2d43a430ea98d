package com.norvanix.sfu.messaging;

import com.norvanix.sfu.participant.ParticipantRegistry;
import com.norvanix.sfu.participant.Participant;
import com.norvanix.sfu.room.event.SFUMessageEvent;
import com.norvanix.sfu.room.event.data.SFUMessage;

/**
 * Default message handler that delivers peer to peer messages
 */
public class DefaultMessageHandler implements MessageHandler {

	/**
	 * Singleton instance of the default handler
	 */
	private static final MessageHandler INSTANCE = new DefaultMessageHandler();

	/**
	 * Get singleton instance of the default message handler
	 * @return handler
	 */
	public static MessageHandler getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean handle(SFUMessage message) {
		// Both parties must be registered; an unknown sender or receiver returns false and nothing
		// is sent to anyone.
		Participant from = ParticipantRegistry.getInstance().find(message.getFrom());
		Participant to = ParticipantRegistry.getInstance().find(message.getTo());
		if (from == null) {
			return false;
		}
		if (to == null) {
			return false;
		}
		// Delivery is a remote call on the receiver's connection only; the sender gets no copy of
		// the message.
		to.getConnection().call("sfuCallback", new SFUMessageEvent(message));
		return true;
	}

}
