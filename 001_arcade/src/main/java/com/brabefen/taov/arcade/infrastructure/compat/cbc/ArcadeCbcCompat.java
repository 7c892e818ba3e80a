/*
 * Installs the Create Big Cannons actor explosion backend and logs it, but only when that mod is
 * loaded; otherwise the exploder registry is left as it was.
 */
package com.brabefen.taov.arcade.infrastructure.compat.cbc;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeActorExploders;

import net.neoforged.fml.ModList;

public final class ArcadeCbcCompat {
    private static final String CBC_MOD_ID = "createbigcannons";

    private ArcadeCbcCompat() {
    }

    public static void register() {
        if (!ModList.get().isLoaded(CBC_MOD_ID)) {
            return;
        }

        ArcadeActorExploders.set(new CbcActorExploder());
        TaovArcade.LOGGER.info("Registered Create Big Cannons actor exploder compatibility.");
    }
}
