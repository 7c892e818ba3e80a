/*
 * Declares this module's weapon, control and ammunition blocks through the shared Registrate
 * instance from TaovWeapons. Each is a static field whose initializer chains base properties,
 * block settings, usually a pickaxe mining tag, block state model generation, a block item with
 * its model and an English name, and ends in register(), which returns a BlockEntry handle. The
 * fields are built when the class initializes, which the empty register() triggers, and they run
 * in declaration order. helmPortal builds four tiered kinetic portal variants from one shared
 * setup. registerStressImpacts must be called later, once the blocks exist, to give the six
 * kinetic portal blocks their stress impacts in Create's kinetic network.
 */
package com.brabefen.taov.weapons.registry;

import com.simibubi.create.api.stress.BlockStressValues;
import com.simibubi.create.foundation.data.ModelGen;
import com.simibubi.create.foundation.data.SharedProperties;
import com.simibubi.create.foundation.data.TagGen;
import com.tterrag.registrate.util.entry.BlockEntry;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.autocannon.AutomaticSecondaryCannonControllerBlock;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicCbcApheBlock;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicCbcApheBlockItem;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicCbcmsApheBlock;
import com.brabefen.taov.weapons.content.dynamicmunition.DynamicCbcmsApheBlockItem;
import com.brabefen.taov.weapons.content.guided.GuidedMissilePayloadBlock;
import com.brabefen.taov.weapons.content.guided.GuidedMissilePayloadBlockItem;
import com.brabefen.taov.weapons.content.gun.GunAmmoBlock;
import com.brabefen.taov.weapons.content.gun.GunAmmoBlockItem;
import com.brabefen.taov.weapons.content.gun.GunBlock;
import com.brabefen.taov.weapons.content.hellfire.HellFireDirectorBlock;
import com.brabefen.taov.weapons.content.hellfire.HellFireRackBlock;
import com.brabefen.taov.weapons.content.hellfire.HellFireRackBlockItem;
import com.brabefen.taov.weapons.content.helm.PlayerHelmBlock;
import com.brabefen.taov.weapons.content.helm.PlayerHelmFloaterBlock;
import com.brabefen.taov.weapons.content.helm.PlayerHelmKineticPortalBlock;
import com.brabefen.taov.weapons.content.infodisplayer.InfoDisplayerBlock;
import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunBlock;
import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunBlockItem;
import com.brabefen.taov.weapons.content.machinegun.MachineGunBlock;
import com.brabefen.taov.weapons.content.navalfirecontrol.NavalFireControlBlock;
import com.brabefen.taov.weapons.content.playercannon.PlayerCannonControllerBlock;
import com.brabefen.taov.weapons.content.playercannon.PlayerCannonControllerKineticPortalBlock;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodBlock;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodTubeBlock;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodTubeBlockItem;
import com.brabefen.taov.weapons.content.rocketrack.RocketRackBlock;
import com.brabefen.taov.weapons.content.scope.ScopeBlock;
import com.brabefen.taov.weapons.content.scope.ScopeBlockItem;
import com.brabefen.taov.weapons.content.smokelauncher.SmokeLauncherBlock;
import com.brabefen.taov.weapons.content.tacticalmap.TacticalMapBlock;
import com.brabefen.taov.weapons.content.tau.TauRackBlock;
import com.brabefen.taov.weapons.content.tau.TauRackBlockItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.client.model.generators.ModelFile;

import rbasamoyai.createbigcannons.CBCTags;

/**
 * Holds only static BlockEntry constants; their field initializers are the registration code.
 */
public final class TaovWeaponBlocks {
    /**
     * Explosion resistance shared by most weapon blocks, passed as the second argument of
     * strength(destroyTime, resistance), while hardness varies per block from 4 to 128. The smoke
     * launcher and info displayer pass the same 64 as a literal instead, and the floater uses 16.
     */
    private static final int WEAPON_BLOCK_EXPLOSION_RESISTANCE = 64;

