// Stand-in for CBC's CBCTags: the tag keys CBC defines.
package rbasamoyai.createbigcannons;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class CBCTags {
    private CBCTags() {
    }

    public static final class CBCItemTags {
        public static final TagKey<Item> BIG_CANNON_PROJECTILES =
                TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("createbigcannons", "big_cannon_projectiles"));

        private CBCItemTags() {
        }
    }
}
