package com.melveto.thread;

public abstract class AbstractWorker implements Worker {
	protected String threadName;
	protected boolean callShutdown;	
	protected boolean isContinue;
	protected boolean isRunning;
	protected Thread thread;
	
	public AbstractWorker(String threadName) {
		this.threadName = threadName;
		this.isRunning = false;
		this.thread = null;
	}
	
	/**
	 * Start the thread and then return immediately
	 */
	public void start() {
		
		// shutdown하고 restart
		Thread old = null;
		synchronized(this) {
			if((callShutdown == true) && (isRunning)) {
				old = thread;
			}
		}
		// The join runs outside the monitor, so the old worker can leave its wait and finish.
		if(old != null) {
			try {
				// This waits at most 2 s for the old thread, then interrupts it whether or not it
				// ended.
				old.join(2000);
				old.interrupt();
			} catch(InterruptedException e) {
				// An interrupted caller returns without restarting, and callShutdown stays true.
				return;
			}
		}
		
		synchronized(this) {
			callShutdown = false;
			
			if(!isRunning) {// thread 생성
				isContinue = true;
				isRunning = true;
				
				thread = new Thread(this, threadName);
				thread.start();
			} else if (!isContinue) {
				// thread가 isContinue == false로 stop되어 있다면 다시 시작
				isContinue = true;
			}
			
			// This wakes a worker waiting on this monitor so it sees the new isContinue.
			notifyAll();
		}
	}
	
	/**
	 * stops the thread and then return immediately
	 */
	public synchronized void stop() {
		isContinue = false;
		notifyAll();
	}
	
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * 
	 * shutdown thread and return immediately if parameter is false
	 * if parameter is true then block current operation until thread is completely finished
	 */
	public void shutdown(boolean isWait) {
		
		synchronized(this) {
			if(isRunning) {
				callShutdown = true;
				isContinue = false;
				notifyAll();
			}
		}
		
		// The join runs outside the monitor, so the worker can still enter synchronized methods
		// while it finishes.
		Thread thread = this.thread;
		if(isWait && thread != null) {
			try {
				thread.join();
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shutdown the thread. Returns immediately
	 */
	public synchronized void shutdown(){
		if (isRunning){
			callShutdown= true;
			isContinue= false;
			notifyAll();
		}
	}
}
