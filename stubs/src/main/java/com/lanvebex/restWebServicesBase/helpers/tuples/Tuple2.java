// Stand-in for the platform library restWebServicesBase.helpers.tuples: a pair.
package com.lanvebex.restWebServicesBase.helpers.tuples;

public record Tuple2<A, B>(A v1, B v2) {
	public static <A, B> Tuple2<A, B> of(A v1, B v2) {
		return new Tuple2<>(v1, v2);
	}
}
