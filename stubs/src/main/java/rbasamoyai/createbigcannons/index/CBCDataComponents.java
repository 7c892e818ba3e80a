// Stand-in for CBC's CBCDataComponents: the item data components CBC munitions carry, registered when this class loads.
package rbasamoyai.createbigcannons.index;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.ItemContainerContents;

public final class CBCDataComponents {
    /** The fuze item fitted to a shell. */
    public static final DataComponentType<ItemContainerContents> FUZE = register("fuze", ItemContainerContents.CODEC);
    /** The tracer item fitted to a shell. */
    public static final DataComponentType<ItemContainerContents> TRACER = register("tracer", ItemContainerContents.CODEC);
    public static final DataComponentType<Boolean> AUTOCANNON_TRACER = register("autocannon_tracer", Codec.BOOL);
    /** Ticks a timed or delayed fuze waits. */
    public static final DataComponentType<Integer> FUZE_TIMER = register("fuze_timer", Codec.INT);
    /** Blocks at which a proximity fuze fires. */
    public static final DataComponentType<Integer> DETONATION_DISTANCE = register("detonation_distance", Codec.INT);
    /** Round counter of a creative ammo container. */
    public static final DataComponentType<Integer> CURRENT_INDEX = register("current_index", Codec.INT);
    /** An ammo container's main rounds (slot 0) and tracer rounds (slot 1). */
    public static final DataComponentType<ItemContainerContents> AMMO_CONTAINER = register("ammo_container", ItemContainerContents.CODEC);
    /** Main rounds fired between two tracers. */
    public static final DataComponentType<Integer> TRACER_SPACING = register("tracer_spacing", Codec.INT);
    /** The round held by an autocannon cartridge. */
    public static final DataComponentType<ItemContainerContents> AUTOCANNON_ROUND = register("autocannon_round", ItemContainerContents.CODEC);

    private CBCDataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("createbigcannons", name),
                DataComponentType.<T>builder().persistent(codec).build());
    }
}
