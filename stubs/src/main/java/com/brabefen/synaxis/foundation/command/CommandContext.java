// Stand-in for Synaxis' CommandContext: who sent a block-entity command.
package com.brabefen.synaxis.foundation.command;

import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public record CommandContext(@Nullable Player player) {
}
