// Stand-in for the platform library restWebServicesBase.helpers: small helpers on collections and futures.
package com.lanvebex.restWebServicesBase.helpers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Supplier;

public final class JavaUtils {
	private JavaUtils() {
	}

	@FunctionalInterface
	public interface Function4<A, B, C, D, R> {
		R apply(A a, B b, C c, D d);
	}

	public static <T> Optional<T> getFirstElementSafe(List<T> list) {
		return list == null || list.isEmpty() ? Optional.empty() : Optional.ofNullable(list.get(0));
	}

	public static <K, V> Optional<V> getFromMap(K key, Map<K, V> map) {
		return Optional.ofNullable(map.get(key));
	}

	public static <K, V> Map<K, V> removeEntriesFromMap(Map<K, V> map, List<K> keys) {
		var rest = new LinkedHashMap<>(map);
		keys.forEach(rest::remove);
		return rest;
	}

	/**
	 * Completes once the four futures, already running side by side, have all completed.
	 */
	public static <A, B, C, D, R> CompletableFuture<R> parMap4(CompletableFuture<A> fa, CompletableFuture<B> fb,
			CompletableFuture<C> fc, CompletableFuture<D> fd, Function4<A, B, C, D, R> fn) {
		return CompletableFuture.allOf(fa, fb, fc, fd)
				.thenApply(nil -> fn.apply(fa.join(), fb.join(), fc.join(), fd.join()));
	}

	public static <T> CompletableFuture<List<T>> sequence(List<CompletableFuture<T>> futures) {
		return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
				.thenApply(nil -> futures.stream().map(CompletableFuture::join).toList());
	}

	/**
	 * Runs blocking work so that a fork-join pool may add a thread while this one waits.
	 */
	public static <T> T blockingWithReturn(Supplier<T> work) {
		var blocker = new ForkJoinPool.ManagedBlocker() {
			private T result;
			private boolean done;

			@Override
			public boolean block() {
				result = work.get();
				done = true;
				return true;
			}

			@Override
			public boolean isReleasable() {
				return done;
			}
		};
		try {
			ForkJoinPool.managedBlock(blocker);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		return blocker.result;
	}

	public static void blocking(Runnable work) {
		blockingWithReturn(() -> {
			work.run();
			return null;
		});
	}
}
