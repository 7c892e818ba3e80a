package com.brabefen.taov.weapons;

import com.brabefen.synaxis.foundation.cimulink.game.body.PlantEndpointProvider;
import com.brabefen.synaxis.foundation.cimulink.game.body.GameThreadPlantPort;
import com.brabefen.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes;
import com.brabefen.taov.core.HostTesting;
import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.core.foundation.runtime.munition.MunitionFireFact;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.infrastructure.network.ServerboundCreativeMunitionConfigPayload;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.loading.HostLauncher;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/** One game per test run: core and both weapons mod classes loaded by the host stand-in, as the start loads them. */
final class WeaponsGame {
    static final Path GAME_DIRECTORY = HostTesting.newGameDirectory("taov-weapons-game");
    static final HostLauncher HOST = HostLauncher.start(GAME_DIRECTORY, TaovCore.class, TaovWeapons.class, TaovWeaponsClient.class);
    static final ServerPlayer PLAYER = HOST.player();
    static final ServerLevel LEVEL = PLAYER.serverLevel();
    /** Every fire fact posted on the game bus, in order. */
    static final List<MunitionFireFact> FIRED = new CopyOnWriteArrayList<>();

    static {
        NeoForge.EVENT_BUS.addListener(MunitionFireFact.class, FIRED::add);
    }

    private WeaponsGame() {
    }

    /** Puts a fresh stack of the weapons item in the player's main hand. */
    static ItemStack give(String item) {
        PLAYER.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(BuiltInRegistries.ITEM.get(TaovWeapons.id(item))));
        return PLAYER.getMainHandItem();
    }

    /** A creative munition configured as its editor screen does: the spec goes to the server for the held stack. */
    static ItemStack creativeMunition(CreativeMunitionSpec spec) {
        give("creative_munition");
        PacketDistributor.sendToServer(new ServerboundCreativeMunitionConfigPayload(InteractionHand.MAIN_HAND, spec));
        return PLAYER.getMainHandItem().copy();
    }

    /** Puts the stack into the block's inventory through its item-handler capability, as automation does. */
    static ItemStack load(BlockEntity blockEntity, ItemStack stack) {
        return Capabilities.ItemHandler.BLOCK.getCapability(blockEntity, Direction.UP).insertItem(0, stack, false);
    }

    @SuppressWarnings("unchecked")
    static <T extends BlockEntity> T place(String block, BlockPos pos, Direction facing) {
        if (!PLAYER.placeBlock(BuiltInRegistries.BLOCK.get(TaovWeapons.id(block)), pos, facing)) {
            throw new AssertionError("could not place " + block + " at " + pos);
        }
        return (T) LEVEL.getBlockEntity(pos);
    }

    /** The plant port the block entity registered with the level's circuit runtime, as circuits drive it on the game thread. */
    static GameThreadPlantPort plantPort(PlantEndpointProvider device) {
        return (GameThreadPlantPort) CimulinkWorldRuntimes.forLevel(LEVEL).plantPort(device.plantEndpointId()).orElseThrow();
    }

    /** Runs ticks and returns what was printed meanwhile (chat and action-bar lines). */
    static String tick(int count) {
        return HostTesting.printed(() -> HOST.tick(count));
    }

    /** Right-clicks the block with what the player holds and returns what was printed. */
    static String use(BlockPos pos) {
        return HostTesting.printed(() -> PLAYER.useItemOn(pos));
    }
}
