// Stand-in for DataFixerUpper's DynamicOps: how a codec builds and reads one data format (JSON, NBT).
package com.mojang.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * The small set a format implements here: numbers (the Number's class picks the exact type),
 * strings, booleans, lists and string-keyed maps kept in insertion order.
 */
public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number value);

    T createString(String value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Boolean> getBooleanValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Map<String, T>> getMap(T input);

    /** Rebuilds the value in another format: maps, lists, numbers (booleans as 1/0), then strings; anything else is empty. */
    default <U> U convertTo(DynamicOps<U> outOps, T input) {
        Optional<Map<String, T>> map = getMap(input).result();
        if (map.isPresent()) {
            Map<String, U> entries = new LinkedHashMap<>();
            map.get().forEach((key, value) -> entries.put(key, convertTo(outOps, value)));
            return outOps.createMap(entries);
        }
        Optional<Stream<T>> list = getStream(input).result();
        if (list.isPresent()) {
            return outOps.createList(list.get().map(value -> convertTo(outOps, value)).toList().stream());
        }
        Optional<Number> number = getNumberValue(input).result();
        if (number.isPresent()) {
            return outOps.createNumeric(number.get());
        }
        return getStringValue(input).result().map(outOps::createString).orElseGet(outOps::empty);
    }
}
