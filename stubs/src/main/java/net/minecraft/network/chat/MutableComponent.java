// Stand-in for Minecraft's MutableComponent: a literal or translation key with args, a style, plus appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.Nullable;

public final class MutableComponent implements Component {
    private final @Nullable String text;
    private final @Nullable String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    /** Style: the formats applied and an RGB colour (null = none); kept, never drawn. */
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);
    private @Nullable Integer color;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    /** A colour format replaces the colour; other formats add to the style. */
    public MutableComponent withStyle(ChatFormatting... formatting) {
        for (ChatFormatting format : formatting) {
            if (format.isColor()) {
                color = format.getColor();
            } else if (format == ChatFormatting.RESET) {
                formats.clear();
                color = null;
            } else {
                formats.add(format);
            }
        }
        return this;
    }

    public MutableComponent withColor(int rgb) {
        color = rgb;
        return this;
    }

    public @Nullable Integer getColor() {
        return color;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.formats.addAll(formats);
        copy.color = color;
        return copy;
    }

    /** No language is loaded, so a translatable shows its key followed by its args. */
    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        if (text != null) {
            out.append(text);
        } else {
            out.append(key);
            if (args.length > 0) {
                out.append(Arrays.stream(args)
                        .map(arg -> arg instanceof Component component ? component.getString() : String.valueOf(arg))
                        .collect(Collectors.joining(", ", "[", "]")));
            }
        }
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Arrays.equals(args, other.args) && siblings.equals(other.siblings)
                && formats.equals(other.formats) && Objects.equals(color, other.color);
    }

    @Override
    public int hashCode() {
        // Colour and formats are left out of this hash, while Minecraft's hash covers the style;
        // components equal here still hash alike.
        return Objects.hash(text, key, Arrays.hashCode(args), siblings);
    }

    @Override
    public String toString() {
        // This stub gives the plain text, while Minecraft's toString gives a debug form that shows
        // the contents, style and siblings.
        return getString();
    }
}