    /**
     * Shell block with its own block and item classes that borrows its look from the
     * createbigcannons namespace: both the block state and the item model point at that
     * namespace's ap_shell model. strength(2.0f) with one argument sets hardness and explosion
     * resistance both to 2.0, far below the weapon blocks, and there is no mining tag.
     */
    public static final BlockEntry<DynamicCbcApheBlock> NBT_CBC_APHE =
            TaovWeapons.getRegistrate()
                    .block("nbt_cbc_aphe_shell", DynamicCbcApheBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p.strength(2.0f).noOcclusion())
                    .blockstate((ctx, prov) -> {
                        // UncheckedModelFile is not looked up during datagen, unlike
                        // getExistingFile, so the model can come from another mod's namespace.
                        // directionalBlock writes one variant per each of the six directions and
                        // needs the block to have the six-way FACING property.
                        prov.directionalBlock(ctx.get(), new ModelFile.UncheckedModelFile(ResourceLocation.fromNamespaceAndPath("createbigcannons", "block/ap_shell")));
                    })
                    .item(DynamicCbcApheBlockItem::new)
                    .tag(CBCTags.CBCItemTags.BIG_CANNON_PROJECTILES)
                    .model((ctx, prov) -> {
                        // The item model is a bare child of the same shell model, so the item
                        // looks like the placed shell. The following build() leaves the item
                        // builder and returns to the block builder, so register() yields the block
                        // entry.
                        prov.getBuilder(ctx.getName())
                                .parent(new ModelFile.UncheckedModelFile(ResourceLocation.fromNamespaceAndPath("createbigcannons", "block/ap_shell") ));
                    })
                    .build()
                    .lang("NBT CBC APHE Shell")
                    .register();

