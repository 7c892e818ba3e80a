/*
 * Runs the server side of a rocket pod, a launcher whose one slot holds either a rocket tube or a
 * creative munition item. Each shot fires one mapped projectile from a muzzle placed along the
 * pod's front, in world space taken from the physics body the pod sits on. A successful launch
 * pops a rocket (creative stock is never consumed), adds heat, stores the reaction's cooldown for
 * fireCooldownTicksAfterLaunch to return, and posts a fire fact. Heat cools one point per server
 * tick before the inherited tick logic, and going past the limit latches an overheat lockout. The
 * same slot also feeds the pod and rocket block states the renderer draws.
 */
package com.brabefen.taov.weapons.content.rocketpod;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.core.airweapon.identity.AirWeaponIds;
import com.brabefen.taov.core.foundation.block.FullRotationBlock;
import com.brabefen.taov.core.foundation.runtime.munition.MunitionFireFact;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibLaunchTags;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibSourceBodies;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlockEntity;
import com.brabefen.taov.weapons.content.reaction.PayloadReactionSounds;
import com.brabefen.taov.weapons.content.reaction.PayloadReactions;
import com.brabefen.taov.weapons.content.reaction.RocketPodPayloadReaction;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponBlocks;
import com.brabefen.taov.weapons.registry.TaovWeaponSoundEvents;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;
import com.brabefen.taov.weapons.weaponhud.event.OverheatTriggeredHudEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RocketPodBlockEntity extends AbstractSingleSlotLauncherBlockEntity implements WeaponHudBindable {

    /**
     * Ticks between shots. It is also the starting value of lastFireCooldownTicks and the first
     * two arguments of DEFAULT_REACTION.
     */
    public static final int FIRE_INTERVAL_TICKS = 3;
    public static final int HEAT_PER_SHOT = 9;
    public static final int HEAT_COOLDOWN_PER_TICK = 1;
    /**
     * Heat at or above this blocks firing. Going past it, not merely reaching it, jumps heat to
     * HEAT_LIMIT + OVERHEAT_PENALTY = 360 and sets the latch.
     */
    public static final int HEAT_LIMIT = 60;
    /**
     * Cooling at 1 per tick, a latched pod needs 360 ticks to reach zero, plus one more tick to
     * clear the latch.
     */
    public static final int OVERHEAT_PENALTY = 300;
    /**
     * Distance from the pod's model position to the muzzle, measured along frontLocal before the
     * model-to-world conversion.
     */
    public static final double MUZZLE_OFFSET = 3.0;
    /**
     * Speed along the firing direction before the reaction multiplier and SECONDS_TO_TICKS are
     * applied; 5.0 × 0.05 gives 0.25 per tick from a still body.
     */
    public static final double MUZZLE_VELOCITY = 5.0;
    public static final ComponentTypeId PLANT_TYPE = ComponentTypeId.of("taov_weapons:plant/rocket_pod");
    public static final StateKey<Integer> HEAT =
            StateKey.integer(TaovWeapons.id("rocket_pod/heat"), 0);
    public static final StateKey<Boolean> HEAT_LATCHED =
            StateKey.bool(TaovWeapons.id("rocket_pod/heat_latched"), false);
    public static final StateKey<WeaponHudBinding> HUD_SEAT =
            WeaponHudStateKeys.binding(TaovWeapons.id("rocket_pod/hud_seat"));

    /**
     * Converts per-second rates to per-tick ones, since 1/20 of a second is one tick.
     */
    private static final double SECONDS_TO_TICKS = 0.05;
    /**
     * Compared against squared length, so a front vector shorter than 1e-4 counts as degenerate.
     */
    private static final double DIRECTION_EPSILON = 1.0e-8;
    private static final ResourceLocation LAUNCHER_ID = TaovWeapons.id("rocket_pod");
    /**
     * Passed to PayloadReactions.rocketPod as the fallback reaction for any projectile.
     */
    private static final RocketPodPayloadReaction DEFAULT_REACTION =
            RocketPodPayloadReaction.fallback(FIRE_INTERVAL_TICKS, FIRE_INTERVAL_TICKS, HEAT_PER_SHOT, 1.0, 1.0);

    private int heat;
    private boolean heatLatched = false;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;
    /**
     * Cooldown chosen by the most recent successful launch. fireCooldownTicksAfterLaunch returns
     * it whatever reason it is given.
     */
    private int lastFireCooldownTicks = FIRE_INTERVAL_TICKS;

    public RocketPodBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public RocketPodBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.ROCKET_POD.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Rocket Pod";
    }

    @Override
    public int remainingAmmo() {
        // A creative item that can fire from a rocket pod always reports a full tube.
        if (creativeSpec(tubeStack()).isPresent()) {
            return RocketPodTubeInventory.MAX_SIZE;
        }
        return RocketPodTubeInventory.count(tubeStack());
    }

    @Override
    public boolean canAcceptOuterStack(@NotNull ItemStack stack) {
        // Accepts real tubes, and creative items only when their spec allows rocket-pod fire.
        return RocketPodTubeInventory.isTube(stack) || creativeSpec(stack).isPresent();
    }

    @Override
    public @NotNull String uiTextPrefix() {
        return "rocket_pod";
    }

    @Override
    protected @NotNull ComponentTypeId plantComponentType() {
        return PLANT_TYPE;
    }

    @Override
    protected boolean redstoneFiresContinuously() {
        return true;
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
    protected void defineLauncherState(@NotNull StateSchema.Builder builder) {
        // HEAT and HEAT_LATCHED are declared runtime and synced to render, while HUD_SEAT is
        // declared persistent with no sync target.
        builder.field(HEAT)
                .runtime()
                .sync(SyncTarget.RENDER)
                .bind(this::heat, this::applyHeat);
        builder.field(HEAT_LATCHED)
                .runtime()
                .sync(SyncTarget.RENDER)
                .bind(this::heatLatched, this::applyHeatLatched);
        builder.field(HUD_SEAT)
                .persistent()
                .bind(() -> hudBinding, this::applyHudBinding);
    }

    @Override
    protected void serverTick() {
        // Cooling runs before the inherited tick logic, so anything that tick does sees heat
        // already lowered by one.
        coolDown();
        super.serverTick();
    }

    @Override
    protected void serverLazyTick() {
        // Republishes the HUD lease on each lazy tick, not only when the binding changes.
        publishWeaponHudLease();
    }

    @Override
    public void destroy() {
        // Withdraws the HUD lease before the base teardown runs.
        withdrawWeaponHudLease();
        super.destroy();
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        // Stored through the HUD_SEAT state field rather than by assigning hudBinding directly. A
        // binding with no seats withdraws the lease instead of publishing it.
        state().set(HUD_SEAT, binding);
        if (!binding.seats().isEmpty()) {
            publishWeaponHudLease();
        } else {
            withdrawWeaponHudLease();
        }
    }

    @Override
    protected boolean hasPayload() {
        // Reports no payload while overheated, even with rockets loaded.
        return remainingAmmo() > 0 && !overheated();
    }

    @Override
    protected boolean launchPayload(@NotNull ServerLevel level, @NotNull String reason) {
        // Re-checks overheat so a direct call cannot fire while hot or latched.
        if (overheated()) {
            return false;
        }
        ItemStack tube = tubeStack();
        Optional<CreativeMunitionSpec> creative = creativeSpec(tube);
        // Creative path: the projectile is mapped from the spec's munition type id and traits, and
        // nothing is removed from the slot.
        if (creative.isPresent()) {
            Optional<TaovShaolibPayloadMapper.MappedProjectile> mapped =
                    TaovShaolibPayloadMapper.byId(creative.orElseThrow().munitionType().id(), creative.orElseThrow().payloadTraits());
            if (mapped.isEmpty()) {
                TaovWeapons.LOGGER.warn(
                        "Rocket pod cannot map creative payload {}",
                        creative.orElseThrow().munitionType().id()
                );
                return false;
            }
            TaovShaolibPayloadMapper.MappedProjectile mappedProjectile = mapped.orElseThrow();
            return launchMapped(level, mappedProjectile, reaction(mappedProjectile), reason);
        }
        // Peeks before popping so that an item which cannot be mapped stays in the tube.
        ItemStack projectileStack = RocketPodTubeInventory.peek(tube, level.registryAccess());
        if (projectileStack.isEmpty()) {
            return false;
        }
        Optional<TaovShaolibPayloadMapper.MappedProjectile> maybeProjectile =
                TaovShaolibPayloadMapper.rocket(projectileStack);
        if (maybeProjectile.isEmpty()) {
            TaovWeapons.LOGGER.warn(
                    "Rocket pod cannot map payload item {}",
                    BuiltInRegistries.ITEM.getKey(projectileStack.getItem())
            );
            return false;
        }
        // The rocket is removed only after mapping has succeeded.
        ItemStack firedStack = RocketPodTubeInventory.pop(tube, level.registryAccess(), false);
        if (firedStack.isEmpty()) {
            return false;
        }
        TaovShaolibPayloadMapper.MappedProjectile mappedProjectile = maybeProjectile.orElseThrow();
        if (!launchMapped(level, mappedProjectile, reaction(mappedProjectile), reason)) {
            // A failed spawn puts the popped rocket back, so a failed shot costs no ammo.
            RocketPodTubeInventory.insert(tube, firedStack, level.registryAccess(), false);
            return false;
        }
        return true;
    }

    /**
     * Spawns the projectile with kinematics scaled by the reaction's velocity multiplier. Only
     * when a handle comes back does it tag the projectile, mark source bodies, post
     * MunitionFireFact, add the reaction's heat, store the next cooldown and play the sound. When
     * spawning fails it returns false and changes none of this state.
     */
    private boolean launchMapped(
            @NotNull ServerLevel level,
            @NotNull TaovShaolibPayloadMapper.MappedProjectile mappedProjectile,
            @NotNull RocketPodPayloadReaction reaction,
            @NotNull String reason
    ) {
        LaunchKinematics kinematics = launchKinematics(reaction.launchVelocityMultiplier());
        Optional<ProjectileHandle<?>> handle = mappedProjectile.spawn(
                level,
                kinematics.position(),
                kinematics.velocity(),
                kinematics.angularVelocity(),
                kinematics.direction()
        );
        if (handle.isEmpty()) {
            TaovWeapons.LOGGER.warn("Rocket pod fire failed for {}", mappedProjectile.id());
            return false;
        }
        ProjectileHandle<?> projectile = handle.orElseThrow();
        Optional<BodyId> fireBody = physicsBodyId();
        // The source body id is derived from the pod's own physics body, if it has one, and is
        // reused for both the launch tags and the fire fact.
        Optional<UUID> fireBodyId = TaovShaolibSourceBodies.primarySourceBodyId(fireBody);
        TaovShaolibLaunchTags.write(
                projectile,
                AirWeaponIds.fromBlockEntity(this),
                worldPosition,
                fireBodyId,
                mappedProjectile.id(),
                reason,
                2.0
        );
        TaovShaolibSourceBodies.markSourceBodies(projectile, fireBody);
        NeoForge.EVENT_BUS.post(new MunitionFireFact(projectile, fireBodyId, kinematics.position()));
        addHeat(reaction.heatPerShot());
        // A "burst" reason selects the reaction's burst cooldown, and any other reason selects its
        // normal cooldown.
        lastFireCooldownTicks = "burst".equals(reason)
                ? reaction.burstCooldownTicks()
                : reaction.cooldownTicks();
        // The sound comes from the reaction's variant, falling back to the AT4 fire sound. The
        // null player means no nearby player is excluded.
        level.playSound(
                null,
                worldPosition,
                PayloadReactionSounds.resolve(reaction.soundVariant(), TaovWeaponSoundEvents.AT4_FIRE.get()),
                SoundSource.BLOCKS,
                1.0f,
                1.0f
        );
        // Runs on each successful launch, creative ones included, after any pop from the tube.
        onInventoryChanged();
        return true;
    }

    private @NotNull RocketPodPayloadReaction reaction(@NotNull TaovShaolibPayloadMapper.MappedProjectile mappedProjectile) {
        // Looks up reaction data keyed by this launcher's id and the projectile's resource id.
        return PayloadReactions.rocketPod(LAUNCHER_ID, mappedProjectile.resourceId(), DEFAULT_REACTION);
    }

    public @NotNull BlockState renderedPodState() {
        ItemStack tube = tubeStack();
        // An empty or unusable slot gives air, which the renderer skips.
        if (!RocketPodTubeInventory.isTube(tube) && creativeSpec(tube).isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        // The tube block takes the pod's facing, axis and flip so that it lines up with the pod.
        return copyFullRotation(TaovWeaponBlocks.ROCKET_POD_TUBE.get().defaultBlockState());
    }

    public @NotNull List<BlockState> renderedRocketStates() {
        // The level is needed for registry access when reading tube contents; without it there is
        // nothing to draw.
        if (level == null) {
            return List.of();
        }
        Direction direction = getDirection();
        ItemStack tube = tubeStack();
        Optional<CreativeMunitionSpec> creative = creativeSpec(tube);
        // Creative stock shows a full pod of its visual block, otherwise the tube's actual
        // contents are shown. Each state is then turned to face the pod's direction.
        List<BlockState> states = creative.map(this::virtualFullPodStates)
                .orElseGet(() -> RocketPodTubeInventory.renderedStates(tube, level.registryAccess()));
        return states.stream()
                .map(state -> orientProjectile(direction, state))
                .toList();
    }

    private @NotNull List<BlockState> virtualFullPodStates(@NotNull CreativeMunitionSpec spec) {
        // Falls back to the tube block when the spec has no visual state.
        BlockState state = spec.visualBlockState().orElseGet(() -> TaovWeaponBlocks.ROCKET_POD_TUBE.get().defaultBlockState());
        List<BlockState> states = new ArrayList<>(RocketPodTubeInventory.MAX_SIZE);
        for (int i = 0; i < RocketPodTubeInventory.MAX_SIZE; i++) {
            states.add(state);
        }
        return states;
    }

    /**
     * Empty unless the stack is a creative munition item whose spec can fire from a rocket pod.
     * Ammo count, acceptance, firing and rendering all use it.
     */
    private @NotNull Optional<CreativeMunitionSpec> creativeSpec(@NotNull ItemStack stack) {
        if (!CreativeMunitionItem.is(stack)) {
            return Optional.empty();
        }
        CreativeMunitionSpec spec = CreativeMunitionItem.spec(stack);
        return spec.canFireFromRocketPod() ? Optional.of(spec) : Optional.empty();
    }

    private @NotNull ItemStack tubeStack() {
        // Slot 0 is the launcher's only slot and holds the tube.
        return inventory().getStackInSlot(0);
    }

    public int heat() {
        return heat;
    }

    public boolean heatLatched() {
        return heatLatched;
    }

    public boolean overheated() {
        // Either condition blocks firing. Heat of exactly 60 blocks without latching and clears
        // after one tick of cooling.
        return heat >= HEAT_LIMIT || heatLatched;
    }

    private void addHeat(int heatPerShot) {
        // Negative heat per shot counts as zero. For example, 54 + 9 = 63 is over 60, so heat
        // becomes 360 and the latch is set, while 51 + 9 = 60 blocks further shots without
        // latching.
        int nextHeat = heat + Math.max(0, heatPerShot);
        boolean nextLatched = heatLatched;
        if (nextHeat > HEAT_LIMIT) {
            nextHeat = HEAT_LIMIT + OVERHEAT_PENALTY;
            nextLatched = true;
        }
        setHeatState(nextHeat, nextLatched);
    }

    private void coolDown() {
        int nextHeat = heat;
        boolean nextLatched = heatLatched;
        // The latch clears only on a tick that starts with heat already at zero, which is one tick
        // after heat reaches zero.
        if (heat > 0) {
            nextHeat = Math.max(0, heat - HEAT_COOLDOWN_PER_TICK);
        } else {
            nextLatched = false;
        }
        setHeatState(nextHeat, nextLatched);
    }

    private void setHeatState(int nextHeat, boolean nextLatched) {
        // Computed before any field changes, so the HUD event fires once, on the tick the latch
        // goes from off to on.
        boolean triggered = !heatLatched && nextLatched;
        // Each field is marked dirty only when its value actually changes, and heat is clamped so
        // it never goes negative.
        if (heat != nextHeat) {
            heat = Math.max(0, nextHeat);
            markStateDirty(HEAT);
        }
        if (heatLatched != nextLatched) {
            heatLatched = nextLatched;
            markStateDirty(HEAT_LATCHED);
        }
        if (triggered) {
            WeaponHudService.emit(this, new OverheatTriggeredHudEvent());
        }
    }

    /**
     * Setter bound to HEAT in defineLauncherState. Unlike setHeatState, it marks nothing dirty and
     * emits no HUD event.
     */
    private void applyHeat(int value) {
        heat = Math.max(0, value);
    }

    private void applyHeatLatched(boolean value) {
        heatLatched = value;
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        hudBinding = binding;
    }

    /**
     * Builds world-space launch values from the pod's physics body. The muzzle is offset from the
     * model position along the front and converted model to body to world, and the front axis is
     * rotated into world space for the direction.
     */
    private @NotNull LaunchKinematics launchKinematics(double velocityMultiplier) {
        PhysicsBodyView view = readSelfPhysics();
        Vector3d baseModel = positionModel();
        Vector3d muzzleModel = new Vector3d(baseModel).add(frontLocal().mul(MUZZLE_OFFSET, new Vector3d()));
        Vector3d muzzleBody = view.modelToBodyPosition(muzzleModel, new Vector3d());
        Vector3d position = view.bodyToWorld().transformPosition(muzzleBody, new Vector3d());
        Vector3d direction = view.bodyToWorld().transformDirection(new Vector3d(frontLocal()), new Vector3d());
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            // Falls back to +Z when the rotated front is degenerate, so normalising never divides
            // by zero.
            direction.set(0.0, 0.0, 1.0);
        } else {
            direction.normalize();
        }
        // Body spin is per second; the projectile receives it per tick.
        Vector3d angularVelocity = new Vector3d(view.omega()).mul(SECONDS_TO_TICKS);
        Vector3d velocity = new Vector3d(direction).mul(MUZZLE_VELOCITY * velocityMultiplier);
        Vector3d radiusWorld = view.bodyToWorld().transformDirection(
                new Vector3d(muzzleBody),
                new Vector3d()
        );
        // omega × r adds the tangential speed of the muzzle. The lever arm r runs from the body's
        // centre of mass (the body-space origin) to the muzzle, rotated into world space.
        velocity.add(new Vector3d(view.omega()).cross(radiusWorld));
        velocity.add(view.velocity());
        // Scales muzzle, tangential and body velocity together, so all three are treated as
        // per-second values. A still body with multiplier 1 gives 0.25 along the direction.
        velocity.mul(SECONDS_TO_TICKS);
        return new LaunchKinematics(toVec3(position), toVec3(velocity), toVec3(angularVelocity), toVec3(direction));
    }

    /**
     * Copies each of FACING, axis and flip from the pod's own state only where both states define
     * it, leaving every other property of the target unchanged.
     */
    private @NotNull BlockState copyFullRotation(@NotNull BlockState state) {
        BlockState source = getBlockState();
        if (state.hasProperty(BlockStateProperties.FACING) && source.hasProperty(BlockStateProperties.FACING)) {
            state = state.setValue(BlockStateProperties.FACING, source.getValue(BlockStateProperties.FACING));
        }
        if (state.hasProperty(FullRotationBlock.AXIS_ALONG_FIRST_COORDINATE)
                && source.hasProperty(FullRotationBlock.AXIS_ALONG_FIRST_COORDINATE)) {
            state = state.setValue(
                    FullRotationBlock.AXIS_ALONG_FIRST_COORDINATE,
                    source.getValue(FullRotationBlock.AXIS_ALONG_FIRST_COORDINATE)
            );
        }
        if (state.hasProperty(FullRotationBlock.FLIPPED) && source.hasProperty(FullRotationBlock.FLIPPED)) {
            state = state.setValue(FullRotationBlock.FLIPPED, source.getValue(FullRotationBlock.FLIPPED));
        }
        return state;
    }

    /**
     * Points a rocket's FACING at the pod's direction; states without FACING are returned
     * unchanged.
     */
    private static @NotNull BlockState orientProjectile(@NotNull Direction direction, @NotNull BlockState state) {
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.setValue(BlockStateProperties.FACING, direction);
        }
        return state;
    }

    private static @NotNull Vec3 toVec3(@NotNull Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * World-space values handed to the projectile spawn as one bundle.
     */
    private record LaunchKinematics(
            Vec3 position,
            Vec3 velocity,
            Vec3 angularVelocity,
            Vec3 direction
    ) {
    }
}
