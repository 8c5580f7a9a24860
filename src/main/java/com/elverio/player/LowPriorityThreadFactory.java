package com.elverio.player;

import java.util.concurrent.ThreadFactory;

final class LowPriorityThreadFactory implements ThreadFactory {

	@Override
	public Thread newThread(Runnable q) {

		Thread t = new Thread(q);
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	}
}
