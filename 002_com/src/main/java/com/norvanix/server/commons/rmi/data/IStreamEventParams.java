package com.norvanix.server.commons.rmi.data;

/**
 * Stream status event params
 */
public interface IStreamEventParams {
}
