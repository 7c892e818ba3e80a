/*
 * Listens for each dimension's drained impact batch and destroys the loaded, breakable blocks it
 * names, unless a NeoForge listener cancels the removal. It also records per-dimension counters
 * for the batch. register() hooks onImpactEvents into ImpactEvents, and later calls do nothing.
 * LAST_STATS is overwritten for a dimension on every non-empty batch, including batches ignored
 * because destruction is disabled, and lastStats reads the latest entry back.
 */
package com.brabefen.taov.core.foundation.runtime.collision.impact;

import com.brabefen.taov.core.TaovCore;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Removes the world blocks hit by breakable Rapier impacts on the game thread.
 */
public final class ImpactDestructionService {
    /**
     * Keyed by dimension, so each level keeps only the counters of its most recent batch.
     */
    private static final Map<ResourceKey<Level>, TickStats> LAST_STATS = new ConcurrentHashMap<>();
    private static volatile boolean registered;

    private ImpactDestructionService() {}

    /**
     * Registers the destruction listener once.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        ImpactEvents.register(ImpactDestructionService::onImpactEvents);
        registered = true;
    }

    private static void onImpactEvents(ImpactEventContext context) {
        ServerLevel level = context.level();
        List<ImpactEvent> events = context.events();
        if (events.isEmpty()) {
            return;
        }

        // Sums and maximum run over every raw event, duplicates included, and are taken before the
        // enabled check, so the statistics still show traffic while destruction is off.
        double requestedImpulse = events.stream().mapToDouble(ImpactEvent::requestedImpulse).sum();
        double appliedImpulse = events.stream().mapToDouble(ImpactEvent::appliedImpulse).sum();
        double maximumClosingSpeed = events.stream().mapToDouble(ImpactEvent::closingSpeed).max().orElse(0.0);
        if (!ImpactProfileRegistry.enabled()) {
            // Disabled path: unique and destroyed counts are recorded as zero because no block is
            // examined.
            LAST_STATS.put(level.dimension(), new TickStats(context.gameTime(), events.size(), 0, 0,
                    requestedImpulse, appliedImpulse, maximumClosingSpeed));
            return;
        }
        Set<BlockPos> uniquePositions = new HashSet<>();
        int destroyed = 0;

        for (ImpactEvent event : events) {
            BlockPos position = event.worldBlock();
            // A repeated position fails add and is tried only once, so three events on one block
            // give one unique entry. An unloaded position still counts as unique but is never read
            // or destroyed.
            if (!uniquePositions.add(position) || !level.isLoaded(position)) {
                continue;
            }
            BlockState currentState = level.getBlockState(position);
            // The kind is resolved again from the block's current state rather than taken from
            // event.kind(), so the block is judged as it stands now.
            if (!ImpactProfileRegistry.kindFor(currentState).breakable()) {
                continue;
            }
            // Posted only for loaded, breakable, first-seen positions, so listeners never see
            // duplicates or hard blocks.
            ImpactBlockDestroyEvent destroyEvent = NeoForge.EVENT_BUS.post(new ImpactBlockDestroyEvent(context, event));
            if (destroyEvent.isCanceled()) {
                continue;
            }
            // Drops are enabled; the counter rises only when destroyBlock reports that a block was
            // actually removed.
            if (level.destroyBlock(position, true)) {
                destroyed++;
            }
        }

        TickStats stats = new TickStats(context.gameTime(), events.size(), uniquePositions.size(), destroyed,
                requestedImpulse, appliedImpulse, maximumClosingSpeed);
        LAST_STATS.put(level.dimension(), stats);

        // Large batches are logged as a warning so heavy impact ticks show up in the server log.
        if (events.size() >= 1000) {
            TaovCore.LOGGER.warn("Processed {} impact events ({} unique blocks, {} destroyed) in {}",
                    events.size(), uniquePositions.size(), destroyed, level.dimension().location());
        }
    }

    /**
     * Returns destruction counters for the most recently drained dimension tick.
     */
    public static TickStats lastStats(ServerLevel level) {
        // Returns EMPTY for a dimension with no recorded batch.
        return LAST_STATS.getOrDefault(level.dimension(), TickStats.EMPTY);
    }

    /**
     * Counters for one server tick in one dimension.
     */
    public record TickStats(
            long gameTime,
            int rawEvents,
            int uniqueBlocks,
            int destroyedBlocks,
            double requestedImpulse,
            double appliedImpulse,
            double maximumClosingSpeed
    ) {
        /**
         * gameTime -1 marks the absence of any recorded tick.
         */
        private static final TickStats EMPTY = new TickStats(-1L, 0, 0, 0, 0.0, 0.0, 0.0);
    }
}
