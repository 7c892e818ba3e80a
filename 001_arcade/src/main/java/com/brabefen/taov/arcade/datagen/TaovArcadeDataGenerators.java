/*
 * Adds client locale data providers for the taov_arcade namespace, one for English (en_us) and one
 * for Simplified Chinese (zh_cn), each time data generation gathers providers.
 */
package com.brabefen.taov.arcade.datagen;

import com.brabefen.taov.core.foundation.lang.TaovLangData;

import net.neoforged.neoforge.data.event.GatherDataEvent;

import org.jetbrains.annotations.NotNull;

public final class TaovArcadeDataGenerators {
    
    private TaovArcadeDataGenerators() {
    }
    
    public static void gatherData(@NotNull GatherDataEvent event) {
        TaovLangData.addClientLocaleProvider(event, "taov_arcade", "en_us");
        TaovLangData.addClientLocaleProvider(event, "taov_arcade", "zh_cn");
    }
    
}
