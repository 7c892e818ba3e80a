// Stand-in for Minecraft's Packet: a message for a packet listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
