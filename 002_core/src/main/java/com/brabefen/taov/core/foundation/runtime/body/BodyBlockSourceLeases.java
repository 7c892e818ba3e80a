/*
 * Kind ids and small lease records for block sources published into body networks. Each record
 * stores an immutable copy of its position and rejects a null one, so a shared mutable BlockPos
 * cannot alter a lease after it is built.
 */
package com.brabefen.taov.core.foundation.runtime.body;

import com.brabefen.taov.core.TaovCore;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public final class BodyBlockSourceLeases {

    public static final ResourceLocation COMPACT_FLAP_KIND = TaovCore.id("compact_flap");
    public static final ResourceLocation JET_KIND = TaovCore.id("jet");
    public static final ResourceLocation DYNAMIC_MOTOR_KIND = TaovCore.id("dynamic_motor");
    public static final ResourceLocation CREATIVE_MOTOR_KIND = TaovCore.id("create_creative_motor");

    private BodyBlockSourceLeases() {
    }

    public record CompactFlap(BlockPos pos) {
        public CompactFlap {
            pos = immutable(pos);
        }
    }

    public record Jet(BlockPos pos) {
        public Jet {
            pos = immutable(pos);
        }
    }

    public record DynamicMotor(BlockPos pos, UUID controlledBodyId) {
        public DynamicMotor {
            pos = immutable(pos);
            // The dynamic motor lease also requires the id of the body it controls, and a null id
            // fails at construction.
            Objects.requireNonNull(controlledBodyId, "controlledBodyId");
        }
    }

    public record CreativeMotor(BlockPos pos) {
        public CreativeMotor {
            pos = immutable(pos);
        }
    }

    private static BlockPos immutable(BlockPos pos) {
        return Objects.requireNonNull(pos, "pos").immutable();
    }
}
