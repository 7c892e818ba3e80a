/*
 * Runs a single-slot launcher that fires one guided missile at a time from its inventory slot,
 * steers it every server tick from a linked view source, and turns a second manual fire into a
 * detonation request for the missile already in flight. launchPayload maps the slot stack to a
 * projectile, takes one item unless the stack is a creative munition, and spawns through
 * launchMapped, which stores the handle in activeProjectile. serverTick then calls
 * tickActiveProjectile, which either guides the missile or repeats the detonation request until
 * the missile dies or the hold runs out. The view source position and HUD binding are persistent
 * schema fields. The HUD lease is published on lazy ticks and withdrawn on destroy or when the
 * binding has no seats.
 */
package com.brabefen.taov.weapons.content.tau;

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
import com.brabefen.taov.core.foundation.runtime.munition.MunitionFireFact;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibLaunchTags;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibSourceBodies;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.guided.GuidedMissileLaunchUtil;
import com.brabefen.taov.weapons.content.guided.GuidedMissilePayloadBlock;
import com.brabefen.taov.weapons.content.guided.GuidedTargetSample;
import com.brabefen.taov.weapons.content.guided.GuidedViewProviders;
import com.brabefen.taov.weapons.content.guided.GuidedViewSample;
import com.brabefen.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlockEntity;
import com.brabefen.taov.weapons.content.reaction.PayloadReactionSounds;
import com.brabefen.taov.weapons.content.reaction.PayloadReactions;
import com.brabefen.taov.weapons.content.reaction.TauRackPayloadReaction;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponBlocks;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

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

public class TauRackBlockEntity extends AbstractSingleSlotLauncherBlockEntity implements WeaponHudBindable {

    public static final ComponentTypeId PLANT_TYPE = ComponentTypeId.of("taov_weapons:plant/tau_rack");
    /**
     * Defaults to BlockPos.ZERO, which sampleViewSource treats as no link, so an unbound rack
     * never samples a view.
     */
    public static final StateKey<BlockPos> LINKED_VIEW_SOURCE =
            StateKey.blockPos(TaovWeapons.id("tau_rack/linked_view_source"), BlockPos.ZERO);
    public static final CommandKey<BlockPos> SET_LINKED_VIEW_SOURCE =
            CommandKey.fromState(TaovWeapons.id("tau_rack/set_linked_view_source"), LINKED_VIEW_SOURCE);
    public static final StateKey<WeaponHudBinding> HUD_SEAT = WeaponHudStateKeys.binding(TaovWeapons.id("tau_rack/hud_seat"));
    /**
     * Serves as the base fire interval, the cooldown in the fallback reaction, and the cooldown
     * set after a detonation trigger.
     */
    private static final int FIRE_INTERVAL_TICKS = 80;
    /**
     * Number of ticks the detonation request is repeated before the rack forgets the missile: 600
     * ticks is 30 seconds at 20 ticks per second.
     */
    private static final int DETONATE_HOLD_TICKS = 600;
    /**
     * After the view sample is lost, the last sampled direction is held for this many guidance
     * calls at strength 0.55.
     */
    private static final int GUIDANCE_GRACE_TICKS = 20;
    private static final double MUZZLE_OFFSET = 3.0;
    /**
     * Scaled by the reaction's launch velocity multiplier, so a multiplier of 1.5 gives 60.0.
     */
    private static final double MUZZLE_VELOCITY = 40.0;
    private static final ResourceLocation LAUNCHER_ID = TaovWeapons.id("tau_rack");
    /**
     * Passed to PayloadReactions.tauRack as the fallback reaction, with an 80-tick cooldown and
     * velocity multiplier 1.0.
     */
    private static final TauRackPayloadReaction DEFAULT_REACTION = TauRackPayloadReaction.fallback(
            FIRE_INTERVAL_TICKS,
            1.0
    );

    private BlockPos linkedViewSource = BlockPos.ZERO;

    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;

    /**
     * Handle of the missile in flight, or null when there is none; a non-null handle may point to
     * a dead projectile until the next tick clears it.
     */
    private ProjectileHandle<?> activeProjectile;
    private boolean detonateRequested;
    private int detonateHoldTicks;
    /**
     * Starts as +Z and is overwritten by every successful view sample.
     */
    private Vec3 lastGuidanceDirection = new Vec3(0.0, 0.0, 1.0);
    private int guidanceGraceTicks;
    /**
     * Set from the reaction on each launch and reset to the base interval on a detonation trigger;
     * fireCooldownTicksAfterLaunch reports it whatever the reason is.
     */
    private int lastFireCooldownTicks = FIRE_INTERVAL_TICKS;

    public TauRackBlockEntity(@NotNull BlockEntityType<?> type, @NotNull BlockPos pos, @NotNull BlockState state) {
        super(type, pos, state);
    }

