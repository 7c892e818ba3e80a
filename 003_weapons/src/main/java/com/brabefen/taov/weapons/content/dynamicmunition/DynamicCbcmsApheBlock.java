/*
 * Does the same job as the big-cannon AP shell block for the dual-cannon normal AP shell,
 * attaching a dynamic munition spec to each projectile it creates. The contained-blocks route
 * reads the spec first from data components stored in the structure tag, then from the raw
 * "TaovDynamicMunition" tag, and finally falls back to DynamicMunitionDefaults.cbcmsAphe(). The
 * block-entity and fed-stack routes take the spec from a DynamicFuzedBlockEntity or from the
 * stack's DYNAMIC_MUNITION component. install encodes the chosen spec to JSON on the projectile.
 */
package com.brabefen.taov.weapons.content.dynamicmunition;

import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.AbstractDualCannonProjectile;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.normal_ap_shell.NormalAPShellBlock;
import com.mojang.serialization.MapCodec;
import com.brabefen.taov.weapons.content.dynamicmunition.entity.DynamicCbcmsApheProjectile;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponDataComponents;
import com.brabefen.taov.weapons.registry.TaovWeaponEntityTypes;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;
import rbasamoyai.createbigcannons.utils.CBCUtils;

public final class DynamicCbcmsApheBlock extends NormalAPShellBlock {
    private static final MapCodec<DynamicCbcmsApheBlock> CODEC = simpleCodec(DynamicCbcmsApheBlock::new);

    public DynamicCbcmsApheBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public AbstractDualCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> containedBlockInfos) {
        DynamicCbcmsApheProjectile projectile =
            (DynamicCbcmsApheProjectile)super.getProjectile(level, containedBlockInfos);
        if (!containedBlockInfos.isEmpty() && containedBlockInfos.getFirst().nbt() != null) {
            // Decodes the component map stored in the first block info's NBT, using the level's
            // registries.
            DataComponentMap components = CBCUtils.readComponentsFromStructureTag(
                containedBlockInfos.getFirst().nbt(),
                level.registryAccess()
            );
            DynamicMunitionSpec componentSpec = components.get(TaovWeaponDataComponents.DYNAMIC_MUNITION.get());
            if (componentSpec != null) {
                // A component spec wins over the raw tag, because the raw tag below is read only
                // while the JSON is still empty.
                install(projectile, componentSpec);
            }
            // Fall back to the raw tag when the components carry no spec
            if (projectile.taov$getDynamicPropertiesJson().isEmpty()) {
                // The same key the big-cannon AP block writes during handloading; a value that
                // fails to decode is ignored.
                Tag encoded = containedBlockInfos.getFirst().nbt().get("TaovDynamicMunition");
                if (encoded != null) {
                    DynamicMunitionSpec.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), encoded)
                        .result()
                        .ifPresent(spec -> install(projectile, spec));
                }
            }
        }
        // Also covers an empty list or missing NBT, so a projectile from this route always ends up
        // with a spec.
        if (projectile.taov$getDynamicPropertiesJson().isEmpty()) {
            install(projectile, null);
        }
        return projectile;
    }

    @Override
    public AbstractDualCannonProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        DynamicCbcmsApheProjectile projectile =
            (DynamicCbcmsApheProjectile)super.getProjectile(level, pos, state);
        // Non-dynamic block entities leave the projectile untouched; a null stored spec becomes
        // the defaults.
        if (level.getBlockEntity(pos) instanceof DynamicFuzedBlockEntity fuzed) {
            install(projectile, fuzed.dynamicSpec());
        }
        return projectile;
    }

    @Override
    public AbstractDualCannonProjectile getProjectile(Level level, ItemStack fedStack) {
        DynamicCbcmsApheProjectile projectile =
            (DynamicCbcmsApheProjectile)super.getProjectile(level, fedStack);
        install(projectile, fedStack.get(TaovWeaponDataComponents.DYNAMIC_MUNITION.get()));
        return projectile;
    }

    /**
     * A null spec means the cbcmsAphe defaults; each call replaces any JSON set earlier.
     */
    private static void install(DynamicCbcmsApheProjectile projectile, DynamicMunitionSpec spec) {
        projectile.taov$setDynamicPropertiesJson(
            DynamicMunitionEncoding.encode(Objects.requireNonNullElse(spec, DynamicMunitionDefaults.cbcmsAphe()))
        );
    }

    @Override
    public EntityType<? extends DynamicCbcmsApheProjectile> getAssociatedEntityType() {
        return TaovWeaponEntityTypes.NBT_CBCMS_APHE.get();
    }

    @Override
    public BlockEntityType<? extends FuzedBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.NBT_CBCMS_APHE.get();
    }
}
