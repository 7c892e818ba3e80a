/*
 * Writes three targeting profile files into a data folder under the game directory and reloads. It
 * checks that the well-formed profile loads with its priority and nested selector. A selector with
 * an empty "any" list and one with an unknown key must each be left out, without stopping the
 * reload.
 */
package com.brabefen.taov.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brabefen.taov.core.firecontrol.TargetSelector;
import com.brabefen.taov.core.firecontrol.TargetingProfile;
import com.brabefen.taov.core.firecontrol.TargetingProfiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class TargetingProfileReloadTest {
    @Test
    void reloadLoadsDataProfilesAndSkipsMalformedOnes() throws IOException {
        // The folder's namespace is test, so each profile is looked up as test plus its file name
        // without .json.
        Path folder = CoreGame.GAME_DIRECTORY.resolve("data/test/taov_core/targeting_profiles");
        Files.createDirectories(folder);
        Files.writeString(folder.resolve("hostiles_nearby.json"), """
                {"priority": 2.5, "selector": {"all": [
                    {"relation": "hostile"},
                    {"not": {"distance": {"max": 64}}}
                ]}}""");
        Files.writeString(folder.resolve("empty_terms.json"), "{\"selector\": {\"any\": []}}");
        Files.writeString(folder.resolve("unknown_key.json"), "{\"selector\": {\"colour\": \"red\"}}");

        CoreGame.HOST.reload();

        TargetingProfile profile = TargetingProfiles.get(ResourceLocation.fromNamespaceAndPath("test", "hostiles_nearby")).orElseThrow();
        assertEquals(2.5, profile.priority());
        TargetSelector.All all = assertInstanceOf(TargetSelector.All.class, profile.selector());
        assertEquals(2, all.terms().size());
        // The second term of the "all" selector is the negated distance bound, so the terms are
        // kept in file order.
        assertInstanceOf(TargetSelector.Not.class, all.terms().get(1));
        assertTrue(TargetingProfiles.get(ResourceLocation.fromNamespaceAndPath("test", "empty_terms")).isEmpty());
        assertTrue(TargetingProfiles.get(ResourceLocation.fromNamespaceAndPath("test", "unknown_key")).isEmpty());
    }
}
