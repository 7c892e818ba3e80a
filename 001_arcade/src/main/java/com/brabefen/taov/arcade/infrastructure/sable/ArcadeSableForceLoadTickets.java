/*
 * Defines the arcade's force-load ticket type for Sable sub-levels, and adds or removes one ticket
 * per sub-level keyed by that sub-level's unique id. retainActorBody and releaseActorBody build
 * the same key for the same sub-level, so a release undoes the matching retain.
 */
package com.brabefen.taov.arcade.infrastructure.sable;

import com.mojang.serialization.Codec;
import com.brabefen.taov.arcade.TaovArcade;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.ticket.SubLevelLoadingTicketType;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.util.Objects;

public final class ArcadeSableForceLoadTickets {

    /**
     * Codec.STRING matches the String keys built by ticketKey.
     */
    public static final SubLevelLoadingTicketType<String> ACTOR_BODY =
            SubLevelLoadingTicketType.create(TaovArcade.id("actor_body"), Codec.STRING);

    private ArcadeSableForceLoadTickets() {
    }

    public static void register() {
        // Calling this initializes the class, which creates ACTOR_BODY.
    }

    public static boolean retainActorBody(ServerSubLevelContainer container, ServerSubLevel subLevel) {
        Objects.requireNonNull(container, "container");
        Objects.requireNonNull(subLevel, "subLevel");
        // Returns whatever the container reports for the add, unchanged.
        return container.addForceLoadTicket(subLevel, ACTOR_BODY, ticketKey(subLevel));
    }

    public static boolean releaseActorBody(ServerSubLevelContainer container, ServerSubLevel subLevel) {
        Objects.requireNonNull(container, "container");
        Objects.requireNonNull(subLevel, "subLevel");
        return container.removeForceLoadTicket(subLevel, ACTOR_BODY, ticketKey(subLevel));
    }

    private static String ticketKey(ServerSubLevel subLevel) {
        // The sub-level's UUID string gives each sub-level its own ticket.
        return subLevel.getUniqueId().toString();
    }
}
