/*
 * Four constants naming the top, bottom, left and right sides.
 */
package com.norvanix.media.mixer.video.presentation;

public enum Edge {

    TOP, BOTTOM, LEFT, RIGHT;

}
