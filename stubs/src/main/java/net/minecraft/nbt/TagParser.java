// Stand-in for Minecraft's TagParser: reads SNBT text ({key:1.0d,list:[1,2],name:"x"}) into tags; also writes SNBT.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class TagParser {
    private static final Pattern PLAIN = Pattern.compile("[A-Za-z0-9._+-]+");
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);

    private final String text;
    private int cursor;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        parser.skipSpace();
        if (parser.peek() != '{') {
            throw parser.error("Expected '{'");
        }
        Tag tag = parser.readValue();
        parser.skipSpace();
        if (parser.cursor < text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return (CompoundTag) tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipSpace();
        char c = peek();
        if (c == '{') {
            cursor++;
            CompoundTag compound = new CompoundTag();
            if (!accept('}')) {
                do {
                    String key = readString();
                    expect(':');
                    compound.put(key, readValue());
                } while (accept(','));
                expect('}');
            }
            return compound;
        }
        if (c == '[') {
            cursor++;
            if (cursor + 1 < text.length() && text.charAt(cursor + 1) == ';' && "BIL".indexOf(text.charAt(cursor)) >= 0) {
                return readArray(text.charAt(cursor));
            }
            ListTag list = new ListTag();
            if (!accept(']')) {
                do {
                    Tag element = readValue();
                    if (!list.isEmpty() && list.getElementType() != element.getId()) {
                        throw error("Mixed list element types");
                    }
                    list.add(element);
                } while (accept(','));
                expect(']');
            }
            return list;
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(readString());
        }
        return plain(readString());
    }

    /** Only int arrays have a tag class; byte and long arrays are rejected. */
    private Tag readArray(char kind) throws CommandSyntaxException {
        // Minecraft's TagParser reads [B;...] and [L;...] into byte and long arrays; here both end
        // in this error.
        if (kind != 'I') {
            throw error("Only int arrays are supported");
        }
        cursor += 2;
        List<Integer> ints = new ArrayList<>();
        if (!accept(']')) {
            do {
                if (!(readValue() instanceof NumericTag n) || n.getId() != Tag.TAG_INT) {
                    throw error("Expected int in int array");
                }
                ints.add(n.getAsInt());
            } while (accept(','));
            expect(']');
        }
        return new IntArrayTag(ints.stream().mapToInt(Integer::intValue).toArray());
    }

    private static Tag plain(String word) {
        try {
            if (INT.matcher(word).matches()) {
                return NumericTag.valueOf(Integer.parseInt(word));
            }
            if (word.length() > 1 && !word.endsWith(".")) {
                String body = word.substring(0, word.length() - 1);
                char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
                boolean integral = INT.matcher(body).matches();
                switch (suffix) {
                    case 'b' -> { if (integral) return NumericTag.valueOf(Byte.parseByte(body)); }
                    case 's' -> { if (integral) return NumericTag.valueOf(Short.parseShort(body)); }
                    case 'l' -> { if (integral) return NumericTag.valueOf(Long.parseLong(body)); }
                    case 'f' -> { if (DECIMAL.matcher(body).matches()) return NumericTag.valueOf(Float.parseFloat(body)); }
                    case 'd' -> { if (DECIMAL.matcher(body).matches()) return NumericTag.valueOf(Double.parseDouble(body)); }
                    default -> { }
                }
            }
            // Unsuffixed, the dot is optional in this pattern, so words such as 007 or 1e5 become
            // doubles here, while Minecraft's parser needs a dot for an unsuffixed double and
            // keeps them as strings.
            if (DECIMAL.matcher(word).matches()) {
                return NumericTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException ignored) {
            // Out of range: kept as text, as Minecraft does.
        }
        if (word.equalsIgnoreCase("true") || word.equalsIgnoreCase("false")) {
            return NumericTag.valueOf((byte) (word.equalsIgnoreCase("true") ? 1 : 0));
        }
        return StringTag.valueOf(word);
    }

    private String readString() throws CommandSyntaxException {
        skipSpace();
        char quote = peek();
        if (quote != '"' && quote != '\'') {
            int start = cursor;
            while (cursor < text.length() && PLAIN.matcher(String.valueOf(text.charAt(cursor))).matches()) {
                cursor++;
            }
            if (start == cursor) {
                throw error("Expected value");
            }
            return text.substring(start, cursor);
        }
        cursor++;
        StringBuilder out = new StringBuilder();
        while (cursor < text.length()) {
            char c = text.charAt(cursor++);
            // Any character after a backslash is taken as is, where Minecraft's reader allows only
            // the quote character or a backslash there and throws on anything else.
            if (c == '\\' && cursor < text.length()) {
                out.append(text.charAt(cursor++));
            } else if (c == quote) {
                return out.toString();
            } else {
                out.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    private void skipSpace() {
        while (cursor < text.length() && Character.isWhitespace(text.charAt(cursor))) {
            cursor++;
        }
    }

    private char peek() {
        return cursor < text.length() ? text.charAt(cursor) : '\0';
    }

    private boolean accept(char c) {
        skipSpace();
        if (peek() == c) {
            cursor++;
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!accept(c)) {
            throw error("Expected '" + c + "'");
        }
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, text, cursor);
    }

    // ---- writing (used by the tags' toString)

    static String snbtKey(String key) {
        return PLAIN.matcher(key).matches() ? key : quote(key);
    }

    static String snbt(Object value) {
        return switch (value) {
            case Byte b -> b + "b";
            case Short s -> s + "s";
            case Integer i -> i.toString();
            case Long l -> l + "L";
            case Float f -> f + "f";
            case Double d -> d + "d";
            case String s -> quote(s);
            case byte[] bytes -> array("B", bytes.length, i -> bytes[i] + "b");
            case int[] ints -> array("I", ints.length, i -> String.valueOf(ints[i]));
            case long[] longs -> array("L", longs.length, i -> longs[i] + "L");
            default -> value.toString();
        };
    }

    private static String array(String kind, int length, java.util.function.IntFunction<String> element) {
        StringBuilder out = new StringBuilder("[").append(kind).append(';');
        for (int i = 0; i < length; i++) {
            out.append(i > 0 ? "," : "").append(element.apply(i));
        }
        return out.append(']').toString();
    }

    /**
     * Always double quotes, where Minecraft picks single quotes for text that contains a double
     * quote but no single quote.
     */
    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
