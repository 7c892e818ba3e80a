// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from fields (codec + getter) and a constructor.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** One field of a record O: the map codec of its value F and the getter that reads it from O. */
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends MapCodec<O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends MapCodec<O>> builder) {
        return builder.apply(new Instance<>());
    }

    private <T> DataResult<Map<String, T>> encodeField(O record, DynamicOps<T> ops, Map<String, T> prefix) {
        return codec.encode(getter.apply(record), ops, prefix);
    }

    /** Decodes every field in order, then builds the record from the values. */
    private static <O> MapCodec<O> record(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> input) {
                DataResult<Object[]> values = DataResult.success(new Object[fields.size()]);
                for (int i = 0; i < fields.size(); i++) {
                    int index = i;
                    values = values.flatMap(array -> fields.get(index).codec.decode(ops, input).map(value -> {
                        array[index] = value;
                        return array;
                    }));
                }
                return values.map(constructor);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(O input, DynamicOps<T> ops, Map<String, T> prefix) {
                DataResult<Map<String, T>> result = DataResult.success(prefix);
                for (RecordCodecBuilder<O, ?> field : fields) {
                    result = result.flatMap(map -> field.encodeField(input, ops, map));
                }
                return result;
            }
        };
    }

    public static final class Instance<O> {
        private Instance() {
        }

        public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) {
            return new P1<>(f1);
        }

        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
            return new P2<>(f1, f2);
        }
    }

    public record P1<O, T1>(RecordCodecBuilder<O, T1> f1) {
        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, Function<T1, O> function) {
            return record(List.of(f1), values -> function.apply((T1) values[0]));
        }
    }

    public record P2<O, T1, T2>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
        @SuppressWarnings("unchecked")
        public MapCodec<O> apply(Instance<O> instance, BiFunction<T1, T2, O> function) {
            return record(List.of(f1, f2), values -> function.apply((T1) values[0], (T2) values[1]));
        }
    }
}
