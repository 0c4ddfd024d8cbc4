package com.melveto.thread;

/**
 * A worker that runs on its own thread and can be started, paused and shut down.
 */
public interface Worker extends Runnable {
	void start();

	void stop();

	void shutdown();

	void shutdown(boolean isWait);

	boolean isRunning();
}
