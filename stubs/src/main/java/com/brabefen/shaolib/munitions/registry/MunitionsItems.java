// Stand-in for Shaolib Munitions' MunitionsItems: the library's fuze items, registered in the item registry on first use.
package com.brabefen.shaolib.munitions.registry;

import com.brabefen.shaolib.munitions.fuze.BodyOnlyProximityFuzeItem;
import com.brabefen.shaolib.munitions.fuze.ImpactDelayFuzeItem;
import com.brabefen.shaolib.munitions.fuze.TimedFuzeItem;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class MunitionsItems {
    public static final String MOD_ID = "shaolib_munitions";

    public static final Supplier<ImpactDelayFuzeItem> IMPACT_DELAY_FUZE =
            register("impact_delay_fuze", () -> new ImpactDelayFuzeItem(new Item.Properties()));
    public static final Supplier<TimedFuzeItem> TIMED_FUZE =
            register("timed_fuze", () -> new TimedFuzeItem(new Item.Properties()));
    public static final Supplier<BodyOnlyProximityFuzeItem> BODY_ONLY_PROXIMITY_FUZE =
            register("body_only_proximity_fuze", () -> new BodyOnlyProximityFuzeItem(new Item.Properties()));

    private MunitionsItems() {
    }

    private static <T extends Item> Supplier<T> register(String path, Supplier<T> factory) {
        return new Supplier<>() {
            private T item;

            @Override
            public synchronized T get() {
                if (item == null) {
                    item = Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath(MOD_ID, path), factory.get());
                }
                return item;
            }
        };
    }
}
