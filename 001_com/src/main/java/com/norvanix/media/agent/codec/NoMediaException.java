/*
 * Unchecked signal thrown by the decode paths when the sample queue is empty.
 */
package com.norvanix.media.agent.codec;

public class NoMediaException extends RuntimeException {
}
