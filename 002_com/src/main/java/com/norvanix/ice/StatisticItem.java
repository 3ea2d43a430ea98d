package com.norvanix.ice;

import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * Набор полей данных для хранения статистики соединения.
 * Используется для предоставления данных в JMX
 */
public class StatisticItem {
	enum STATISTIC_TYPE {RX, TX};
	
	/**
	 * Перечень параметров соединения. Проносится в JMX и используется для отображения <key:value> параметров
	 */
	static String names[] = {"ip:port", "Rx Age(ms)", "Tx Age(ms)", "Rx bytes(b)", "Tx bytes(b)", "Rx rate(bps)", "Tx(bps)", "Stun RESP Receive Counter", "Stun REQ Receive Counter", "Stun RESP Transmit Counter", "Stun REQ Transmit Counter"};

	/**
	 * Комментарии к параметрам соединения. Проносится в JMX и используется в поле description <key:description>
	 */
	static String descr[] = {"IP socket of end point on the server", 
		"Timestamp of last receive package", 
		"Timestamp of last receive package", 
		"Rx counter in bytes", 
		"Tx counter in bytes", 
		"Calculated rx bitrate", 
		"Calculated tx bitrate",
		"Stun RESP Receive Counter", 
		"Stun REQ Receive Counter",
		"Stun RESP Transmit Counter",
		"Stun REQ Transmit Counter"};
	
	/**
	 * Типы значений свойств. Используется для проброса в JMX
	 */
	static OpenType[] types = {SimpleType.STRING, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG, SimpleType.LONG};

	/**
	 * Доступ к данным статистики
	 */
	long rxCounter = 0;
	long txCounter = 0;
	/**
	 * rxAge and txAge hold the wall-clock time of the last packet, not an elapsed time.
	 */
	long rxAge = 0;
	long txAge = 0;
	long rxBps = 0;
	long txBps = 0;

	/**
	 * Локальный идентификатор сокета
	 */
	final String name;
	final int port;
	
	/**
	 * Вспомагательный параметры для подсчета скорости
	 */
	long lastRxTimestamp = 0;
	long lastTxTimestamp = 0;
	long rxAccum = 0;
	long txAccum = 0;
	
	long txStunResponse = 0;
	long txStunRequest = 0;
	long rxStunResponse = 0;
	long rxStunRequest = 0;
	
	StatisticItem(final String name, final int port) {
		this.name = name;
		this.port = port;
	}

	/** 
	 * Вычисление статистики на входящем потоке данных 
	 */
	synchronized void addRx(final int bytes) {
		rxAge = System.currentTimeMillis();
		rxCounter += bytes;
		//интервал подсчета скорости 1 секунда
		if((rxAge-lastRxTimestamp)>1000) {
			rxBps = rxAccum << 3;
			lastRxTimestamp = rxAge;
			// The packet that closes the window opens the next one.
			rxAccum = bytes;
		} else {
			rxAccum += bytes;
		}
	}

	/**
	 * Вычисление статистики на исходящем потоке данных 
	 */
	synchronized void addTx(final int bytes) {
		// Mirrors addRx for outgoing bytes, using the same 1-second window.
		txAge = System.currentTimeMillis();
		txCounter += bytes;
		//интервал подсчета скорости 1 секунда
		if((txAge-lastTxTimestamp)>1000) {
			txBps = txAccum << 3;
			lastTxTimestamp = txAge;
			txAccum = bytes;
		} else {
			txAccum += bytes;
		}
	}

	synchronized Object[] getValues() {
		// The order matches names and types. The values are boxed to Long, which SimpleType.LONG
		// requires.
		return new Object[]{name, 
				rxAge,
				txAge,
				rxCounter,
				txCounter,
				rxBps,
				txBps,			
				rxStunResponse,
				rxStunRequest,
				txStunResponse,
				txStunRequest};		
	}
}
