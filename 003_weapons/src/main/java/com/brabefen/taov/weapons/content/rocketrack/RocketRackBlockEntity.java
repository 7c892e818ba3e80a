/*
 * Holds one munition stack in slot 0, sorts it into a payload mode and checks that mode against an
 * editable bitmask before it counts as loaded or fireable. On fire, launchPayload maps the stack
 * to a projectile and launchMapped spawns it. launchKinematics places the projectile at a muzzle
 * point and gives it velocity carried over from the physics body the rack sits on. The mask and
 * HUD binding are state-schema fields bound to this object's own fields, and a registered command
 * lets the UI write the mask. The HUD lease is published on lazy ticks and when seats are bound,
 * and withdrawn when seats are cleared or the block is destroyed. renderedPayloadState supplies
 * the block the client renderer draws.
 */
package com.brabefen.taov.weapons.content.rocketrack;

import com.brabefen.shaolib.api.projectile.ProjectileHandle;
import com.brabefen.synaxis.foundation.cimulink.core.component.ComponentTypeId;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.core.airweapon.identity.AirWeaponIds;
import com.brabefen.taov.core.foundation.runtime.munition.MunitionFireFact;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibLaunchTags;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibPayloadMapper.MappedProjectile;
import com.brabefen.taov.weapons.air.shaolib.TaovShaolibSourceBodies;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionSpec;
import com.brabefen.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlockEntity;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.registry.TaovWeaponSoundEvents;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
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
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RocketRackBlockEntity extends AbstractSingleSlotLauncherBlockEntity implements WeaponHudBindable {
    public static final ComponentTypeId PLANT_TYPE = ComponentTypeId.of("taov_weapons:plant/rocket_rack");
    /**
     * Holds one bit per payload mode (1 << id). Its default sets all four bits, which is 15, so
     * every mode is accepted.
     */
    public static final StateKey<Integer> ACCEPTED_PAYLOAD_MASK = StateKey.integer(
        TaovWeapons.id("rocket_rack/accepted_payload_mask"),
        RocketRackPayloadMode.defaultMask()
    );
    /**
     * Derived from the state key, and registered below as a plain set-field command on that key.
     */
    public static final CommandKey<Integer> SET_ACCEPTED_PAYLOAD_MASK = CommandKey.fromState(
        TaovWeapons.id("rocket_rack/set_accepted_payload_mask"),
        ACCEPTED_PAYLOAD_MASK
    );
    public static final StateKey<WeaponHudBinding> HUD_SEAT = WeaponHudStateKeys.binding(
        TaovWeapons.id("rocket_rack/hud_seat")
    );
    /**
     * At 20 ticks per second, 80 ticks is a 4 s cooldown for rockets and 240 ticks is 12 s for
     * bombs.
     */
    private static final int ROCKET_COOLDOWN_TICKS = 80;
    private static final int BOMB_COOLDOWN_TICKS = 240;
    /**
     * Distance in model units from the base position to the muzzle, measured along the front
     * direction.
     */
    private static final double MUZZLE_OFFSET = 3.0D;
    /**
     * Muzzle speeds are per second and are multiplied by SECONDS_TO_TICKS later, so a rocket
     * leaves at 10 * 0.05 = 0.5 units per tick relative to its carrier.
     */
    private static final double ROCKET_MUZZLE_VELOCITY = 10.0D;
    private static final double BOMB_MUZZLE_VELOCITY = 4.0D;
    private static final double SECONDS_TO_TICKS = 0.05D;
    /**
     * Threshold on the squared length of the transformed front vector; below it the direction
     * counts as degenerate.
     */
    private static final double DIRECTION_EPSILON = 1.0E-8D;

    /**
     * Backing value for ACCEPTED_PAYLOAD_MASK; the state schema reads and writes it through the
     * bound getter and setter.
     */
    private int acceptedPayloadMask = RocketRackPayloadMode.defaultMask();
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;

    public RocketRackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public RocketRackBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.ROCKET_RACK.get(), pos, state);
    }

    protected String defaultDeviceName() {
        return "Rocket Rack";
    }

    @Override
    public int remainingAmmo() {
        // The slot counts as one ready shot whatever its stack size, and as none when the stack is
        // not accepted by the current mask.
        return hasPayload() ? 1 : 0;
    }

    @Override
    public boolean canAcceptOuterStack(@NotNull ItemStack stack) {
        // An empty or unrecognised stack gives no mode and is refused. A recognised stack is
        // refused too when its mode's bit is cleared in the mask.
        return payloadModeForStack(stack).filter(this::acceptsPayloadMode).isPresent();
    }

    @Override
    public @NotNull String uiTextPrefix() {
        return "rocket_rack";
    }

    @Override
    public @NotNull Optional<ModeToggleGroupConfig> modeToggleGroupConfig() {
        // Each toggle option uses the mode's bit as its value, so the UI flips single bits in
        // ACCEPTED_PAYLOAD_MASK through SET_ACCEPTED_PAYLOAD_MASK, in UI order rather than
        // declaration order.
        return Optional.of(new ModeToggleGroupConfig(
            ACCEPTED_PAYLOAD_MASK,
            SET_ACCEPTED_PAYLOAD_MASK,
            RocketRackPayloadMode.uiOrder().stream()
                .map(mode -> new ModeToggleOption(
                    mode.bit(),
                    mode.iconStack(),
                    Component.translatable(mode.translationKey())
                ))
                .toList(),
            TaovWeapons.UI_TEXT.text("rocket_rack.field.mode")
        ));
    }

    @Override
    protected @NotNull ComponentTypeId plantComponentType() {
        return PLANT_TYPE;
    }

    @Override
    protected void defineLauncherState(@NotNull StateSchema.Builder builder) {
        // The validator refuses values carrying bits outside allMask before they reach the setter,
        // which masks them again.
        builder.field(ACCEPTED_PAYLOAD_MASK)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .validate(this::validAcceptedPayloadMask)
            .bind(() -> acceptedPayloadMask, this::setAcceptedPayloadMask);
        // The HUD binding is only persisted. It is neither synced nor editable, and its setter
        // just stores the value without publishing a lease.
        builder.field(HUD_SEAT)
            .persistent()
            .bind(() -> hudBinding, this::applyHudBinding);
    }

    protected void serverLazyTick() {
        // Republishing on each lazy tick keeps the HUD lease alive for as long as the block
        // exists.
        publishWeaponHudLease();
    }

    @Override
    public void destroy() {
        // The lease is withdrawn before the superclass tears the block entity down.
        withdrawWeaponHudLease();
        super.destroy();
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        // Writing through the state routes the value to applyHudBinding, so hudBinding and the
        // persisted field stay in step.
        state().set(HUD_SEAT, binding);
        // A binding with seats publishes the lease right away; clearing every seat withdraws it
        // instead of waiting for expiry.
        if (!binding.seats().isEmpty()) {
            publishWeaponHudLease();
        } else {
            withdrawWeaponHudLease();
        }
    }

    @Override
    protected void defineLauncherCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_ACCEPTED_PAYLOAD_MASK, ACCEPTED_PAYLOAD_MASK);
    }

    @Override
    protected int fireIntervalTicks() {
        // An empty or unrecognised slot falls back to ROCKET, so only a loaded BOMB gets the
        // 240-tick interval; a torpedo would get 80.
        return payloadModeForStack(payloadStack()).orElse(RocketRackPayloadMode.ROCKET) == RocketRackPayloadMode.BOMB
            ? BOMB_COOLDOWN_TICKS
            : ROCKET_COOLDOWN_TICKS;
    }

    @Override
    protected boolean hasPayload() {
        ItemStack stack = payloadStack();
        // Clearing a mode's bit in the mask makes a stack of that mode that is already loaded
        // count as no payload.
        return !stack.isEmpty() && canAcceptOuterStack(stack);
    }

    @Override
    protected boolean launchPayload(@NotNull ServerLevel level, @NotNull String reason) {
        ItemStack stack = payloadStack();
        // The mode is checked against the mask again at fire time, because the mask may have
        // changed since the stack was inserted.
        Optional<RocketRackPayloadMode> payloadMode = payloadModeForStack(stack)
            .filter(this::acceptsPayloadMode);
        if (payloadMode.isEmpty()) {
            return false;
        }

        RocketRackPayloadMode mode = payloadMode.orElseThrow();
        // TORPEDO and BOUNCING_BOMB are not implemented, so a loaded and accepted stack of either
        // one fails here without being consumed.
        if (!mode.implemented()) {
            return false;
        }
        // Creative munitions fire without being consumed
        Optional<CreativeMunitionSpec> creative = creativeSpec(stack);
        if (creative.isPresent()) {
            CreativeMunitionSpec spec = creative.orElseThrow();
            // Creative items are mapped from the spec's munition type id and traits, not from the
            // stack the way normal payloads are.
            Optional<MappedProjectile> mapped = TaovShaolibPayloadMapper.byId(spec.munitionType().id(), spec.payloadTraits());
            if (mapped.isEmpty()) {
                TaovWeapons.LOGGER.warn("Rocket rack cannot map creative payload {}", spec.munitionType().id());
                return false;
            }
            return launchMapped(level, mapped.orElseThrow(), mode, reason);
        }

        Optional<MappedProjectile> mapped = mappedPayload(stack, mode);
        if (mapped.isEmpty()) {
            return false;
        }

        // One item is removed before spawning, and an empty extraction aborts the shot with
        // nothing launched.
        ItemStack fired = inventory().extractItem(0, 1, false);
        if (fired.isEmpty()) {
            return false;
        }

        if (!launchMapped(level, mapped.orElseThrow(), mode, reason)) {
            // If the spawn fails, the extracted item goes back into slot 0, so a failed shot costs
            // no ammunition.
            inventory().insertItem(0, fired, false);
            return false;
        }
        return true;
    }

    public int acceptedPayloadMask() {
        return acceptedPayloadMask;
    }

    public void setAcceptedPayloadMask(int value) {
        // Bits beyond the known modes are dropped: 0b110101 & 15 gives 0b0101, which accepts
        // ROCKET and TORPEDO. Ammo is marked dirty because hasPayload depends on the mask.
        acceptedPayloadMask = value & RocketRackPayloadMode.allMask();
        markStateDirty(ACCEPTED_PAYLOAD_MASK);
        markRemainingAmmoDirty();
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        hudBinding = binding;
    }

    /**
     * Air means nothing is drawn. A creative item uses its visual block state, a block item uses
     * its default state turned to face the rack, and any other item renders as air.
     */
    public @NotNull BlockState renderedPayloadState() {
        ItemStack stack = payloadStack();
        if (stack.isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        Optional<CreativeMunitionSpec> creative = creativeSpec(stack);
        if (creative.isPresent()) {
            return orientPayload(creative.orElseThrow().visualBlockState().orElse(Blocks.AIR.defaultBlockState()));
        }
        if (stack.getItem() instanceof BlockItem blockItem) {
            return orientPayload(blockItem.getBlock().defaultBlockState());
        }
        return Blocks.AIR.defaultBlockState();
    }

    private boolean launchMapped(
        @NotNull ServerLevel level,
        @NotNull MappedProjectile mappedProjectile,
        @NotNull RocketRackPayloadMode mode,
        @NotNull String reason
    ) {
        // Kinematics are worked out before spawning, so the spawn gets a world-space position, a
        // per-tick velocity, angular velocity and a unit direction.
        LaunchKinematics kinematics = launchKinematics(mode);
        Optional<ProjectileHandle<?>> handle = mappedProjectile.spawn(
            level,
            kinematics.position(),
            kinematics.velocity(),
            kinematics.angularVelocity(),
            kinematics.direction()
        );
        if (handle.isEmpty()) {
            TaovWeapons.LOGGER.warn("Rocket rack fire failed for {}", mappedProjectile.id());
            return false;
        }

        ProjectileHandle<?> projectile = handle.orElseThrow();
        // The rack's own physics body, if any, is resolved to a primary UUID that the launch tags
        // and the fire fact both record.
        Optional<BodyId> fireBody = physicsBodyId();
        Optional<UUID> fireBodyId = TaovShaolibSourceBodies.primarySourceBodyId(fireBody);
        // The tags record the launcher identity, block position, source body, projectile id and
        // fire reason on the spawned projectile.
        TaovShaolibLaunchTags.write(
            projectile,
            AirWeaponIds.fromBlockEntity(this),
            worldPosition,
            fireBodyId,
            mappedProjectile.id(),
            reason,
            2.0D
        );
        TaovShaolibSourceBodies.markSourceBodies(projectile, fireBody);
        // The fire fact is posted on the NeoForge event bus with the muzzle position as the launch
        // point.
        NeoForge.EVENT_BUS.post(new MunitionFireFact(projectile, fireBodyId, kinematics.position()));
        // Rockets play the AT4 fire sound; every other implemented mode, which here means BOMB,
        // plays a lever click.
        if (mode == RocketRackPayloadMode.ROCKET) {
            level.playSound(null, worldPosition, TaovWeaponSoundEvents.AT4_FIRE.get(), SoundSource.BLOCKS, 1.0F, 1.0F);
        } else {
            level.playSound(null, worldPosition, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        // This runs after every successful launch, including creative ones where the inventory did
        // not change.
        onInventoryChanged();
        return true;
    }

    private @NotNull LaunchKinematics launchKinematics(@NotNull RocketRackPayloadMode mode) {
        PhysicsBodyView view = readSelfPhysics();
        Vector3d baseModel = positionModel();
        // Muzzle is MUZZLE_OFFSET units along the front from the base, in model space; it goes to
        // body space for the lever arm below.
        Vector3d muzzleModel = new Vector3d(baseModel).add(frontLocal().mul(MUZZLE_OFFSET, new Vector3d()));
        // The muzzle goes from model to body space first, because the lever arm for omega × r
        // needs body coordinates; it is then taken to world space for the spawn position.
        Vector3d muzzleBody = view.modelToBodyPosition(muzzleModel, new Vector3d());
        Vector3d position = view.bodyToWorld().transformPosition(muzzleBody, new Vector3d());
        // The front vector is transformed as a direction so the body's translation does not apply.
        // A near-zero result falls back to +Z so normalize never divides by zero.
        Vector3d direction = view.bodyToWorld().transformDirection(new Vector3d(frontLocal()), new Vector3d());
        if (direction.lengthSquared() < DIRECTION_EPSILON) {
            direction.set(0.0D, 0.0D, 1.0D);
        } else {
            direction.normalize();
        }
        // Body angular velocity is scaled from per second to per tick and given to the projectile
        // so it starts spinning with its carrier.
        Vector3d angularVelocity = new Vector3d(view.omega()).mul(SECONDS_TO_TICKS);
        Vector3d velocity = new Vector3d(direction).mul(
            mode == RocketRackPayloadMode.BOMB ? BOMB_MUZZLE_VELOCITY : ROCKET_MUZZLE_VELOCITY
        );
        // Inherit the carrying body's linear velocity plus its rotation at the muzzle point
        Vector3d radiusWorld = view.bodyToWorld().transformDirection(new Vector3d(muzzleBody), new Vector3d());
        // omega × r gives the tangential speed of the muzzle about the body's rotation centre (the
        // body-space origin), with r = muzzle in body space expressed in world axes.
        velocity.add(new Vector3d(view.omega()).cross(radiusWorld));
        // Example: body velocity (0,0,2), omega (0,1,0) and a world radius of (3,0,0) give omega ×
        // r = (0,0,-3). With a rocket facing +X, (10,0,-1) per second becomes (0.5,0,-0.05) per
        // tick.
        velocity.add(view.velocity());
        velocity.mul(SECONDS_TO_TICKS);
        return new LaunchKinematics(toVec3(position), toVec3(velocity), toVec3(angularVelocity), toVec3(direction));
    }

    private @NotNull Optional<CreativeMunitionSpec> creativeSpec(@NotNull ItemStack stack) {
        // The spec is returned only when its category matches a payload mode, so creative items in
        // other categories are treated as unrecognised.
        if (!CreativeMunitionItem.is(stack)) {
            return Optional.empty();
        }
        CreativeMunitionSpec spec = CreativeMunitionItem.spec(stack);
        return RocketRackPayloadMode.byCreativeCategory(spec.category()).isPresent()
            ? Optional.of(spec)
            : Optional.empty();
    }

    private @NotNull ItemStack payloadStack() {
        return inventory().getStackInSlot(0);
    }

    private boolean acceptsPayloadMode(@NotNull RocketRackPayloadMode mode) {
        // Example: mask 0b1001 accepts ROCKET (bit 1) and BOUNCING_BOMB (bit 8) and rejects BOMB
        // and TORPEDO.
        return (acceptedPayloadMask & mode.bit()) != 0;
    }

    private @NotNull Optional<RocketRackPayloadMode> payloadModeForStack(@NotNull ItemStack stack) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }
        // Order matters here: creative items are classified only by category, then the rocket
        // mapper is tried, then the bomb mapper. Registry paths are the last fallback.
        if (CreativeMunitionItem.is(stack)) {
            return creativeSpec(stack).flatMap(spec -> RocketRackPayloadMode.byCreativeCategory(spec.category()));
        }
        if (TaovShaolibPayloadMapper.rocket(stack).isPresent()) {
            return Optional.of(RocketRackPayloadMode.ROCKET);
        }
        if (TaovShaolibPayloadMapper.bomb(stack).isPresent()) {
            return Optional.of(RocketRackPayloadMode.BOMB);
        }
        // Only the path is compared, so an item with one of these paths in any namespace is
        // treated as a torpedo or bouncing bomb.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return switch (path) {
            case "racked_torpedo" -> Optional.of(RocketRackPayloadMode.TORPEDO);
            case "he_bouncing_bomb", "aphe_bouncing_bomb" -> Optional.of(RocketRackPayloadMode.BOUNCING_BOMB);
            default -> Optional.empty();
        };
    }

    private @NotNull Optional<MappedProjectile> mappedPayload(
        @NotNull ItemStack stack,
        @NotNull RocketRackPayloadMode mode
    ) {
        // Torpedoes and bouncing bombs have no projectile mapping and give empty here.
        return switch (mode) {
            case ROCKET -> TaovShaolibPayloadMapper.rocket(stack);
            case BOMB -> TaovShaolibPayloadMapper.bomb(stack);
            case TORPEDO, BOUNCING_BOMB -> Optional.empty();
        };
    }

    private @NotNull BlockState orientPayload(@NotNull BlockState state) {
        Direction direction = getDirection();
        // States without FACING are returned unchanged; others are turned to the rack's direction.
        if (state.hasProperty(BlockStateProperties.FACING)) {
            return state.setValue(BlockStateProperties.FACING, direction);
        }
        return state;
    }

    private boolean validAcceptedPayloadMask(Integer value) {
        // Null is rejected, and so is any bit above the four known ones: 16 fails, 15 passes.
        return value != null && (value & ~RocketRackPayloadMode.allMask()) == 0;
    }

    private static @NotNull Vec3 toVec3(@NotNull Vector3dc value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * All four values are in world space, with velocities already converted to per tick.
     */
    private record LaunchKinematics(Vec3 position, Vec3 velocity, Vec3 angularVelocity, Vec3 direction) {
    }

}
