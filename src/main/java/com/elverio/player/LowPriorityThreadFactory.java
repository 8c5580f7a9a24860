/*
 * Makes plain threads at minimum priority, used for the socket server's client pool.
 */
package com.elverio.player;

import java.util.concurrent.ThreadFactory;

final class LowPriorityThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable runnable) {

		Thread t = new Thread(runnable);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}
}
