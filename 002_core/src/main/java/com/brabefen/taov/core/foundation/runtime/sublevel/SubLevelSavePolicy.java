/*
 * Decides, per thread, whether sub-levels are saved now, based on the configured saving mode and a
 * flush flag set around a server level save.
 */
package com.brabefen.taov.core.foundation.runtime.sublevel;

import com.brabefen.taov.core.config.TaovCoreConfigs;

public final class SubLevelSavePolicy {
    private static final ThreadLocal<Boolean> CURRENT_FLUSH = new ThreadLocal<>();

    private SubLevelSavePolicy() {
    }

    /**
     * Must be paired with exitServerLevelSave on the same thread, or the flag stays set for later
     * calls on that thread.
     */
    public static void enterServerLevelSave(boolean flush) {
        CURRENT_FLUSH.set(flush);
    }

    public static void exitServerLevelSave() {
        CURRENT_FLUSH.remove();
    }

    public static boolean shouldSaveNow() {
        return shouldSaveNow(TaovCoreConfigs.SERVER.subLevelPersistence.savingMode(), CURRENT_FLUSH.get());
    }

    static boolean shouldSaveNow(TaovCoreConfigs.SubLevelSavingMode mode, Boolean flush) {
        if (mode == TaovCoreConfigs.SubLevelSavingMode.VANILLA) {
            return true;
        }
        // Outside an enter/exit pair the flag is null and saving proceeds. For example, a
        // non-VANILLA mode with flush=false returns false.
        return flush == null || flush;
    }
}
