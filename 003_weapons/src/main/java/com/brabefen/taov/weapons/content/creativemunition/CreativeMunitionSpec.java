/*
 * Bundles one munition choice: category, type, fuze kind, tracer flag and fuze config. The
 * constructor fills in nulls and replaces a type whose category differs with that category's
 * default. The spec turns into payload traits that carry the fuze and tracer, and into a block
 * state for visuals. The canFireFrom checks decide which launcher accepts it by category alone.
 * save and load store the spec in NBT, and load falls back to DEFAULT when the required keys are
 * missing.
 */
package com.brabefen.taov.weapons.content.creativemunition;

import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public record CreativeMunitionSpec(
        CreativeMunitionCategory category,
        CreativeMunitionType munitionType,
        CreativeMunitionFuzeType fuzeType,
        boolean tracer,
        CreativeMunitionFuzeConfig fuzeConfig
) {
    public static final String ROOT_KEY = "TaovCreativeMunition";
    private static final String CATEGORY_KEY = "Category";
    private static final String TYPE_KEY = "Type";
    private static final String FUZE_KEY = "Fuze";
    private static final String TRACER_KEY = "Tracer";
    private static final String FUZE_CONFIG_KEY = "FuzeConfig";

    public static final CreativeMunitionSpec DEFAULT = new CreativeMunitionSpec(
            CreativeMunitionCategory.AUTOCANNON,
            CreativeMunitionType.MACHINE_GUN_BULLET,
            CreativeMunitionFuzeType.NONE,
            false,
            CreativeMunitionFuzeConfig.DEFAULT
    );

    /**
     * For callers that have no fuze config; it supplies the default config.
     */
    public CreativeMunitionSpec(
            CreativeMunitionCategory category,
            CreativeMunitionType munitionType,
            CreativeMunitionFuzeType fuzeType,
            boolean tracer
    ) {
        this(category, munitionType, fuzeType, tracer, CreativeMunitionFuzeConfig.DEFAULT);
    }

    /**
     * Nulls are replaced field by field, and category is settled first because the type fallback
     * and the mismatch check both read it. A type from another category is replaced, so (ROCKET,
     * AP_AUTOCANNON) becomes (ROCKET, HE_ROCKET).
     */
    public CreativeMunitionSpec {
        category = category == null ? DEFAULT.category : category;
        munitionType = munitionType == null ? CreativeMunitionType.defaultFor(category) : munitionType;
        fuzeType = fuzeType == null ? CreativeMunitionFuzeType.NONE : fuzeType;
        fuzeConfig = fuzeConfig == null ? CreativeMunitionFuzeConfig.DEFAULT : fuzeConfig;
        if (munitionType.category() != category) {
            munitionType = CreativeMunitionType.defaultFor(category);
        }
    }

    /**
     * Each check tests a single category. BOMB, TORPEDO and BOUNCING_BOMB have no launcher check
     * in this record.
     */
    public boolean canFireFromMachineGun() {
        return category == CreativeMunitionCategory.AUTOCANNON;
    }

    public boolean canFireFromRocketPod() {
        return category == CreativeMunitionCategory.ROCKET;
    }

    public boolean canFireFromSmokeLauncher() {
        return category == CreativeMunitionCategory.SMOKE;
    }

    public boolean canFireFromHellfireRack() {
        return category == CreativeMunitionCategory.HELLFIRE;
    }

    public boolean canFireFromTauRack() {
        return category == CreativeMunitionCategory.TAU;
    }

    /**
     * Pairs the fuze kind's mapped fuze for this config with the tracer flag.
     */
    public @NotNull TaovShaolibPayloadMapper.PayloadTraits payloadTraits() {
        return new TaovShaolibPayloadMapper.PayloadTraits(fuzeType.mappedFuze(fuzeConfig), tracer);
    }

    /**
     * Empty when the type's visual block id is not in the block registry.
     */
    public @NotNull Optional<BlockState> visualBlockState() {
        return BuiltInRegistries.BLOCK.getOptional(munitionType.visualBlockId()).map(Block::defaultBlockState);
    }

    /**
     * The returned tag holds only the spec's fields; this method does not apply ROOT_KEY.
     */
    public @NotNull CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString(CATEGORY_KEY, category.id());
        tag.putString(TYPE_KEY, munitionType.id());
        tag.putString(FUZE_KEY, fuzeType.id());
        tag.putBoolean(TRACER_KEY, tracer);
        tag.put(FUZE_CONFIG_KEY, fuzeConfig.save());
        return tag;
    }

    public static @NotNull CreativeMunitionSpec load(@NotNull CompoundTag tag) {
        // Both category and type must be present as strings, or the whole tag is treated as unset
        // and DEFAULT comes back. The fuze, tracer and config keys are optional.
        if (!tag.contains(CATEGORY_KEY, Tag.TAG_STRING) || !tag.contains(TYPE_KEY, Tag.TAG_STRING)) {
            return DEFAULT;
        }
        // A missing Fuze key matches no id, so byId gives NONE, and a missing Tracer key reads as
        // false. Unknown categories become AUTOCANNON. A type that does not fit the category is
        // then replaced by the constructor.
        return new CreativeMunitionSpec(
                CreativeMunitionCategory.byId(tag.getString(CATEGORY_KEY)),
                CreativeMunitionType.byId(tag.getString(TYPE_KEY)),
                CreativeMunitionFuzeType.byId(tag.getString(FUZE_KEY)),
                tag.getBoolean(TRACER_KEY),
                tag.contains(FUZE_CONFIG_KEY, Tag.TAG_COMPOUND)
                        ? CreativeMunitionFuzeConfig.load(tag.getCompound(FUZE_CONFIG_KEY))
                        : CreativeMunitionFuzeConfig.DEFAULT
        );
    }
}
