// Stand-in for the platform library restWebServicesBase.helpers: fork-join pools for mixed IO and CPU work.
package com.lanvebex.restWebServicesBase.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public final class CustomForkJoinPool {
	private CustomForkJoinPool() {
	}

	/**
	 * Twice as many threads as cores, named with the prefix, each with the class loader of the
	 * thread that created the pool.
	 */
	public static ExecutorService create4MixedIOAndCPU(String threadNamePrefix) {
		var loader = Thread.currentThread().getContextClassLoader();
		var count = new AtomicInteger();
		return new ForkJoinPool(2 * Runtime.getRuntime().availableProcessors(), pool -> {
			var thread = new ForkJoinWorkerThread(pool) {
			};
			thread.setName(threadNamePrefix + count.incrementAndGet());
			thread.setContextClassLoader(loader);
			return thread;
		}, null, true);
	}
}
