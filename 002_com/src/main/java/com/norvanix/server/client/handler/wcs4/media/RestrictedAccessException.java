package com.norvanix.server.client.handler.wcs4.media;

/**
 * Stream access is not allowed
 *
 */
public class RestrictedAccessException extends Exception {

}
