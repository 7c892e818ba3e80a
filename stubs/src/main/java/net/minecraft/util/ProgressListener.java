// Stand-in for Minecraft's ProgressListener: the save-progress callback type; nothing reports through it here.
package net.minecraft.util;

public interface ProgressListener {
}
