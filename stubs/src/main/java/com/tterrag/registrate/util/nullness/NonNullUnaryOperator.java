// Stand-in for Registrate's NonNullUnaryOperator: a function from a value to a value of the same type.
package com.tterrag.registrate.util.nullness;

@FunctionalInterface
public interface NonNullUnaryOperator<T> extends NonNullFunction<T, T> {
}
