package com.norvanix.sfu.model;

/**
 * Marker interface for track descriptions.
 */
public interface Track {

}
