/*
 * Loads the reaction table from data pack JSON files under taov_weapons/payload_reactions each
 * time resources reload. register() hooks an event handler that adds the single INSTANCE to the
 * reload list. apply() then receives every file keyed by its id, parses each into an entry, and
 * installs the finished map in PayloadReactions with one replace call.
 */
package com.brabefen.taov.weapons.content.reaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.brabefen.taov.weapons.TaovWeapons;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;

import org.jetbrains.annotations.NotNull;

public final class PayloadReactionReloadListener extends SimpleJsonResourceReloadListener {

    /**
     * Lenient parsing lets slightly malformed JSON through Gson; the codecs then check the fields.
     */
    private static final Gson GSON = new GsonBuilder().setLenient().create();
    public static final PayloadReactionReloadListener INSTANCE = new PayloadReactionReloadListener();

    private static boolean registered;

    private PayloadReactionReloadListener() {
        super(GSON, "taov_weapons/payload_reactions");
    }

    /**
     * The flag and synchronization make repeated calls add the event handler only once. Otherwise
     * each added handler would put INSTANCE on the reload list again.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(PayloadReactionReloadListener::addReloadListener);
    }

    private static void addReloadListener(AddReloadListenerEvent event) {
        event.addListener(INSTANCE);
    }

    @Override
    protected void apply(
        @NotNull Map<ResourceLocation, JsonElement> jsonMap,
        @NotNull ResourceManager manager,
        @NotNull ProfilerFiller profiler
    ) {
        Map<PayloadReactionKey, PayloadReaction> loaded = new LinkedHashMap<>();
        // Sorted by file id so that later files override earlier ones in a stable order
        jsonMap.entrySet().stream()
            .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
            .forEach(entry -> {
                // A bad file is logged and skipped inside the loop, so the other files still load
                // and the table is still replaced.
                try {
                    PayloadReactionEntry parsed = PayloadReactionEntry.parse(entry.getValue());
                    PayloadReaction previous = loaded.put(parsed.key(), parsed.reaction());
                    if (previous != null) {
                        TaovWeapons.LOGGER.warn(
                            "Duplicate payload reaction for {} + {}; {} overrides earlier entry",
                            parsed.launcher(), parsed.payload(), entry.getKey()
                        );
                    }
                } catch (RuntimeException exception) {
                    TaovWeapons.LOGGER.error("Failed to load payload reaction {}", entry.getKey(), exception);
                }
            });
        // The whole table is swapped only after all files are processed, so lookups never see a
        // half-filled map. An empty data set yields an empty table, and every lookup then falls
        // back.
        PayloadReactions.replace(loaded);
        // The count covers distinct keys, so duplicates that were overridden are not counted.
        TaovWeapons.LOGGER.info("Loaded {} payload reactions", loaded.size());
    }
}
