// Stand-in for NeoForge's ClientPlayerNetworkEvent: the client's connection events, posted by the start.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** The client has joined a world: its level and player are set. */
    public static final class LoggingIn extends ClientPlayerNetworkEvent {
    }

    /** The client is leaving its world or server. */
    public static final class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
