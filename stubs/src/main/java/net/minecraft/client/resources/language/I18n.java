// Stand-in for Minecraft's I18n: the client's current translations, a plain key-to-text map.
package net.minecraft.client.resources.language;

import java.util.Map;

public final class I18n {
    private static Map<String, String> translations = Map.of();

    private I18n() {
    }

    /** Sets the selected language's entries (e.g. the start reading assets/<namespace>/lang/en_us.json). */
    public static void setTranslations(Map<String, String> entries) {
        translations = Map.copyOf(entries);
    }

    public static boolean exists(String key) {
        return translations.containsKey(key);
    }
}
