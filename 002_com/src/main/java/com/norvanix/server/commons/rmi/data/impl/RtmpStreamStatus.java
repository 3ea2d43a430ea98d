package com.norvanix.server.commons.rmi.data.impl;

/**
 * States of an RTMP stream pulled from an origin, from waiting through active to connection
 * failure or loss.
 */
public enum RtmpStreamStatus {
	/**
	 * Ожидаем, когда стрим появится на origin
	 */
	RTMP_STREAM_WAIT,
	/**
	 * Стрим активен
	 */
	RTMP_STREAM_ACTIVE,
	/**
	 * Ошибка установки соединения
	 */
	RTMP_CONNECTION_FAILED,
	/**
	 * Соединение потеряно
	 */
	RTMP_CONNECTION_LOST;
}
