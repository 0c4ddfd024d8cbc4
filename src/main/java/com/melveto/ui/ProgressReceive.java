package com.melveto.ui;

/**
 * Receives the progress of a batch of jobs: notifyStart once, then per job notifyBegin, progress
 * and notifyEnd (raiseException on a failure), and notifyStop last.
 */
public interface ProgressReceive {
	void notifyStart();

	void notifyBegin(String title);

	void progress(long max, long curr);

	/**
	 * @return true to go on with the next job, false to stop the batch
	 */
	boolean raiseException(Throwable t);

	void notifyEnd();

	void notifyStop();
}
