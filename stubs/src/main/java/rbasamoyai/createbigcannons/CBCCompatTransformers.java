// Stand-in for CBC's CBCCompatTransformers: maps positions and directions from a moving structure's frame into the world; with no such compat loaded they are already world values.
package rbasamoyai.createbigcannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class CBCCompatTransformers {
    private CBCCompatTransformers() {
    }

    public static Vec3 transformVec3(Level level, Vec3 position, Vec3 root) {
        return position;
    }

    public static Vec3 transformLocationNormal(Level level, BlockPos root, Vec3 normal) {
        return normal;
    }

    public static BlockPos transformBlockPos(Level level, BlockPos pos, BlockPos root) {
        return pos;
    }
}
