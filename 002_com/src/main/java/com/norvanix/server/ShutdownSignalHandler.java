package com.norvanix.server;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * <p>
 * Модуль управления сигналами для WCS.
 * 
 * <p>
 * Данный модуль является SignalHandler реализацией для sun.misc.Signal.
 * Обрабатывание сигнала - это сброс буферизованного stdout потока в файл
 * и завершение приложения через System.exit(1).
 * 
 *
 */

public class ShutdownSignalHandler implements SignalHandler {

	private static ShutdownSignalHandler instance;
	private static Logger logger = LoggerFactory.getLogger("WcsSignalHandler");
	private StdoutTailStream out = new StdoutTailStream();

	public synchronized static ShutdownSignalHandler getInstance() {
		if (instance == null) {
			instance = new ShutdownSignalHandler();
		}
		return instance;
	}

	private ShutdownSignalHandler() {
		// Replaces stdout as soon as the singleton is built, before any signal is registered.
		System.setOut(out);
	}

	/**
	 * <p>
	 * Регистрирует обработчик сигнала и включает буферизацию вывода.
	 * 
	 * @param name - имя сигнала
	 */
	public void registerSignal(String name) {
		Signal signal = new Signal(name);
		// Registers the static instance, so this must be called on the object from getInstance.
		Signal.handle(signal, instance);
		out.setBuffering(true); // буфферим вывод
	}

	@Override
	public void handle(Signal signal) {
		logger.info("Called signal: " + signal); // поймали сигнал

		// The buffer is dumped only when registerSignal enabled buffering.
		if (out != null && out.isBuffering()) {
			try {
				out.dumpBufferToFile(); // сбрасываем буфер вывода в файл
			} catch (IOException e) {
				logger.error("Can't flush to file", e);
			}
		}
		// Exits with status 1 even when the dump fails.
		System.exit(1);
	}
}
