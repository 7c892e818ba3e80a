// Stand-in for NeoForge's GatherDataEvent: a data run's generator and the providers mods add to it.
package net.neoforged.neoforge.data.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.data.DataGenerator;
import net.minecraft.data.DataProvider;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Added providers are kept in a private list and never run, unlike NeoForge, whose data generator
 * runs them.
 */
public final class GatherDataEvent extends Event implements IModBusEvent {
    private final DataGenerator generator;
    private final boolean includeClient;
    private final List<DataProvider> providers = new ArrayList<>();

    public GatherDataEvent(DataGenerator generator, boolean includeClient) {
        this.generator = generator;
        this.includeClient = includeClient;
    }

    public DataGenerator getGenerator() {
        return generator;
    }

    public boolean includeClient() {
        return includeClient;
    }

    public <T extends DataProvider> T addProvider(T provider) {
        providers.add(provider);
        return provider;
    }
}
