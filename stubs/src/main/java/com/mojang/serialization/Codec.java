// Stand-in for DataFixerUpper's Codec: turns a value into a format's data (via DynamicOps) and back.
package com.mojang.serialization;

import com.mojang.datafixers.util.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        @Override
        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean input) {
            return DataResult.success(ops.createBoolean(input));
        }

        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }
    };
    Codec<Integer> INT = number(Number::intValue);
    Codec<Long> LONG = number(Number::longValue);
    Codec<Double> DOUBLE = number(Number::doubleValue);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, N input) {
                return DataResult.success(ops.createNumeric(input));
            }

            @Override
            public <T> DataResult<N> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(convert);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(value -> DataResult.success(to.apply(value)), from);
    }

    /** Like xmap, but decoding may fail with the DataResult the function returns. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, S input) {
                return self.encodeStart(ops, from.apply(input));
            }

            @Override
            public <T> DataResult<S> parse(DynamicOps<T> ops, T input) {
                return self.parse(ops, input).flatMap(value -> to.apply(value).map(Function.<S>identity()));
            }
        };
    }

    /**
     * Each loop step flatMaps on the last result, so the first failing element ends the list with
     * only that element's error, and no later element is tried; DataFixerUpper's list codec goes
     * on through the rest and can keep a partial result, which this stub's DataResult has no room
     * for.
     */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                DataResult<List<T>> encoded = DataResult.success(new ArrayList<>());
                for (A element : input) {
                    encoded = encoded.flatMap(list -> self.encodeStart(ops, element).map(value -> {
                        list.add(value);
                        return list;
                    }));
                }
                return encoded.map(list -> ops.createList(list.stream()));
            }

            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    DataResult<List<A>> decoded = DataResult.success(new ArrayList<>());
                    for (T element : stream.toList()) {
                        decoded = decoded.flatMap(list -> self.parse(ops, element).map(value -> {
                            list.add(value);
                            return list;
                        }));
                    }
                    return decoded.map(List::copyOf);
                });
            }
        };
    }

    /** A required field: decoding fails when the key is missing. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.error(() -> "No key " + name + " in " + input) : self.parse(ops, value);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return self.encodeStart(ops, input).map(value -> {
                    // The key is written straight into the caller's prefix map, so that map must
                    // be mutable; DataFixerUpper's MapCodec.encode takes a RecordBuilder instead
                    // of a map.
                    prefix.put(name, value);
                    return prefix;
                });
            }
        };
    }

    /** An optional field: a missing key decodes to empty and an empty value writes no key. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        Codec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                return value == null ? DataResult.success(Optional.empty()) : self.parse(ops, value).map(Optional::of);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(Optional<A> input, DynamicOps<T> ops,
                                                                 Map<String, T> prefix) {
                return input.isEmpty() ? DataResult.success(prefix) : self.fieldOf(name).encode(input.get(), ops, prefix);
            }
        };
    }

    /** An optional field with a default: a missing key decodes to it, and the default writes no key. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        MapCodec<Optional<A>> optional = optionalFieldOf(name);
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                return optional.decode(ops, input).map(value -> value.orElse(defaultValue));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                return optional.encode(Objects.equals(input, defaultValue) ? Optional.empty() : Optional.of(input), ops, prefix);
            }
        };
    }

    /** Decodes with the first codec, falling back to the second; encodes with the side the Either holds. */
    static <F, S> Codec<Either<F, S>> either(Codec<F> first, Codec<S> second) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Either<F, S> input) {
                return input.map(left -> first.encodeStart(ops, left), right -> second.encodeStart(ops, right));
            }

            @Override
            public <T> DataResult<Either<F, S>> parse(DynamicOps<T> ops, T input) {
                Optional<F> left = first.parse(ops, input).result();
                if (left.isPresent()) {
                    return DataResult.success(Either.left(left.get()));
                }
                return second.parse(ops, input).map(Either::right);
            }
        };
    }
}
