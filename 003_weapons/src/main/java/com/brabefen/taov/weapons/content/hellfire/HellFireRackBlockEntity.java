/*
 * Runs a single-slot rack that holds a missile payload, fires it as a projectile and keeps
 * steering each live guided missile toward whatever a linked director reports. A stack counts as a
 * payload only if it maps to a projectile, either as a creative munition allowed from this rack or
 * through the hellfire payload mapping. `launchPayload` takes one item from slot 0, except for
 * creative munitions, and `launchMapped` spawns the projectile, seeds its guidance, tags its
 * source and records the reaction's cooldown. Missiles that accept guidance go into
 * `activeProjectiles`. Each server tick rewrites their targets and drops dead ones, and while any
 * remain it posts a lock event. The list is emptied on unload, invalidate, remove and destroy. The
 * HUD seat binding is persisted, and its lease is renewed on lazy ticks.
 */
package com.brabefen.taov.weapons.content.hellfire;

import com.cainiao1053.cbcmoreshells.index.CBCMSSoundEvents;
import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.shaolib.munitions.projectile.guided.GuidedMissileState;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.core.airweapon.identity.AirWeaponIds;
import com.brabefen.taov.core.targetingactivity.TargetingActivityEvent;
import com.brabefen.taov.core.targetingactivity.TargetingSeverity;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibLaunchTags;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibSourceBodies;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.guided.GuidedMissileLaunchUtil;
import com.brabefen.taov.weapons.content.guided.GuidedTargetSample;
import com.brabefen.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlockEntity;
import com.brabefen.taov.weapons.content.reaction.HellfireRackPayloadReaction;
import com.brabefen.taov.weapons.content.reaction.PayloadReactionSounds;
import com.brabefen.taov.weapons.content.reaction.PayloadReactions;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponBlocks;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HellFireRackBlockEntity extends AbstractSingleSlotLauncherBlockEntity implements WeaponHudBindable {
    public static final ComponentTypeId PLANT_TYPE = ComponentTypeId.of("taov_weapons:plant/hellfire_rack");
    /**
     * `BlockPos.ZERO` is both the default and the "unlinked" value, because
     * `resolveLinkedDirector` returns null for it before looking up any block entity.
     */
    public static final StateKey<BlockPos> LINKED_DIRECTOR = StateKey.blockPos(
            TaovWeapons.id("hellfire_rack/linked_director"),
            BlockPos.ZERO
    );
    /**
     * Registered in `defineLauncherCommands` as a plain setter for `LINKED_DIRECTOR`, so the
     * command writes through the same schema binding as the state field.
     */
    public static final CommandKey<BlockPos> SET_LINKED_DIRECTOR = CommandKey.fromState(
            TaovWeapons.id("hellfire_rack/set_linked_director"),
            LINKED_DIRECTOR
    );
    public static final StateKey<WeaponHudBinding> HUD_SEAT =
            WeaponHudStateKeys.binding(TaovWeapons.id("hellfire_rack/hud_seat"));
    /**
     * Used as the base fire interval, as the starting value of `lastFireCooldownTicks` and as the
     * cooldown argument of the fallback reaction; at 20 ticks per second it is 20 seconds.
     */
    private static final int FIRE_INTERVAL_TICKS = 400;
    private static final double MUZZLE_OFFSET = 3.0;
    /**
     * Scaled by the reaction's launch velocity multiplier in `launchMapped`; a multiplier of 1.5
     * gives 90 × 1.5 = 135.
     */
    private static final double MUZZLE_VELOCITY = 90.0;
    private static final ResourceLocation LAUNCHER_ID = TaovWeapons.id("hellfire_rack");
    /**
     * Passed as the default into every `PayloadReactions.hellfireRack` lookup made by `reaction`.
     */
    private static final HellfireRackPayloadReaction DEFAULT_REACTION =
            HellfireRackPayloadReaction.fallback(FIRE_INTERVAL_TICKS, 1.0);

    private BlockPos linkedDirector = BlockPos.ZERO;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;
    /**
     * Overwritten with `reaction.cooldownTicks()` after each successful launch and reported by
     * `fireCooldownTicksAfterLaunch`, so a cooldown follows the payload that was just fired.
     */
    private int lastFireCooldownTicks = FIRE_INTERVAL_TICKS;
    /**
     * Holds only projectiles whose state is a `GuidedMissileState`; an entry leaves the list when
     * it dies, changes level, stops accepting guidance, or when the list is cleared.
     */
    private final List<ProjectileHandle<?>> activeProjectiles = new ArrayList<>();

    public HellFireRackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public HellFireRackBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.HELLFIRE_RACK.get(), pos, state);
    }

    protected String defaultDeviceName() {
        return "Hellfire Rack";
    }

    @Override
    public int remainingAmmo() {
        // Only checks whether slot 0 maps to a projectile, so a stack of several mappable items
        // still reports 1.
        return hasPayload() ? 1 : 0;
    }

    @Override
    public boolean canAcceptOuterStack(@NotNull ItemStack stack) {
        return mappedPayload(stack).isPresent();
    }

    @Override
    protected @NotNull ComponentTypeId plantComponentType() {
        return PLANT_TYPE;
    }

    @Override
    public @NotNull String uiTextPrefix() {
        return "hellfire_rack";
    }

    @Override
    protected void defineLauncherState(@NotNull StateSchema.Builder builder) {
        // The director link is saved, editable, synced to UI and render, refuses null, and reads
        // and writes through `linkedDirector` and `setLinkedDirector`.
        builder.field(LINKED_DIRECTOR)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::linkedDirector, this::setLinkedDirector);
        // The HUD seat binding is saved but not synced; its setter only stores the value, and
        // lease publishing happens in `setWeaponHudBinding`.
        builder.field(HUD_SEAT)
                .persistent()
                .bind(() -> hudBinding, this::applyHudBinding);
    }

    protected void serverLazyTick() {
        publishWeaponHudLease();
    }

    @Override
    protected void serverTick() {
        // The base tick runs first and may launch, so a missile fired this tick already has its
        // guidance set by `launchMapped` before this refresh.
        super.serverTick();
        updateActiveProjectileGuidance();
    }

    @Override
    public void onChunkUnloaded() {
        // Dropping the handles here and in the next two hooks stops this rack from steering
        // projectiles it can no longer track.
        clearActiveProjectiles();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        clearActiveProjectiles();
        super.invalidate();
    }

    @Override
    public void remove() {
        clearActiveProjectiles();
        super.remove();
    }

    @Override
    public void destroy() {
        clearActiveProjectiles();
        // Only destruction also withdraws the HUD lease; unload, invalidate and remove leave it
        // alone.
        withdrawWeaponHudLease();
        super.destroy();
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        // Written through the state schema so that the bound setter `applyHudBinding` stores it as
        // persistent state; after that a binding with seats publishes the lease and an empty one
        // withdraws it.
        state().set(HUD_SEAT, binding);
        if (!binding.seats().isEmpty()) {
            publishWeaponHudLease();
        } else {
            withdrawWeaponHudLease();
        }
    }

    @Override
    protected void defineLauncherCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_LINKED_DIRECTOR, LINKED_DIRECTOR);
    }

    @Override
    protected int fireIntervalTicks() {
        return FIRE_INTERVAL_TICKS;
    }

    @Override
    protected int fireCooldownTicksAfterLaunch(@NotNull String reason) {
        // `reason` is not consulted; the value comes from the reaction of the most recent
        // successful launch.
        return lastFireCooldownTicks;
    }

    @Override
    protected boolean hasPayload() {
        return mappedPayload(payloadStack()).isPresent();
    }

    @Override
    protected boolean launchPayload(@NotNull ServerLevel level, @NotNull String reason) {
        ItemStack stack = payloadStack();
        Optional<TaovShaolibPayloadMapper.MappedProjectile> mapped = mappedPayload(stack);
        if (mapped.isEmpty()) {
            return false;
        }
        TaovShaolibPayloadMapper.MappedProjectile mappedProjectile = mapped.orElseThrow();
        HellfireRackPayloadReaction reaction = reaction(mappedProjectile);
        // Creative munitions are fired without consuming the stack
        if (creativeSpec(stack).isPresent()) {
            return launchMapped(level, mappedProjectile, reaction, reason);
        }

        // With `simulate` false the item really leaves slot 0; an empty result means nothing could
        // be extracted and no launch is tried.
        ItemStack fired = inventory().extractItem(0, 1, false);
        if (fired.isEmpty()) {
            return false;
        }
        if (!launchMapped(level, mappedProjectile, reaction, reason)) {
            // Restores the item taken above so the slot is as it was before the attempt.
            inventory().insertItem(0, fired, false);
            return false;
        }
        return true;
    }

    public @NotNull BlockPos linkedDirector() {
        return linkedDirector;
    }

    public void setLinkedDirector(@NotNull BlockPos linkedDirector) {
        this.linkedDirector = linkedDirector;
        // Marks the field dirty so the new link reaches the UI and render sync targets.
        markStateDirty(LINKED_DIRECTOR);
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        hudBinding = binding;
    }

    /**
     * Returns air for an empty slot, which tells the renderer to draw nothing. A creative munition
     * uses its own visual state, a block item uses its block, and anything else shows the hellfire
     * missile block. Each result is turned to face the rack's direction.
     */
    public @NotNull BlockState renderedPayloadState() {
        ItemStack stack = payloadStack();
        if (stack.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        Optional<CreativeMunitionSpec> creative = creativeSpec(stack);
        if (creative.isPresent()) {
            return orientPayload(creative.orElseThrow().visualBlockState()
                    .orElse(TaovWeaponBlocks.HELLFIRE_MISSILE.get().defaultBlockState()));
        }
        if (stack.getItem() instanceof BlockItem blockItem) {
            return orientPayload(blockItem.getBlock().defaultBlockState());
        }
        return orientPayload(TaovWeaponBlocks.HELLFIRE_MISSILE.get().defaultBlockState());
    }

    private boolean launchMapped(
            @NotNull ServerLevel level,
            @NotNull TaovShaolibPayloadMapper.MappedProjectile mappedProjectile,
            @NotNull HellfireRackPayloadReaction reaction,
            @NotNull String reason
    ) {
        // Position, velocity, spin and direction all come from the rack's placement, with the
        // muzzle 3 blocks out and the speed already multiplied by the reaction.
        GuidedMissileLaunchUtil.LaunchKinematics kinematics = GuidedMissileLaunchUtil.launchKinematics(
                this,
                MUZZLE_OFFSET,
                MUZZLE_VELOCITY * reaction.launchVelocityMultiplier()
        );
        Optional<ProjectileHandle<?>> handle = mappedProjectile.spawn(
                level,
                kinematics.position(),
                kinematics.velocity(),
                kinematics.angularVelocity(),
                kinematics.direction()
        );
        // A failed spawn returns false, so `launchPayload` reinserts the item.
        if (handle.isEmpty()) {
            TaovWeapons.LOGGER.warn("Hellfire rack fire failed for {}", mappedProjectile.id());
            return false;
        }
        ProjectileHandle<?> projectile = handle.orElseThrow();
        // The first guidance sample is taken at the muzzle along the launch direction. A
        // projectile without guided state still counts as launched, but it is not tracked or
        // steered afterward.
        if (!configureGuidance(projectile, guidanceSample(kinematics.position(), kinematics.direction()))) {
            TaovWeapons.LOGGER.warn("Hellfire rack spawned projectile {} without guided missile state", mappedProjectile.id());
        } else {
            activeProjectiles.add(projectile);
            projectile.requestDataSync();
        }
        Optional<BodyId> fireBody = physicsBodyId();
        // The tags are written on every spawned projectile, guided or not, recording this weapon,
        // its position, the source body, the payload id and the launch reason.
        TaovShaolibLaunchTags.write(
                projectile,
                AirWeaponIds.fromBlockEntity(this),
                worldPosition,
                TaovShaolibSourceBodies.primarySourceBodyId(fireBody),
                mappedProjectile.id(),
                reason,
                2.0
        );
        TaovShaolibSourceBodies.markSourceBodies(projectile, fireBody);
        lastFireCooldownTicks = reaction.cooldownTicks();

        // A null player sends the sound to everyone nearby. The reaction's sound variant is
        // resolved, with the rocket launch sound as the fallback.
        level.playSound(
                null,
                worldPosition,
                PayloadReactionSounds.resolve(
                        reaction.soundVariant(),
                        CBCMSSoundEvents.ROCKET_LAUNCH.getMainEvent()
                ),
                SoundSource.BLOCKS,
                1.0f,
                1.0f
        );
        onInventoryChanged();
        return true;
    }

    private @NotNull HellfireRackPayloadReaction reaction(
            @NotNull TaovShaolibPayloadMapper.MappedProjectile mappedProjectile
    ) {
        // The reaction is chosen by launcher id and projectile resource id, with
        // `DEFAULT_REACTION` as the default.
        return PayloadReactions.hellfireRack(LAUNCHER_ID, mappedProjectile.resourceId(), DEFAULT_REACTION);
    }

    private void updateActiveProjectileGuidance() {
        // Off a server level there is nothing to steer, so the tracked list is dropped.
        if (!(level instanceof ServerLevel serverLevel)) {
            clearActiveProjectiles();
            return;
        }
        // The director is looked up once per tick and shared by every tracked missile.
        HellFireDirectorBlockEntity director = resolveLinkedDirector();
        Iterator<ProjectileHandle<?>> iterator = activeProjectiles.iterator();
        while (iterator.hasNext()) {
            ProjectileHandle<?> projectile = iterator.next();
            // A dead projectile, or one now in another level, is removed through the iterator,
            // which avoids a concurrent modification.
            if (!projectile.alive() || projectile.level() != serverLevel) {
                iterator.remove();
                continue;
            }
            Vec3 position = projectile.projectile().position();
            // The missile's own velocity gives the fallback heading, with +Z passed in as the
            // direction to use when velocity cannot supply one.
            Vec3 fallbackDirection = GuidedMissileLaunchUtil.safeDirection(projectile.projectile().velocity(), new Vec3(0.0, 0.0, 1.0));
            GuidedTargetSample sample = director == null
                    ? GuidedTargetSample.fallback(position, fallbackDirection)
                    : director.currentGuidance(position, fallbackDirection);
            if (!configureGuidance(projectile, sample)) {
                iterator.remove();
            }
        }
        // The lock event is posted on every tick in which at least one missile is tracked and the
        // linked director reports a tracked body.
        if (!activeProjectiles.isEmpty() && director != null) {
            director.trackedBody().ifPresent(target -> NeoForge.EVENT_BUS.post(new TargetingActivityEvent(
                    serverLevel,
                    director.targetingSourcePosition(),
                    HellfireTargetingActivity.SOURCE_TYPE,
                    TargetingSeverity.LOCK,
                    target,
                    director.targetingSourceBodyId()
            )));
        }
    }

    private @NotNull GuidedTargetSample guidanceSample(
            @NotNull Vec3 origin,
            @NotNull Vec3 fallbackDirection
    ) {
        // Uses the same director-or-fallback choice as the per-tick refresh, but aimed from the
        // launch origin.
        HellFireDirectorBlockEntity director = resolveLinkedDirector();
        return director == null
                ? GuidedTargetSample.fallback(origin, fallbackDirection)
                : director.currentGuidance(origin, fallbackDirection);
    }

    private @Nullable HellFireDirectorBlockEntity resolveLinkedDirector() {
        // A null level or a zero link gives no director, and so does a linked position whose block
        // entity is not a director, for example after it was broken.
        if (level == null || linkedDirector.equals(BlockPos.ZERO)) {
            return null;
        }
        return level.getBlockEntity(linkedDirector) instanceof HellFireDirectorBlockEntity director ? director : null;
    }

    private boolean configureGuidance(
            @NotNull ProjectileHandle<?> handle,
            @NotNull GuidedTargetSample sample
    ) {
        // The direction is always set. A valid sample also sets target position and velocity; an
        // invalid one clears the position and zeroes the velocity. Returns false only when the
        // projectile state is not guided.
        if (handle.state() instanceof GuidedMissileState state) {
            state.setTargetDirection(sample.direction());
            if (sample.valid()) {
                state.setTargetPosition(sample.position());
                state.setTargetVelocity(sample.velocity());
            } else {
                state.clearTargetPosition();
                state.setTargetVelocity(Vec3.ZERO);
            }
            state.setGuidanceStrength(sample.strength());
            return true;
        }
        return false;
    }

    private void clearActiveProjectiles() {
        activeProjectiles.clear();
    }

    private @NotNull Optional<CreativeMunitionSpec> creativeSpec(@NotNull ItemStack stack) {
        // A stack is a creative payload only if it is a creative munition and its spec allows
        // firing from this rack; any other creative munition falls through to the hellfire
        // mapping.
        if (!CreativeMunitionItem.is(stack)) {
            return Optional.empty();
        }
        CreativeMunitionSpec spec = CreativeMunitionItem.spec(stack);
        return spec.canFireFromHellfireRack()
                ? Optional.of(spec)
                : Optional.empty();
    }

    private @NotNull Optional<TaovShaolibPayloadMapper.MappedProjectile> mappedPayload(@NotNull ItemStack stack) {
        // Shared by acceptance, `hasPayload` and launching, so all three agree on what counts as a
        // payload.
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        Optional<CreativeMunitionSpec> creative = creativeSpec(stack);
        if (creative.isPresent()) {
            CreativeMunitionSpec spec = creative.orElseThrow();
            // A creative payload maps by its munition type id plus its payload traits instead of
            // by the item itself.
            return TaovShaolibPayloadMapper.byId(spec.munitionType().id(), spec.payloadTraits());
        }
        return TaovShaolibPayloadMapper.hellfire(stack);
    }

    private @NotNull ItemStack payloadStack() {
        return inventory().getStackInSlot(0);
    }

    /**
     * Only states with a `FACING` property are rotated to the rack's direction; other states are
     * returned unchanged.
     */
    private @NotNull BlockState orientPayload(@NotNull BlockState state) {
        Direction direction = getDirection();
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.setValue(BlockStateProperties.FACING, direction);
        }
        return state;
    }
}
