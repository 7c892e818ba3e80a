/*
 * Defines one Sable force-load ticket type and helpers that add it to or remove it from a server
 * sub-level. Both helpers key the ticket by the sub-level's unique id string, so a retain and a
 * later release for the same sub-level address the same ticket. register() has an empty body;
 * calling it only triggers class initialization, which creates the ticket type.
 */
package com.brabefen.taov.core.foundation.runtime.sable;

import com.mojang.serialization.Codec;
import com.brabefen.taov.core.TaovCore;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Objects;

public final class TaovCoreSableForceLoadTickets {
    /**
     * Created during static initialization; Codec.STRING matches the String keys built by
     * ticketKey.
     */
    public static final SubLevelLoadingTicketType<String> OUTLINE_REVEAL =
        SubLevelLoadingTicketType.create(TaovCore.id("outline_reveal"), Codec.STRING);

    private TaovCoreSableForceLoadTickets() {
    }

    public static void register() {
        // Calling this initializes the class, which runs the static registration.
    }

    /**
     * Returns the container's own result for adding the ticket; both arguments must be non-null or
     * NullPointerException is thrown before the container is touched.
     */
    public static boolean retainOutlineReveal(ServerSubLevelContainer container, ServerSubLevel subLevel) {
        Objects.requireNonNull(container, "container");
        Objects.requireNonNull(subLevel, "subLevel");
        return container.addForceLoadTicket(subLevel, OUTLINE_REVEAL, ticketKey(subLevel));
    }

    public static boolean releaseOutlineReveal(ServerSubLevelContainer container, ServerSubLevel subLevel) {
        Objects.requireNonNull(container, "container");
        Objects.requireNonNull(subLevel, "subLevel");
        return container.removeForceLoadTicket(subLevel, OUTLINE_REVEAL, ticketKey(subLevel));
    }

    /**
     * Uses the sub-level's unique id, so the key stays the same across retain and release calls.
     */
    private static String ticketKey(ServerSubLevel subLevel) {
        return subLevel.getUniqueId().toString();
    }
}
