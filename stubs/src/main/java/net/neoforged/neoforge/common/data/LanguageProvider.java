// Stand-in for NeoForge's LanguageProvider: collects translation keys and values in its "data" map.
package net.neoforged.neoforge.common.data;

import java.util.Map;
import java.util.TreeMap;

public abstract class LanguageProvider {
    /** Read by name through reflection by the project's lang merger. */
    private final Map<String, String> data = new TreeMap<>();

    public void add(String key, String value) {
        if (data.put(key, value) != null) {
            throw new IllegalStateException("Duplicate translation key " + key);
        }
    }
}
