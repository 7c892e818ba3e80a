// Stand-in for CBC's mod class CreateBigCannons: runs CBC's custom explosions.
package rbasamoyai.createbigcannons;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Explosion;

public final class CreateBigCannons {
    public static final String MOD_ID = "createbigcannons";

    private CreateBigCannons() {
    }

    public static void handleCustomExplosion(ServerLevel level, Explosion explosion) {
        explosion.explode();
    }
}
