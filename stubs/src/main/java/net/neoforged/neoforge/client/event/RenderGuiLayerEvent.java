// Stand-in for NeoForge's RenderGuiLayerEvent: posted before a named HUD layer is drawn; cancelling skips it.
package net.neoforged.neoforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class RenderGuiLayerEvent extends Event {
    private final ResourceLocation name;

    protected RenderGuiLayerEvent(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getName() {
        return name;
    }

    public static final class Pre extends RenderGuiLayerEvent implements ICancellableEvent {
        public Pre(ResourceLocation name) {
            super(name);
        }
    }
}
