// Stand-in for NeoForge's ClientTickEvent: posted by the start around each client tick.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    /** After the client has ticked. */
    public static final class Post extends ClientTickEvent {
    }
}
