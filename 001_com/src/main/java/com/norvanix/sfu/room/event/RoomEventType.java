package com.norvanix.sfu.room.event;

/**
 * SFU event types:
 * 
 *  "CREATED" - room was created
 * 	"JOINED" - another participant has joined the room
 * 	"LEFT" - participant left the room
 *  "ADD_TRACKS" - participant published media tracks
 *  "REMOVE_TRACKS" - participant unpublished media tracks
 * 	"TRACK_QUALITY_STATE" - participant media tracks quality has changed
 * 	"MESSAGE" - participant sent a message to the room
 * 	"CONTROL_MESSAGE" - signalling message has arrived from someone in the room
 * 	"REMOTE_SDP" - participant has sent its SDP
 *  "MUTE_TRACKS" - participant mute tracks
 *
 */
public enum RoomEventType {

	/**
	 * Constants are referred to by name by the events. Reordering them changes their ordinals.
	 */
	CREATED, JOINED, LEFT, DETACHED, EVICTED, ADD_TRACKS, REMOVE_TRACKS, TRACK_QUALITY_STATE, MESSAGE, CONTROL_MESSAGE, REMOTE_SDP, MUTE_TRACKS, PARTICIPANT_LIST,
	/** Notification about a new role of a user */
	ROLE_ASSIGNED,
	/** SFU message data */
	SFU_MESSAGE,
	/** Delivery status of SFU_MESSAGE event */
	SFU_MESSAGE_STATE,
	/** List of SFU users */
	SFU_USER_LIST,
	/**
	 * Type constant with no description given.
	 */
	OPERATION_FAILED,
	/** Room users waiting for join authorization */
	SFU_WAITING_LIST

}
