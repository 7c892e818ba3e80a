// Stand-in for Create's ModelGen: item model transforms for registrate item builders.
package com.simibubi.create.foundation.data;

import com.tterrag.registrate.builders.ItemBuilder;
import com.tterrag.registrate.util.nullness.NonNullFunction;

import net.minecraft.world.item.Item;

public final class ModelGen {
    private ModelGen() {
    }

    /** The item model's parent is the block's own "block/<name>/item" model; returns to the block builder. */
    public static <I extends Item, P> NonNullFunction<ItemBuilder<I, P>, P> customItemModel() {
        return builder -> builder
                .model((ctx, prov) -> prov.getBuilder(ctx.getName())
                        .parent(prov.getExistingFile(prov.modLoc("block/" + ctx.getName() + "/item"))))
                .build();
    }
}
