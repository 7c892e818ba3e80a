// Stand-in for brigadier's DoubleArgumentType: parses a double no lower than a minimum.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;

    private DoubleArgumentType(double minimum) {
        this.minimum = minimum;
    }

    /**
     * Brigadier's doubleArg(min) also caps values at Double.MAX_VALUE; this stub checks only the
     * minimum.
     */
    public static DoubleArgumentType doubleArg(double min) {
        return new DoubleArgumentType(min);
    }

    public static double getDouble(CommandContext<?> context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double value = reader.readDouble();
        if (value < minimum) {
            reader.setCursor(start);
            throw reader.error("Double must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}