    public TauRackBlockEntity(@NotNull BlockPos pos, @NotNull BlockState state) {
        this(TaovWeaponBlockEntities.TAU_RACK.get(), pos, state);
    }

    protected @NotNull String defaultDeviceName() {
        return "TAU Rack";
    }

    @Override
    public int remainingAmmo() {
        // Counts only the slot, giving 0 or 1; a missile in flight is not counted.
        return hasInventoryPayload() ? 1 : 0;
    }

    @Override
    public boolean canAcceptOuterStack(@NotNull ItemStack stack) {
        // Accepts only stacks that map to a projectile, either as a creative munition or through
        // the tau mapper.
        return mappedPayload(stack).isPresent();
    }

    @Override
    public @NotNull String uiTextPrefix() {
        return "tau_rack";
    }

    @Override
    protected @NotNull ComponentTypeId plantComponentType() {
        return PLANT_TYPE;
    }

    @Override
    protected void defineLauncherState(@NotNull StateSchema.Builder builder) {
        // The validator rejects null. Edits reach setLinkedViewSource, which marks the field dirty
        // for UI and render sync.
        builder.field(LINKED_VIEW_SOURCE)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::linkedViewSource, this::setLinkedViewSource);
        // Only persisted. Its setter is applyHudBinding, which just stores the value, so restoring
        // state does not touch the HUD lease.
        builder.field(HUD_SEAT)
                .persistent()
                .bind(() -> hudBinding, this::applyHudBinding);
    }

    protected void serverLazyTick() {
        publishWeaponHudLease();
    }

    @Override
    public void destroy() {
        withdrawWeaponHudLease();
        super.destroy();
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        // Written through the state schema so the value lands in the persisted field by its bound
        // setter.
        state().set(HUD_SEAT, binding);
        // A binding with at least one seat publishes the lease; an empty binding withdraws it.
        if (!binding.seats().isEmpty()) {
            publishWeaponHudLease();
        } else {
            withdrawWeaponHudLease();
        }
    }

    @Override
    protected void defineLauncherCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_LINKED_VIEW_SOURCE, LINKED_VIEW_SOURCE);
    }

    @Override
    protected int fireIntervalTicks() {
        return FIRE_INTERVAL_TICKS;
    }

    @Override
    protected int fireCooldownTicksAfterLaunch(@NotNull String reason) {
        return lastFireCooldownTicks;
    }

    @Override
    protected boolean canAttemptFireWhileCoolingDown(@NotNull String reason) {
        // While a missile is alive, a non-continuous fire may bypass the cooldown so that it can
        // detonate the missile. Continuous fire never bypasses it.
        return activeProjectileAlive() && !"continuous".equals(reason);
    }

    @Override
    protected boolean hasPayload() {
        // A live missile counts as payload even with an empty slot, so a fire attempt still
        // reaches launchPayload and can trigger detonation.
        return activeProjectileAlive() || hasInventoryPayload();
    }

    @Override
    protected boolean launchPayload(@NotNull ServerLevel level, @NotNull String reason) {
        // Firing again while a missile is in flight detonates it instead of launching a new one
        if (activeProjectileAlive()) {
            // Continuous fire never detonates the missile and never launches a second one.
            if ("continuous".equals(reason)) {
                return false;
            }
            // After a detonation trigger the cooldown falls back to the 80-tick base interval
            // rather than to the reaction's value.
            lastFireCooldownTicks = FIRE_INTERVAL_TICKS;
            requestActiveDetonation();
            return true;
        }
        // Drops any dead handle and its detonation state before a new launch.
        clearActiveProjectile();
        ItemStack stack = payloadStack();
        Optional<TaovShaolibPayloadMapper.MappedProjectile> mapped = mappedPayload(stack);
        if (mapped.isEmpty()) {
            return false;
        }
        TaovShaolibPayloadMapper.MappedProjectile mappedProjectile = mapped.orElseThrow();
        TauRackPayloadReaction reaction = reaction(mappedProjectile);
        // Creative munitions fire without consuming the slot.
        if (creativeSpec(stack).isPresent()) {
            return launchMapped(level, mappedProjectile, reaction, reason);
        }
        // One item is extracted first. If the spawn fails, it is inserted back below, so a failed
        // launch costs no ammo.
        ItemStack fired = inventory().extractItem(0, 1, false);
        if (fired.isEmpty()) {
            return false;
        }
        if (!launchMapped(level, mappedProjectile, reaction, reason)) {
            inventory().insertItem(0, fired, false);
            return false;
        }
        return true;
    }

    @Override
    protected void serverTick() {
        super.serverTick();
        // Runs after the base tick so guidance and detonation see this tick's fire results.
        tickActiveProjectile();
    }

    public @NotNull BlockPos linkedViewSource() {
        return linkedViewSource;
    }

    public void setLinkedViewSource(@NotNull BlockPos linkedViewSource) {
        this.linkedViewSource = linkedViewSource;
        // Marks the field dirty so a direct call also syncs to UI and render.
        markStateDirty(LINKED_VIEW_SOURCE);
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        this.hudBinding = binding;
    }

    /**
     * Returns air for an empty slot. A creative munition uses its visual state, or the TAU missile
     * if it has none; a block item uses its own block; anything else uses the TAU missile. Every
     * non-air result is turned toward the rack's facing.
     */
    public @NotNull BlockState renderedPayloadState() {
        ItemStack stack = payloadStack();
        if (stack.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        Optional<CreativeMunitionSpec> creative = creativeSpec(stack);
        if (creative.isPresent()) {
            return orientPayload(creative.orElseThrow()
                    .visualBlockState()
                    .orElse(TaovWeaponBlocks.TAU_MISSILE.get().defaultBlockState()));
        }
        if (stack.getItem() instanceof BlockItem blockItem) {
            return orientPayload(blockItem.getBlock().defaultBlockState());
        }
        return orientPayload(TaovWeaponBlocks.TAU_MISSILE.get().defaultBlockState());
    }

    private boolean launchMapped(
            @NotNull ServerLevel level,
            @NotNull TaovShaolibPayloadMapper.MappedProjectile mappedProjectile,
            @NotNull TauRackPayloadReaction reaction,
            @NotNull String reason
    ) {
        // Places the muzzle 3 blocks out. With the default multiplier 1.0 the speed is 40.0.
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
        // Returning false makes launchPayload put the extracted item back.
        if (handle.isEmpty()) {
            TaovWeapons.LOGGER.warn("TAU rack fire failed for {}", mappedProjectile.id());
            return false;
        }
        // Records the new missile, clears leftover detonation state, then aims it at once, using
        // the launch direction as fallback.
        activeProjectile = handle.orElseThrow();
        detonateRequested = false;
        detonateHoldTicks = 0;
        applyGuidance(activeProjectile, guidanceSample(activeProjectile.projectile().position(), kinematics.direction()));
        Optional<BodyId> fireBody = physicsBodyId();
        Optional<UUID> fireBodyId = TaovShaolibSourceBodies.primarySourceBodyId(fireBody);
        // Tags the projectile with the rack's identity, position, source body, munition id and
        // fire reason.
        TaovShaolibLaunchTags.write(
                activeProjectile,
                AirWeaponIds.fromBlockEntity(this),
                worldPosition,
                fireBodyId,
                mappedProjectile.id(),
                reason,
                2.0
        );
        // Marks the rack's physics body as the missile's source body.
        TaovShaolibSourceBodies.markSourceBodies(activeProjectile, fireBody);
        // Posts a fire event on the NeoForge bus, carrying the projectile, source body id and
        // launch position.
        NeoForge.EVENT_BUS.post(new MunitionFireFact(activeProjectile, fireBodyId, kinematics.position()));
        // Stores the reaction's cooldown for fireCooldownTicksAfterLaunch to report.
        lastFireCooldownTicks = reaction.cooldownTicks();
        // Plays the reaction's sound variant, or the rocket launch sound when the variant does not
        // resolve.
        level.playSound(
                null,
                worldPosition,
                PayloadReactionSounds.resolve(reaction.soundVariant(), CBCMSSoundEvents.ROCKET_LAUNCH.getMainEvent()),
                SoundSource.BLOCKS,
                1.0F,
                1.0F
        );
        // Called after every successful launch, including creative ones whose slot is unchanged.
        onInventoryChanged();
        return true;
    }

    private @NotNull TauRackPayloadReaction reaction(@NotNull TaovShaolibPayloadMapper.MappedProjectile mappedProjectile) {
        // Looks the reaction up by launcher id and projectile resource id, falling back to
        // DEFAULT_REACTION.
        return PayloadReactions.tauRack(LAUNCHER_ID, mappedProjectile.resourceId(), DEFAULT_REACTION);
    }

    private void tickActiveProjectile() {
        if (activeProjectile == null) {
            return;
        }
        // A dead missile is forgotten, so hasPayload then depends on the slot alone.
        if (!activeProjectile.alive()) {
            clearActiveProjectile();
            return;
        }
        // Once detonation is requested, guidance stops and the request is repeated every tick. The
        // counter reaches 601 on the 601st tick, and the handle is then dropped even if the
        // missile is still alive.
        if (detonateRequested) {
            requestDetonateIfArmed(activeProjectile);
            detonateHoldTicks++;
            if (detonateHoldTicks > DETONATE_HOLD_TICKS) {
                clearActiveProjectile();
            }
            return;
        }
        // During flight the fallback is the rack's current front, not the launch direction.
        applyGuidance(activeProjectile, guidanceSample(activeProjectile.projectile().position(), fallbackDirection()));
    }

    /**
     * Sends the request at once as well as marking it, so it does not wait for the next tick.
     */
    private void requestActiveDetonation() {
        detonateRequested = true;
        detonateHoldTicks = 0;
        if (activeProjectile != null && activeProjectile.alive()) {
            requestDetonateIfArmed(activeProjectile);
        }
    }

    private void requestDetonateIfArmed(@NotNull ProjectileHandle<?> handle) {
        // Projectiles without guided missile state are left alone.
        if (handle.state() instanceof GuidedMissileState state) {
            state.requestDetonateIfArmed();
            handle.requestDataSync();
        }
    }

    /**
     * Steers by direction alone: the target position is cleared and the ray, direction, target
     * velocity and strength come from the sample. A data sync follows every update.
     */
    private void applyGuidance(@NotNull ProjectileHandle<?> handle, @NotNull GuidedTargetSample sample) {
        if (handle.state() instanceof GuidedMissileState state) {
            state.setGuidanceRay(sample.rayOrigin(), sample.direction());
            state.setTargetDirection(sample.direction());
            state.clearTargetPosition();
            state.setTargetVelocity(sample.velocity());
            state.setGuidanceStrength(sample.strength());
            handle.requestDataSync();
        }
    }

    /**
     * Picks from three tiers. A live view sample sets the direction, stores it and resets the
     * grace counter to 20. Without a sample, the next 20 calls reuse the stored direction at
     * strength 0.55. The 21st call uses the fallback at strength 0.25.
     */
    private @NotNull GuidedTargetSample guidanceSample(@NotNull Vec3 origin, @NotNull Vec3 fallbackDirection) {
        Optional<GuidedViewSample> sample = sampleViewSource();
        if (sample.isPresent()) {
            GuidedViewSample view = sample.orElseThrow();
            Vec3 direction = view.absForward();
            lastGuidanceDirection = direction;
            guidanceGraceTicks = GUIDANCE_GRACE_TICKS;
            return GuidedTargetSample.direction(view.origin(), direction, view.strength());
        }
        if (guidanceGraceTicks > 0) {
            guidanceGraceTicks--;
            return GuidedTargetSample.direction(origin, lastGuidanceDirection, 0.55F);
        }
        return GuidedTargetSample.direction(origin, fallbackDirection, 0.25F);
    }

    private @NotNull Optional<GuidedViewSample> sampleViewSource() {
        // An unplaced rack has no level, and a link left at BlockPos.ZERO means unbound.
        if (level == null || linkedViewSource.equals(BlockPos.ZERO)) {
            return Optional.empty();
        }
        return GuidedViewProviders.sample(level, linkedViewSource);
    }

    private boolean activeProjectileAlive() {
        return activeProjectile != null && activeProjectile.alive();
    }

    private void clearActiveProjectile() {
        activeProjectile = null;
        detonateRequested = false;
        detonateHoldTicks = 0;
    }

    private boolean hasInventoryPayload() {
        return mappedPayload(payloadStack()).isPresent();
    }

    private @NotNull Optional<CreativeMunitionSpec> creativeSpec(@NotNull ItemStack stack) {
        if (!CreativeMunitionItem.is(stack)) {
            return Optional.empty();
        }
        CreativeMunitionSpec spec = CreativeMunitionItem.spec(stack);
        // A creative munition that may not fire from a TAU rack yields empty here, so
        // mappedPayload then treats it as an ordinary stack.
        return spec.canFireFromTauRack() ? Optional.of(spec) : Optional.empty();
    }

    private @NotNull Optional<TaovShaolibPayloadMapper.MappedProjectile> mappedPayload(@NotNull ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        Optional<CreativeMunitionSpec> creative = creativeSpec(stack);
        if (creative.isPresent()) {
            CreativeMunitionSpec spec = creative.orElseThrow();
            // Creative munitions map by their munition type id and payload traits; all other
            // stacks go through the tau mapper.
            return TaovShaolibPayloadMapper.byId(spec.munitionType().id(), spec.payloadTraits());
        }
        return TaovShaolibPayloadMapper.tau(stack);
    }

    private @NotNull ItemStack payloadStack() {
        return inventory().getStackInSlot(0);
    }

    private @NotNull Vec3 fallbackDirection() {
        // Falls back to +Z when the front vector cannot serve as a direction.
        return GuidedMissileLaunchUtil.safeDirection(
                GuidedMissileLaunchUtil.toVec3(front()),
                new Vec3(0.0, 0.0, 1.0)
        );
    }

    private @NotNull BlockState orientPayload(@NotNull BlockState state) {
        Direction direction = getDirection();
        // Only states with a FACING property are rotated; all others are returned unchanged.
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.setValue(BlockStateProperties.FACING, direction);
        }
        return state;
    }
}
