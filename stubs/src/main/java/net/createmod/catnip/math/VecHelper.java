// Stand-in for Catnip's VecHelper: vector helpers.
package net.createmod.catnip.math;

import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

public final class VecHelper {
    private VecHelper() {
    }

    public static Vec3 getCenterOf(Vec3i pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }
}
