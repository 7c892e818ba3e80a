// Stand-in for Minecraft's ClientLevel: the integrated client's view of a server level; block, block entity and time reads go straight to it (no chunk sync).
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ClientLevel extends Level {
    private final Level source;

    /** Mirrors the level the integrated server runs for the same dimension. */
    public ClientLevel(Level source) {
        super(source.dimension(), true);
        this.source = source;
    }

    /** Only the local player is known on this side. */
    @Override
    public List<LocalPlayer> players() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.level() == this ? List.of(player) : List.of();
    }

    @Override
    public long getGameTime() {
        return source.getGameTime();
    }

    @Override
    public RegistryAccess registryAccess() {
        return source.registryAccess();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        return source.getBlockEntity(pos);
    }
}
