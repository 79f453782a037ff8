// Stand-in for the platform library restWebServicesBase.helpers.tuples: five values.
package com.lanvebex.restWebServicesBase.helpers.tuples;

public record Tuple5<A, B, C, D, E>(A v1, B v2, C v3, D v4, E v5) {
	public static <A, B, C, D, E> Tuple5<A, B, C, D, E> of(A v1, B v2, C v3, D v4, E v5) {
		return new Tuple5<>(v1, v2, v3, v4, v5);
	}
}
