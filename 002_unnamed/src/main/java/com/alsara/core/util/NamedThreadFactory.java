package com.alsara.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads after the pool: "name-1", "name-2", ...
 */
public final class NamedThreadFactory implements ThreadFactory {
	private final String name;
	private final AtomicInteger count = new AtomicInteger(0);

	public NamedThreadFactory(String name) {
		this.name = name;
	}

	public Thread newThread(Runnable task) {
		return new Thread(task, name + "-" + count.incrementAndGet());
	}
}
