/*
 * Declares the contract a cannon controller block entity offers to the linker item.
 */
package com.brabefen.taov.weapons.content.playercannon;

import net.minecraft.core.BlockPos;

import org.jetbrains.annotations.NotNull;

public interface CannonMountLinkTarget {
    boolean toggleLinkedMount(@NotNull BlockPos mountPos);
}
