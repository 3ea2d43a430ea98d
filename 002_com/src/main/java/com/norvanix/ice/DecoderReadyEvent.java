package com.norvanix.ice;

/**
 * Событие готовности декодера.
 */
public class DecoderReadyEvent {
}
