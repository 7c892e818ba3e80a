// Stand-in for Minecraft's ServerCommonPacketListenerImpl: the server end of a player's connection; packets sent are not transmitted.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;

public abstract class ServerCommonPacketListenerImpl {
    /** The integrated client reads the server's state directly, so nothing receives the packet. */
    public void send(Packet<?> packet) {
    }
}
