// Stand-in for Minecraft's PalettedContainer: a 16x16x16 section of values stored as palette indices.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.IdMapper;

public class PalettedContainer<T> {
    private final List<T> palette = new ArrayList<>();
    /** Palette index per cell, in y, z, x order (index = (y * 16 + z) * 16 + x). */
    private final int[] data;

    /**
     * The registry is ignored, and the palette is a plain list that only grows; Minecraft's
     * container switches palette kinds as values are added and can use the registry's ids
     * directly.
     */
    public PalettedContainer(IdMapper<T> registry, T value, Strategy strategy) {
        this.data = new int[strategy.size()];
        palette.add(value);
    }

    public T get(int x, int y, int z) {
        return palette.get(data[index(x, y, z)]);
    }

    public void set(int x, int y, int z, T value) {
        int id = palette.indexOf(value);
        if (id < 0) {
            palette.add(value);
            id = palette.size() - 1;
        }
        data[index(x, y, z)] = id;
    }

    private static int index(int x, int y, int z) {
        return ((y & 15) << 8) | ((z & 15) << 4) | (x & 15);
    }

    /**
     * {palette:[values], data:[longs]}: indices packed into longs at max(4, bits needed) bits each,
     * never spanning two longs; data is left out when the palette holds one value.
     */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMapper<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public <D> DataResult<D> encodeStart(DynamicOps<D> ops, PalettedContainer<T> container) {
                // The palette is written as it stands, including values no cell holds any more;
                // Minecraft's codec first repacks it to the values in use.
                DataResult<D> palette = codec.listOf().encodeStart(ops, container.palette);
                if (palette.result().isEmpty()) {
                    return palette;
                }
                Map<String, D> fields = new LinkedHashMap<>();
                fields.put("palette", palette.result().get());
                if (container.palette.size() > 1) {
                    int bits = bits(container.palette.size());
                    int perLong = 64 / bits;
                    long[] packed = new long[(container.data.length + perLong - 1) / perLong];
                    for (int i = 0; i < container.data.length; i++) {
                        packed[i / perLong] |= (long) container.data[i] << (i % perLong * bits);
                    }
                    fields.put("data", ops.createList(Arrays.stream(packed).mapToObj(ops::createNumeric)));
                }
                return DataResult.success(ops.createMap(fields));
            }

            @Override
            public <D> DataResult<PalettedContainer<T>> parse(DynamicOps<D> ops, D input) {
                return ops.getMap(input).flatMap(fields -> {
                    D paletteValue = fields.get("palette");
                    if (paletteValue == null) {
                        return DataResult.error(() -> "Missing palette");
                    }
                    return codec.listOf().parse(ops, paletteValue).flatMap(values -> {
                        if (values.isEmpty()) {
                            return DataResult.error(() -> "Empty palette");
                        }
                        PalettedContainer<T> container = new PalettedContainer<>(registry, values.getFirst(), strategy);
                        container.palette.clear();
                        container.palette.addAll(values);
                        if (values.size() == 1) {
                            return DataResult.success(container);
                        }
                        D dataValue = fields.get("data");
                        List<Long> packed = dataValue == null ? List.of() : ops.getStream(dataValue).result().orElseGet(java.util.stream.Stream::empty)
                                .map(element -> ops.getNumberValue(element).result().map(Number::longValue).orElse(0L)).toList();
                        int bits = bits(values.size());
                        int perLong = 64 / bits;
                        // Data longer than needed passes here; Minecraft's bit storage rejects any
                        // length but the expected one.
                        if (packed.size() * perLong < container.data.length) {
                            return DataResult.error(() -> "Palette data too short: " + packed.size());
                        }
                        long mask = (1L << bits) - 1;
                        for (int i = 0; i < container.data.length; i++) {
                            int id = (int) (packed.get(i / perLong) >>> (i % perLong * bits) & mask);
                            if (id >= values.size()) {
                                return DataResult.error(() -> "Palette index out of range: " + id);
                            }
                            container.data[i] = id;
                        }
                        return DataResult.success(container);
                    });
                });
            }
        };
    }

    private static int bits(int paletteSize) {
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }

    public enum Strategy {
        SECTION_STATES(4096),
        SECTION_BIOMES(64);

        private final int size;

        Strategy(int size) {
            this.size = size;
        }

        public int size() {
            return size;
        }
    }
}