    /**
     * Built like NBT_CBC_APHE, but it uses its own block and item classes and borrows
     * normal_ap_shell from the cbcmoreshells namespace for both block and item.
     */
    public static final BlockEntry<DynamicCbcmsApheBlock> NBT_CBCMS_APHE =
            TaovWeapons.getRegistrate()
                    .block("nbt_dual_cannon_aphe_shell", DynamicCbcmsApheBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p.strength(2.0f).noOcclusion())
                    .blockstate((ctx, prov) -> {
                        // Unchecked for the same reason as above: the model belongs to another
                        // namespace.
                        prov.directionalBlock(ctx.get(), new ModelFile.UncheckedModelFile(ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "block/normal_ap_shell")));
                    })
                    .item(DynamicCbcmsApheBlockItem::new)
                    .tag(CBCTags.CBCItemTags.BIG_CANNON_PROJECTILES)
                    .model((ctx, prov) -> {
                        prov.getBuilder(ctx.getName())
                                .parent(new ModelFile.UncheckedModelFile(ResourceLocation.fromNamespaceAndPath("cbcmoreshells", "block/normal_ap_shell") ));
                    })
                    .build()
                    .lang("NBT Dual Cannon APHE Shell")
                    .register();

    /**
     * Standard recipe for most weapon blocks below. initialProperties comes first because
     * Registrate replaces the property set when it is called, and the properties lambda then
     * adjusts that set; reversing them would drop the adjustments. noOcclusion stops the block
     * from culling neighbouring faces and blocking light as a full cube would. Hardness 128 makes
     * it slow to break. generate() with no argument uses FullRotationBlock's default model choice.
     */
    public static final BlockEntry<MachineGunBlock> MACHINE_GUN =
            TaovWeapons.getRegistrate()
                    .block("machine_gun", MachineGunBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Machine Gun")
                    .register();

    /**
     * Light sighting block: hardness 4 with the shared resistance and METAL map colour, rotated
     * like the guns, with its own item class.
     */
    public static final BlockEntry<ScopeBlock> SCOPE =
            TaovWeapons.getRegistrate()
                    .block("scope", ScopeBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(4f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.METAL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item(ScopeBlockItem::new)
                    .transform(ModelGen.customItemModel())
                    .lang("Cannon Scope")
                    .register();

    /**
     * Same setup as MACHINE_GUN, with a plain block item.
     */
    public static final BlockEntry<GunBlock> GUN =
            TaovWeapons.getRegistrate()
                    .block("gun", GunBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Gun")
                    .register();

    /**
     * Same setup as the guns, but its item uses GunAmmoBlockItem.
     */
    public static final BlockEntry<GunAmmoBlock> GUN_AMMO =
            TaovWeapons.getRegistrate()
                    .block("gun_ammo", GunAmmoBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item(GunAmmoBlockItem::new)
                    .transform(ModelGen.customItemModel())
                    .lang("Gun Ammo")
                    .register();

    /**
     * Uses the overload of FullRotationBlock's generator that takes a model selector. The outer
     * lambda receives the datagen context and provider. It returns a function that is called with
     * each block state and a flag v, and it must return the model for that case.
     */
    public static final BlockEntry<ControlSeatMachineGunBlock> CONTROL_SEAT_MACHINE_GUN =
            TaovWeapons.getRegistrate()
                    .block("control_seat_machine_gun", ControlSeatMachineGunBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate(
                                            (ctx, prov) -> (state, v) -> {
                                                // FLIPPED has to be a property of this block,
                                                // otherwise getValue throws; it picks the _flipped
                                                // variant.
                                                boolean flipped = state.getValue(FullRotationBlock.FLIPPED);
                                                String vertical = v ? "vertical" : "horizontal";
                                                String flip = flipped ? "_flipped" : "";
                                                // Reuses the machine gun's model folder. For
                                                // example, v true and flipped false resolve to
                                                // block/machine_gun/vertical, and v false and
                                                // flipped true to
                                                // block/machine_gun/horizontal_flipped: four files
                                                // in all. getExistingFile makes datagen fail if any
                                                // of them is missing.
                                                return  prov.models().getExistingFile(prov.modLoc("block/machine_gun/" + vertical + flip));
                                            }
                                    )
                    )
                    .item(ControlSeatMachineGunBlockItem::new)
                    .transform(ModelGen.customItemModel())
                    .lang("Control Seat Machine Gun")
                    .register();


    /**
     * Weapon-block setup with its own RocketPodTubeBlockItem.
     */
    public static final BlockEntry<RocketPodTubeBlock> ROCKET_POD_TUBE =
            TaovWeapons.getRegistrate()
                    .block("rocket_pod_tube", RocketPodTubeBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item(RocketPodTubeBlockItem::new)
                    .transform(ModelGen.customItemModel())
                    .lang("Rocket Pod Tube")
                    .register();

    /**
     * Same setup as the guns, with a plain item.
     */
    public static final BlockEntry<RocketPodBlock> ROCKET_POD =
            TaovWeapons.getRegistrate()
                    .block("rocket_pod", RocketPodBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Rocket Pod")
                    .register();

    /**
     * Same setup as the guns, with a plain item.
     */
    public static final BlockEntry<RocketRackBlock> ROCKET_RACK =
            TaovWeapons.getRegistrate()
                    .block("rocket_rack", RocketRackBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Rocket Rack")
                    .register();

    /**
     * Lighter than the guns: hardness 64 and a literal resistance of 64, which equals the shared
     * constant. Its model is chosen by a selector that does not depend on state.
     */
    public static final BlockEntry<SmokeLauncherBlock> SMOKE_LAUNCHER =
            TaovWeapons.getRegistrate()
                    .block("smoke_launcher", SmokeLauncherBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(64f , 64 )
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate(
                                            (ctx, prov) -> (state, v) -> {
                                                // Ignores both the state and the flag, so every
                                                // state resolves to the same file. The path comes
                                                // from the entry id, so it is
                                                // block/smoke_launcher/block.
                                                return  prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block"));
                                            }
                                    )
                    )
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Smoke Launcher")
                    .register();

    /**
     * Shares GuidedMissilePayloadBlock and its item class with TAU_MISSILE; only the id and name
     * differ. Block state generation is handed to a static helper on the block class instead of
     * FullRotationBlock's generator. Hardness 16 sits between the scope and the racks.
     */
    public static final BlockEntry<GuidedMissilePayloadBlock> HELLFIRE_MISSILE =
            TaovWeapons.getRegistrate()
                    .block("hellfire_missile", GuidedMissilePayloadBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(16f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((c, p) -> GuidedMissilePayloadBlock.generateBlockState(
                            c, p
                    ))
                    .item(GuidedMissilePayloadBlockItem::new)
                    .transform(ModelGen.customItemModel())
                    .lang("Hellfire Missile")
                    .register();

    /**
     * The registry id is hell_fire_rack, spelled differently from the field name. Anything derived
     * from ctx.getName(), such as model paths, uses the id.
     */
    public static final BlockEntry<HellFireRackBlock> HELLFIRE_RACK =
            TaovWeapons.getRegistrate()
                    .block("hell_fire_rack", HellFireRackBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item(HellFireRackBlockItem::new)
                    .transform(ModelGen.customItemModel())
                    .lang("Hellfire Rack")
                    .register();

    /**
     * Registry id hell_fire_director; its selector, like the smoke launcher's, maps every state to
     * one model.
     */
    public static final BlockEntry<HellFireDirectorBlock> HELLFIRE_DIRECTOR =
            TaovWeapons.getRegistrate()
                    .block("hell_fire_director", HellFireDirectorBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate(
                                            (ctx, prov) -> (state, v) -> {
                                                // The path comes from the id, so it resolves to
                                                // block/hell_fire_director/block for every state and
                                                // flag.
                                                return  prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block"));
                                            }
                                    )
                    )
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Hellfire Director")
                    .register();

    /**
     * Four-way block with a literal resistance of 64 and its own item model file instead of
     * Create's custom item model helper.
     */
    public static final BlockEntry<InfoDisplayerBlock> INFO_DISPLAYER =
            TaovWeapons.getRegistrate()
                    .block("info_displayer", InfoDisplayerBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(64f , 64 )
                            .mapColor(MapColor.METAL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((ctx, prov) -> {
                        // horizontalBlock writes one variant per horizontal facing, rotating a
                        // single model, so the block needs the HORIZONTAL_FACING property rather
                        // than FullRotationBlock's properties.
                        prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/info_displayer/block")));
                    })
                    .item()
                    .model((ctx, prov) -> {
                        // The item model is a child of block/info_displayer/item, which must exist
                        // because getExistingFile checks it. build() then returns to the block
                        // builder.
                        prov.getBuilder(ctx.getName())
                                .parent(prov.getExistingFile(prov.modLoc("block/info_displayer/item")));
                    })
                    .build()
                    .lang("Info Displayer")
                    .register();

    /**
     * Second payload on the same block and item classes as HELLFIRE_MISSILE, with identical
     * settings and a different id and name.
     */
    public static final BlockEntry<GuidedMissilePayloadBlock> TAU_MISSILE =
            TaovWeapons.getRegistrate()
                    .block("tau_missile", GuidedMissilePayloadBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(16f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((c, p) -> GuidedMissilePayloadBlock.generateBlockState(
                            c, p
                    ))
                    .item(GuidedMissilePayloadBlockItem::new)
                    .transform(ModelGen.customItemModel())
                    .lang("TAU Missile")
                    .register();

    /**
     * Weapon-block setup with its own TauRackBlockItem.
     */
    public static final BlockEntry<TauRackBlock> TAU_RACK =
            TaovWeapons.getRegistrate()
                    .block("tau_rack", TauRackBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(128f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.PODZOL)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate(
                            FullRotationBlock.DataGenerator
                                    .generate()
                    )
                    .item(TauRackBlockItem::new)
                    .transform(ModelGen.customItemModel())
                    .lang("TAU Rack")
                    .register();

    /**
     * Four-way facing block with hardness 64 and the shared resistance, cyan on maps.
     */
    public static final BlockEntry<TacticalMapBlock> TACTICAL_MAP =
            TaovWeapons.getRegistrate()
                    .block("tactical_map", TacticalMapBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(64f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.COLOR_CYAN)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((ctx, prov) -> {
                        // For this entry the path resolves to block/tactical_map/block, which has
                        // to exist in this mod's resources or datagen fails.
                        prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block")));
                    })
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Tactical Map")
                    .register();

    /**
     * Same four-way setup as TACTICAL_MAP, blue on maps.
     */
    public static final BlockEntry<NavalFireControlBlock> NAVAL_FIRE_CONTROL =
            TaovWeapons.getRegistrate()
                    .block("naval_fire_control", NavalFireControlBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(64f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.COLOR_BLUE)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((ctx, prov) -> {
                        // Resolves to block/naval_fire_control/block.
                        prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block")));
                    })
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Naval Fire Control")
                    .register();

    /**
     * Same four-way setup, using block/player_helm/block.
     */
    public static final BlockEntry<PlayerHelmBlock> PLAYER_HELM =
            TaovWeapons.getRegistrate()
                    .block("player_helm", PlayerHelmBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(64f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.COLOR_BLUE)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((ctx, prov) -> {
                        // Model path derived from the id player_helm.
                        prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block")));
                    })
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Player Helm")
                    .register();

    /**
     * Base helm kinetic portal, written out with the same settings helmPortal applies. It has no
     * noOcclusion, so it occludes neighbours like a full cube. Its stress impact of 256 is
     * attached in registerStressImpacts.
     */
    public static final BlockEntry<PlayerHelmKineticPortalBlock> PLAYER_HELM_KINETIC_PORTAL =
            TaovWeapons.getRegistrate()
                    .block("player_helm_kinetic_portal", PlayerHelmKineticPortalBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .strength(64f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.COLOR_GRAY)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((ctx, prov) -> {
                        // Resolves to block/player_helm_kinetic_portal/block.
                        prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block")));
                    })
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Player Helm Kinetic Portal")
                    .register();

    // The stress impact itself is registered in registerStressImpacts()
    private static BlockEntry<PlayerHelmKineticPortalBlock> helmPortal(String id, float stressImpact, String lang) {
        // Builds one tiered portal. The id is both the registry name and the model folder, and
        // lang becomes the display name. The numbers callers pass (64, 128, 512, 768) are the same
        // ones registerStressImpacts registers, so a tier change has to be made in both places.
        return TaovWeapons.getRegistrate()
                .block(id, PlayerHelmKineticPortalBlock::new)
                .initialProperties(SharedProperties::stone)
                .properties(p -> p
                        .strength(64f, WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                        .mapColor(MapColor.COLOR_GRAY)
                )
                .transform(TagGen.pickaxeOnly())
                .blockstate((ctx, prov) -> {
                    // For example, id primary_player_helm_kinetic_portal resolves to
                    // block/primary_player_helm_kinetic_portal/block.
                    prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block")));
                })
                .item()
                .transform(ModelGen.customItemModel())
                .lang(lang)
                .register();
    }

    /**
     * Lowest tier, with stress impact 64, below the base portal's 256.
     */
    public static final BlockEntry<PlayerHelmKineticPortalBlock> PRIMARY_PLAYER_HELM_KINETIC_PORTAL =
            helmPortal("primary_player_helm_kinetic_portal", 64f, "Primary Player Helm Kinetic Portal");

    /**
     * Tier with stress impact 128.
     */
    public static final BlockEntry<PlayerHelmKineticPortalBlock> ECONOMY_PLAYER_HELM_KINETIC_PORTAL =
            helmPortal("economy_player_helm_kinetic_portal", 128f, "Economy Player Helm Kinetic Portal");

    /**
     * Tier with stress impact 512.
     */
    public static final BlockEntry<PlayerHelmKineticPortalBlock> ENHANCED_PLAYER_HELM_KINETIC_PORTAL =
            helmPortal("enhanced_player_helm_kinetic_portal", 512f, "Enhanced Player Helm Kinetic Portal");

    /**
     * Highest tier, with stress impact 768.
     */
    public static final BlockEntry<PlayerHelmKineticPortalBlock> HEAVY_PLAYER_HELM_KINETIC_PORTAL =
            helmPortal("heavy_player_helm_kinetic_portal", 768f, "Heavy Player Helm Kinetic Portal");

    /**
     * Registry id adventure_floater. It starts from wooden rather than stone properties, with
     * hardness 4 and resistance 16. It has no pickaxe tag and no noOcclusion. simpleBlock writes a
     * single unrotated variant.
     */
    public static final BlockEntry<PlayerHelmFloaterBlock> PLAYER_HELM_FLOATER =
            TaovWeapons.getRegistrate()
                    .block("adventure_floater", PlayerHelmFloaterBlock::new)
                    .initialProperties(SharedProperties::wooden)
                    .properties(p -> p
                            .strength(4f , 16)
                            .mapColor(MapColor.WOOD)
                    )
                    .blockstate((ctx, prov) -> prov.simpleBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block"))))
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Adventure Floater")
                    .register();

    /**
     * Four-way controller block built like PLAYER_HELM.
     */
    public static final BlockEntry<PlayerCannonControllerBlock> PLAYER_CANNON_CONTROLLER =
            TaovWeapons.getRegistrate()
                    .block("player_cannon_controller", PlayerCannonControllerBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(64f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.COLOR_BLUE)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((ctx, prov) -> {
                        // Resolves to block/player_cannon_controller/block.
                        prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block")));
                    })
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Player Cannon Controller")
                    .register();

    /**
     * Same four-way controller setup as PLAYER_CANNON_CONTROLLER, with its own block class.
     */
    public static final BlockEntry<AutomaticSecondaryCannonControllerBlock> AUTOMATIC_SECONDARY_CANNON_CONTROLLER =
            TaovWeapons.getRegistrate()
                    .block("automatic_secondary_cannon_controller", AutomaticSecondaryCannonControllerBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .noOcclusion()
                            .strength(64f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.COLOR_BLUE)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((ctx, prov) -> {
                        // Resolves to block/automatic_secondary_cannon_controller/block.
                        prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block")));
                    })
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Automatic Secondary Cannon Controller")
                    .register();

    /**
     * Kinetic portal for the cannon controller, built like the helm portals without noOcclusion.
     * Its stress impact of 256 is set in registerStressImpacts.
     */
    public static final BlockEntry<PlayerCannonControllerKineticPortalBlock> PLAYER_CANNON_CONTROLLER_KINETIC_PORTAL =
            TaovWeapons.getRegistrate()
                    .block("player_cannon_controller_kinetic_portal", PlayerCannonControllerKineticPortalBlock::new)
                    .initialProperties(SharedProperties::stone)
                    .properties(p -> p
                            .strength(64f , WEAPON_BLOCK_EXPLOSION_RESISTANCE)
                            .mapColor(MapColor.COLOR_GRAY)
                    )
                    .transform(TagGen.pickaxeOnly())
                    .blockstate((ctx, prov) -> {
                        // Resolves to block/player_cannon_controller_kinetic_portal/block.
                        prov.horizontalBlock(ctx.get(), prov.models().getExistingFile(prov.modLoc("block/" + ctx.getName() + "/block")));
                    })
                    .item()
                    .transform(ModelGen.customItemModel())
                    .lang("Player Cannon Controller Kinetic Portal")
                    .register();

    /**
     * Prevents instantiation; every member is static.
     */
    private TaovWeaponBlocks() {
    }

    /**
     * The method has no body. Calling it forces this class to initialize, which runs every field
     * initializer above in declaration order and queues the entries with Registrate. So it has to
     * be called before the block registry is filled.
     */
    public static void register() {
    }

    /**
     * Gives each of the six kinetic portal blocks a constant stress impact through Create's
     * BlockStressValues.IMPACTS. It calls get() on the entries, which only resolves once the
     * blocks are registered. So it must run after registration and cannot be folded into the field
     * initializers.
     */
    public static void registerStressImpacts() {
        // The base helm portal and the cannon controller portal both use 256. The tiers sit below
        // it (64, 128) and above it (512, 768).
        BlockStressValues.IMPACTS.register(PLAYER_HELM_KINETIC_PORTAL.get(), () -> 256.0);
        BlockStressValues.IMPACTS.register(PRIMARY_PLAYER_HELM_KINETIC_PORTAL.get(), () -> 64.0);
        BlockStressValues.IMPACTS.register(ECONOMY_PLAYER_HELM_KINETIC_PORTAL.get(), () -> 128.0);
        BlockStressValues.IMPACTS.register(ENHANCED_PLAYER_HELM_KINETIC_PORTAL.get(), () -> 512.0);
        BlockStressValues.IMPACTS.register(HEAVY_PLAYER_HELM_KINETIC_PORTAL.get(), () -> 768.0);
        // The cannon controller's portal uses the same 256 as the base helm portal.
        BlockStressValues.IMPACTS.register(PLAYER_CANNON_CONTROLLER_KINETIC_PORTAL.get(), () -> 256.0);
    }
}
