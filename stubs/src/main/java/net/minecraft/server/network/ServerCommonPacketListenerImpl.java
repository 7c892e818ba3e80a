// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server end of a player's connection; packets sent are kept, not transmitted.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

public abstract class ServerCommonPacketListenerImpl {
    /** The most recent packets sent (the last 64), newest last. */
    private final List<Packet<?>> sent = new ArrayList<>();

    public void send(Packet<?> packet) {
        sent.add(packet);
        if (sent.size() > 64) {
            sent.removeFirst();
        }
    }
}
