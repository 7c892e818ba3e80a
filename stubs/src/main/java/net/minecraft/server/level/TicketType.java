// Stand-in for Minecraft's TicketType: a named kind of chunk-loading ticket, with how its keys compare.
package net.minecraft.server.level;

import java.util.Comparator;

public final class TicketType<T> {
    private final String name;
    private final Comparator<T> comparator;

    private TicketType(String name, Comparator<T> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    public static <T> TicketType<T> create(String name, Comparator<T> comparator) {
        return new TicketType<>(name, comparator);
    }

    @Override
    public String toString() {
        return name;
    }
}
