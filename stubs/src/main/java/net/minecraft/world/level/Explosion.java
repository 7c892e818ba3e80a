// Stand-in for Minecraft's Explosion: rays from the centre pick the blocks it breaks; no entity damage, particles or sound.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jetbrains.annotations.Nullable;

public class Explosion {
    protected final Level level;
    private final @Nullable Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;
    private final List<BlockPos> toBlow = new ArrayList<>();

    public Explosion(Level level, @Nullable Entity source, double x, double y, double z, float radius, boolean fire,
            BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    /**
     * Casts rays from the centre through a 16x16x16 grid's surface; each ray loses strength with
     * distance and with the resistance of the blocks it crosses, and marks the blocks it can break.
     * Then posts ExplosionEvent.Detonate, whose listeners may edit the list.
     */
    public void explode() {
        Set<BlockPos> hit = new LinkedHashSet<>();
        if (interactsWithBlocks()) {
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 16; j++) {
                    for (int k = 0; k < 16; k++) {
                        if (i == 0 || i == 15 || j == 0 || j == 15 || k == 0 || k == 15) {
                            castRay(i / 15.0D * 2.0D - 1.0D, j / 15.0D * 2.0D - 1.0D, k / 15.0D * 2.0D - 1.0D, hit);
                        }
                    }
                }
            }
        }
        toBlow.addAll(hit);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, toBlow));
    }

    private void castRay(double dx, double dy, double dz, Set<BlockPos> hit) {
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        dx /= length;
        dy /= length;
        dz /= length;
        float strength = radius * (0.7F + level.random.nextFloat() * 0.6F);
        double px = x;
        double py = y;
        double pz = z;
        for (; strength > 0.0F; strength -= 0.22500001F) {
            BlockPos pos = BlockPos.containing(px, py, pz);
            if (level.isOutsideBuildHeight(pos)) {
                break;
            }
            BlockState state = level.getBlockState(pos);
            if (!state.isAir()) {
                strength -= (state.getExplosionResistance() + 0.3F) * 0.3F;
                if (strength > 0.0F) {
                    hit.add(pos);
                }
            }
            px += dx * 0.3D;
            py += dy * 0.3D;
            pz += dz * 0.3D;
        }
    }

    /** The blocks the blast takes, as the Detonate listeners left them. */
    public List<BlockPos> getToBlow() {
        return toBlow;
    }

    public boolean interactsWithBlocks() {
        return blockInteraction != BlockInteraction.KEEP;
    }

    public Vec3 center() {
        return new Vec3(x, y, z);
    }

    public float radius() {
        return radius;
    }

    public boolean fire() {
        return fire;
    }

    public enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
