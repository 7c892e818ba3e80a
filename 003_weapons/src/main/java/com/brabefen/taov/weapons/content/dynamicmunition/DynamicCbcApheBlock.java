/*
 * Turns an armour-piercing big-cannon shell block into projectiles that carry a dynamic munition
 * spec, and keeps that spec with the shell as it moves between item, loaded-cannon block data and
 * block entity. Handloading writes the spec from the item's DYNAMIC_MUNITION component into the
 * block info tag under "TaovDynamicMunition", and extraction and firing read it back from that
 * same key. Each getProjectile route lets the parent build the entity, casts it to
 * DynamicCbcApheProjectile, then calls install, which stores the spec as a JSON string on the
 * projectile. When no spec is found or decoded, install falls back to
 * DynamicMunitionDefaults.cbcAphe().
 */
package com.brabefen.taov.weapons.content.dynamicmunition;

import com.mojang.serialization.MapCodec;
import com.brabefen.taov.weapons.content.dynamicmunition.entity.DynamicCbcApheProjectile;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponDataComponents;
import com.brabefen.taov.weapons.registry.TaovWeaponEntityTypes;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;
import rbasamoyai.createbigcannons.munitions.big_cannon.ap_shell.APShellBlock;

public final class DynamicCbcApheBlock extends APShellBlock {
    private static final MapCodec<DynamicCbcApheBlock> CODEC = simpleCodec(DynamicCbcApheBlock::new);

    public DynamicCbcApheBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public AbstractBigCannonProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> containedBlockInfos) {
        // The cast only succeeds if the parent builds a DynamicCbcApheProjectile; otherwise a
        // ClassCastException is thrown here.
        DynamicCbcApheProjectile projectile = (DynamicCbcApheProjectile)super.getProjectile(level, containedBlockInfos);
        // Only the first contained block info is read; an empty list or a first entry without NBT
        // skips straight to the default check below.
        if (!containedBlockInfos.isEmpty() && containedBlockInfos.getFirst().nbt() != null) {
            Tag encoded = containedBlockInfos.getFirst().nbt().get("TaovDynamicMunition");
            if (encoded != null) {
                // A tag that fails to decode yields an empty result, so nothing is installed and
                // the default check below takes over.
                DynamicMunitionSpec.CODEC.parse(level.registryAccess().createSerializationContext(NbtOps.INSTANCE), encoded)
                    .result()
                    .ifPresent(spec -> install(projectile, spec));
            }
        }
        // Empty JSON means neither step above installed a spec, so install(null) writes the
        // cbcAphe defaults and every projectile from this route carries a spec.
        if (projectile.taov$getDynamicPropertiesJson().isEmpty()) {
            install(projectile, null);
        }
        return projectile;
    }

    @Override
    public StructureTemplate.StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos localPos, Direction cannonOrientation, HolderLookup.Provider lookup) {
        StructureTemplate.StructureBlockInfo info = super.getHandloadingInfo(stack, localPos, cannonOrientation, lookup);
        // Null when the stack has no component; the default spec is then written instead, so a tag
        // with NBT always gains a spec.
        DynamicMunitionSpec spec = stack.get(TaovWeaponDataComponents.DYNAMIC_MUNITION.get());
        // Info without NBT has nowhere to hold the spec and is returned without it.
        if (info.nbt() != null) {
            DynamicMunitionSpec.CODEC.encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), Objects.requireNonNullElse(spec, DynamicMunitionDefaults.cbcAphe()))
                .result()
                .ifPresent(tag -> info.nbt().put("TaovDynamicMunition", tag));
        }
        return info;
    }

    @Override
    public ItemStack getExtractedItem(StructureTemplate.StructureBlockInfo info, HolderLookup.Provider lookup) {
        // Reverses getHandloadingInfo: a present, decodable tag is copied onto the stack's
        // component, while a missing or undecodable tag leaves the stack as the parent built it.
        ItemStack stack = super.getExtractedItem(info, lookup);
        if (info.nbt() != null) {
            Tag encoded = info.nbt().get("TaovDynamicMunition");
            if (encoded != null) {
                DynamicMunitionSpec.CODEC.parse(lookup.createSerializationContext(NbtOps.INSTANCE), encoded)
                    .result()
                    .ifPresent(spec -> stack.set(TaovWeaponDataComponents.DYNAMIC_MUNITION.get(), spec));
            }
        }
        return stack;
    }

    @Override
    public AbstractBigCannonProjectile getProjectile(Level level, ItemStack fedStack) {
        DynamicCbcApheProjectile projectile = (DynamicCbcApheProjectile)super.getProjectile(level, fedStack);
        // A fed stack without the component passes null, which install replaces with the cbcAphe
        // defaults.
        install(projectile, fedStack.get(TaovWeaponDataComponents.DYNAMIC_MUNITION.get()));
        return projectile;
    }

    @Override
    public AbstractBigCannonProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        DynamicCbcApheProjectile projectile = (DynamicCbcApheProjectile)super.getProjectile(level, pos, state);
        // Only a DynamicFuzedBlockEntity holds a spec; any other block entity leaves the
        // projectile as the parent built it, while a fuzed entity whose spec is null gets the
        // defaults.
        if (level.getBlockEntity(pos) instanceof DynamicFuzedBlockEntity fuzed) {
            install(projectile, fuzed.dynamicSpec());
        }
        return projectile;
    }

    /**
     * Each call overwrites the projectile's JSON, so the last install wins; in the list route a
     * decoded tag spec is never replaced, because the default runs only on empty JSON.
     */
    private static void install(DynamicCbcApheProjectile projectile, DynamicMunitionSpec spec) {
        projectile.taov$setDynamicPropertiesJson(
            DynamicMunitionEncoding.encode(Objects.requireNonNullElse(spec, DynamicMunitionDefaults.cbcAphe()))
        );
    }

    @Override
    public EntityType<? extends DynamicCbcApheProjectile> getAssociatedEntityType() {
        return TaovWeaponEntityTypes.NBT_CBC_APHE.get();
    }

    @Override
    public BlockEntityType<? extends FuzedBlockEntity> getBlockEntityType() {
        return TaovWeaponBlockEntities.NBT_CBC_APHE.get();
    }
}
