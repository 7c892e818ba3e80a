// Stand-in for the Sable schematic API's event registry: the save events, one per id, in registration order.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class SableBlueprintEventRegistry {
    private static final Map<ResourceLocation, SableBlueprintEvent> EVENTS = new LinkedHashMap<>();

    private SableBlueprintEventRegistry() {
    }

    public static synchronized void register(SableBlueprintEvent event) {
        EVENTS.put(event.id(), event);
    }

    public static synchronized List<SableBlueprintEvent> events() {
        return List.copyOf(EVENTS.values());
    }
}
