package com.melveto.thread;

/**
 * A worker that runs on its own thread and can be started, paused and shut down.
 */
public interface Taeyeon extends Runnable {
	void start();

	void stop();

	void shutdown();

	void shutdown(boolean isWait);

	boolean isRunning();
}
