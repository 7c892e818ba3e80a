// Stand-in for Minecraft's I18n: the client's current translations, a plain key-to-text map.
package net.minecraft.client.resources.language;

import java.util.Map;

public final class I18n {
    private static Map<String, String> translations = Map.of();

    private I18n() {
    }

    public static boolean exists(String key) {
        return translations.containsKey(key);
    }
}
