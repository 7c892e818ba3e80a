// Stand-in for DataFixerUpper's DynamicOps: how a codec builds and reads one data format (JSON, NBT).
package com.mojang.serialization;

import java.util.Map;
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
}
