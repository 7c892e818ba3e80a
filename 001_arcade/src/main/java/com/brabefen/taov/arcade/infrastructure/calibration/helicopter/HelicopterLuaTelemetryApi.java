/*
 * Exposes a small telemetry table to Lua scripts through luaj and turns Lua values into short
 * one-line strings. install builds a table with seq, record and mark and publishes it under two
 * global names. record and mark forward a kind, two empty fields, a label and a formatted value to
 * the telemetry access object. describeLuaValue renders nil, booleans, numbers, strings, and
 * tables shaped as vectors or quaternions.
 */
package com.brabefen.taov.arcade.infrastructure.calibration.helicopter;

import com.brabefen.synaxis.shadow.org.luaj.vm2.Globals;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaTable;
import com.brabefen.synaxis.shadow.org.luaj.vm2.LuaValue;
import com.brabefen.synaxis.shadow.org.luaj.vm2.Varargs;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.VarArgFunction;
import com.brabefen.synaxis.shadow.org.luaj.vm2.lib.ZeroArgFunction;

import java.util.Locale;

public final class HelicopterLuaTelemetryApi {

    /**
     * Longest kept text; longer text is cut to 255 characters plus "...".
     */
    private static final int MAX_VALUE_CHARS = 256;

    private HelicopterLuaTelemetryApi() {
    }

    /**
     * Both globals refer to the same table, so a change made through one is seen through the
     * other.
     */
    public static void install(final Globals globals, final TaovLuacuitTelemetryAccess access) {
        final LuaTable table = new LuaTable();
        table.set("seq", new ZeroArgFunction() {
            @Override
            public LuaValue call() {
                // Returns the current frame sequence from the access object.
                return LuaValue.valueOf(access.taov$luaTelemetryFrameSeq());
            }
        });
        table.set("record", new VarArgFunction() {
            @Override
            public Varargs invoke(final Varargs args) {
                // The first argument is the label, read with checkjstring; a missing second
                // argument is NIL and is described as "nil".
                access.taov$recordLuaTelemetry(
                        "record",
                        "",
                        "",
                        args.checkjstring(1),
                        describeLuaValue(args.arg(2))
                );
                return LuaValue.NIL;
            }
        });
        table.set("mark", new VarArgFunction() {
            @Override
            public Varargs invoke(final Varargs args) {
                // A mark sends only the label, with an empty value.
                access.taov$recordLuaTelemetry(
                        "mark",
                        "",
                        "",
                        args.checkjstring(1),
                        ""
                );
                return LuaValue.NIL;
            }
        });
        globals.set("telemetry", table);
        globals.set("taov_telemetry", table);
    }

    /**
     * Numbers are tested before strings, so numeric values always go through compactDouble.
     */
    public static String describeLuaValue(final LuaValue value) {
        if (value == null || value.isnil()) {
            return "nil";
        }
        if (value.isboolean()) {
            return Boolean.toString(value.checkboolean());
        }
        if (value.isnumber()) {
            return compactDouble(value.checkdouble());
        }
        if (value.isstring()) {
            return truncate(value.tojstring());
        }
        if (value.istable()) {
            // Each coordinate comes from its named key or, failing that, its array index; e.g.
            // {1,2,3} gives "vec3(1,2,3)" and {x=1,y=2,z=3,w=4} gives "quat(1,2,3,4)".
            final LuaValue x = firstPresent(value, "x", 1);
            final LuaValue y = firstPresent(value, "y", 2);
            final LuaValue z = firstPresent(value, "z", 3);
            final LuaValue w = firstPresent(value, "w", 4);
            // The four-number test comes first, so a table with w is described as a quaternion,
            // not a vector.
            if (x.isnumber() && y.isnumber() && z.isnumber() && w.isnumber()) {
                return truncate("quat("
                        + compactDouble(x.checkdouble())
                        + "," + compactDouble(y.checkdouble())
                        + "," + compactDouble(z.checkdouble())
                        + "," + compactDouble(w.checkdouble())
                        + ")");
            }
            if (x.isnumber() && y.isnumber() && z.isnumber()) {
                return truncate("vec3("
                        + compactDouble(x.checkdouble())
                        + "," + compactDouble(y.checkdouble())
                        + "," + compactDouble(z.checkdouble())
                        + ")");
            }
            // Other tables are reported only as "table", without their contents.
            return "table";
        }
        // Remaining types are described by their Lua type name.
        return truncate(value.typename());
    }

    /**
     * The named key wins; the index is tried only when the key is nil, and the result may still be
     * nil.
     */
    private static LuaValue firstPresent(final LuaValue table, final String key, final int index) {
        final LuaValue named = table.get(key);
        return named.isnil() ? table.get(index) : named;
    }

    /**
     * Prints nine decimals with Locale.ROOT, so the separator is always '.', then trims trailing
     * zeros and any bare dot; 1.5 gives "1.5", 2.0 gives "2" and 1e-10 gives "0". NaN and
     * infinities use Double.toString.
     */
    private static String compactDouble(final double value) {
        if (!Double.isFinite(value)) {
            return Double.toString(value);
        }
        String text = String.format(Locale.ROOT, "%.9f", value);
        while (text.contains(".") && text.endsWith("0")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.endsWith(".") ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Newlines and carriage returns become spaces so the text stays on one line, and null becomes
     * "". A 300-character input comes back as 255 characters plus "...", 258 in total.
     */
    private static String truncate(final String value) {
        final String safe = value == null ? "" : value.replace('\n', ' ').replace('\r', ' ');
        return safe.length() <= MAX_VALUE_CHARS ? safe : safe.substring(0, MAX_VALUE_CHARS - 1) + "...";
    }
}
