/*
 * Supplies the client-side weapon HUD behaviour for each weapon block type, and register() adds
 * these behaviours to WeaponHudExecutors. Each executor pairs a block entity class with an
 * immutable state record. createState gives the starting record, tick and handleEvent return a
 * replacement record, contribute pushes heat bars and ammo cards into the compose sink, and
 * renderOverlay draws directly on screen. Most ammo weapons share HeatExecutor, whose pulse
 * flashes after an overheat event and fades out. The hellfire director draws corner brackets that
 * close in around its tracked target. The scope computes bullet-drop and lead marks during tick
 * and caches them, so overlay rendering only re-projects them.
 */
package com.brabefen.taov.weapons.weaponhud.client;

import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.core.cannon.mount.CannonAmmoSlot;
import com.brabefen.taov.core.cannon.mount.CannonMountOrdnanceView;
import com.brabefen.taov.core.firecontrol.DampedLmInterceptSolver;
import com.brabefen.taov.core.firecontrol.DampedParabolicBallistics;
import com.brabefen.taov.core.physics.cluster.ClientClusterViewService;
import com.brabefen.taov.core.physics.cluster.ClusterViewSnapshot;
import com.brabefen.taov.core.seatoptics.SeatOpticsRangeResultEvent;
import com.brabefen.taov.core.seatoptics.client.SeatOpticsCameraRuntime;
import com.brabefen.taov.core.seatoptics.client.SeatOpticsClientService;
import com.brabefen.taov.core.weaponhud.WeaponHudEvent;
import com.brabefen.taov.core.weaponhud.client.WeaponHudComposeContext;
import com.brabefen.taov.core.weaponhud.client.WeaponHudContext;
import com.brabefen.taov.core.weaponhud.client.WeaponHudExecutorState;
import com.brabefen.taov.core.weaponhud.client.WeaponHudExecutorType;
import com.brabefen.taov.core.weaponhud.client.WeaponHudExecutors;
import com.brabefen.taov.core.weaponhud.client.WeaponHudProjection;
import com.brabefen.taov.core.weaponhud.client.WeaponHudRenderContext;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.creativemunition.CreativeMunitionItem;
import com.brabefen.taov.weapons.content.gun.GunBlockEntity;
import com.brabefen.taov.weapons.content.hellfire.HellFireDirectorBlockEntity;
import com.brabefen.taov.weapons.content.hellfire.HellFireRackBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.ControlSeatMachineGunBlockEntity;
import com.brabefen.taov.weapons.content.machinegun.MachineGunBlockEntity;
import com.brabefen.taov.weapons.content.rocketpod.RocketPodBlockEntity;
import com.brabefen.taov.weapons.content.rocketrack.RocketRackBlockEntity;
import com.brabefen.taov.weapons.content.scope.ScopeBlockEntity;
import com.brabefen.taov.weapons.content.scope.ScopeProviderBinding;
import com.brabefen.taov.weapons.content.scope.ballistics.ScopeBallisticProfileType;
import com.brabefen.taov.weapons.content.scope.ballistics.ScopeBallisticProfiles;
import com.brabefen.taov.weapons.content.smokelauncher.SmokeLauncherBlockEntity;
import com.brabefen.taov.weapons.content.tau.TauRackBlockEntity;
import com.brabefen.taov.weapons.weaponhud.event.HellfireLockChangedHudEvent;
import com.brabefen.taov.weapons.weaponhud.event.OverheatTriggeredHudEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Static holder only. The private constructor keeps it from being instantiated, and register() is
 * its entry point from outside.
 */
public final class WeaponHudClientExecutors {
    private WeaponHudClientExecutors() {
    }

    /**
     * Registers one new instance per executor type. These executors hold no per-block fields;
     * per-source data lives in the state records they return.
     */
    public static void register() {
        WeaponHudExecutors.register(new MachineGunExecutor());
        WeaponHudExecutors.register(new GunExecutor());
        WeaponHudExecutors.register(new ControlSeatMachineGunExecutor());
        WeaponHudExecutors.register(new RocketPodExecutor());
        WeaponHudExecutors.register(new RocketRackExecutor());
        WeaponHudExecutors.register(new HellfireRackExecutor());
        WeaponHudExecutors.register(new TauRackExecutor());
        WeaponHudExecutors.register(new SmokeLauncherExecutor());
        WeaponHudExecutors.register(new CannonMountExecutor());
        WeaponHudExecutors.register(new HellfireDirectorExecutor());
        WeaponHudExecutors.register(new ScopeExecutor());
        WeaponHudExecutors.register(new InfoDisplayerHudExecutor());
    }

    /**
     * Flash strength from 0 to 1 for the heat bar. IDLE is the zero-pulse starting value, and it
     * can be reused because the record is immutable.
     */
    private record PulseState(float pulse) implements WeaponHudExecutorState {
        private static final PulseState IDLE = new PulseState(0.0f);
    }

    /**
     * Base for executors whose state is only a pulse. tick lowers the pulse by 0.06 per tick, so a
     * pulse of 1.0 set by an overheat event is 0.04 after 16 ticks and reaches zero on the 17th.
     * Subclasses supply id, sourceClass and contribute, and call heat and card to emit entries.
     * The overlay draws nothing.
     */
    private abstract static class HeatExecutor<B extends BlockEntity> implements
            WeaponHudExecutorType<B, PulseState> {
        public @NotNull Class<PulseState> stateClass() { return PulseState.class; }
        @Override public @NotNull PulseState createState(@NotNull WeaponHudContext context, @NotNull B source) { return PulseState.IDLE; }
        @Override public @NotNull PulseState tick(@NotNull WeaponHudContext context, @NotNull B source, @NotNull PulseState state) {
            // Clamped at zero, so repeated ticks at rest keep returning pulse 0 instead of going
            // negative.
            return new PulseState(Math.max(0.0f, state.pulse() - 0.06f));
        }
        @Override public @NotNull PulseState handleEvent(@NotNull WeaponHudContext context, @NotNull B source,
                                                         @NotNull PulseState state, @NotNull WeaponHudEvent event) {
            // Any other event returns the same state object unchanged.
            return event instanceof OverheatTriggeredHudEvent ? new PulseState(1.0f) : state;
        }
        @Override public void renderOverlay(
                @NotNull WeaponHudRenderContext context, @NotNull B source, @NotNull PulseState state) {
        }
        /**
         * Heat entry keyed by the per-instance stableId with the source's priority. progress is
         * the fill fraction chosen by the caller, and pulse is the current flash strength.
         */
        protected void heat(@NotNull WeaponHudComposeContext context, @NotNull PulseState state, float progress) {
            context.sink().heat(stableId(context.base()), context.base().source().priority(), progress, state.pulse());
        }
        /**
         * Card entry under the same stableId as the heat entry. An empty icon stack is replaced by
         * the block's own item. A non-empty stack passes through payloadIcon, so creative
         * munitions show their munition type.
         */
        protected void card(@NotNull WeaponHudComposeContext context, @NotNull BlockEntity source,
                            @NotNull ItemStack icon, int count, float cooldown) {
            context.sink().card(stableId(context.base()), context.base().source().priority(),
                    icon.isEmpty() ? fallbackIcon(source) : payloadIcon(icon), count, cooldown);
        }
    }

    /**
     * Heat ratio plus a card whose icon is the first non-empty inventory stack and whose count is
     * summed across every slot, with no cooldown.
     */
    private static final class MachineGunExecutor extends HeatExecutor<MachineGunBlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/machine_gun"); }
        public @NotNull Class<MachineGunBlockEntity> sourceClass() { return MachineGunBlockEntity.class; }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull MachineGunBlockEntity source,
                @NotNull PulseState state) {
            // For example, slots holding 64, 0 and 20 rounds give a card count of 84, with the
            // icon taken from the first slot.
            int ammo = inventoryCount(source);
            heat(context, state, (float) source.heatRatio());
            card(context, source, firstInventoryStack(source), ammo, 0f);
        }
    }

    /**
     * Uses the block entity's own payload stack and cached remaining ammo rather than walking its
     * inventory.
     */
    private static final class GunExecutor extends HeatExecutor<GunBlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/gun"); }
        public @NotNull Class<GunBlockEntity> sourceClass() { return GunBlockEntity.class; }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull GunBlockEntity source,
                @NotNull PulseState state) {
            heat(context, state, (float) source.heatRatio());
            card(context, source, source.firstPayloadStack(), source.cachedRemainingAmmo(), 0f);
        }
    }

    /**
     * Same heat and card layout as the machine gun, through the helper overloads written for this
     * block entity type.
     */
    private static final class ControlSeatMachineGunExecutor extends HeatExecutor<ControlSeatMachineGunBlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/control_seat_machine_gun"); }
        public @NotNull Class<ControlSeatMachineGunBlockEntity> sourceClass() {
            return ControlSeatMachineGunBlockEntity.class;
        }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull ControlSeatMachineGunBlockEntity source,
                @NotNull PulseState state) {
            int ammo = inventoryCount(source);
            heat(context, state, (float) source.heatRatio());
            card(context, source, firstInventoryStack(source), ammo, 0f);
        }
    }

    /**
     * Icon from slot 0 only. Count and cooldown progress come from the block entity itself.
     */
    private static final class RocketPodExecutor extends HeatExecutor<RocketPodBlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/rocket_pod"); }
        public @NotNull Class<RocketPodBlockEntity> sourceClass() { return RocketPodBlockEntity.class; }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull RocketPodBlockEntity source,
                @NotNull PulseState state) {
            ItemStack payload = source.inventory().getStackInSlot(0);
            // Raw heat is divided by 60 to form the bar fraction, so a heat of 30 shows as half
            // full.
            heat(context, state, source.heat() / 60.0f);
            card(context, source, payload, source.remainingAmmo(), source.fireCooldownProgress());
        }
    }

    /**
     * Emits only a card, so the inherited pulse state is still decayed and updated on overheat
     * events but never shown.
     */
    private static final class RocketRackExecutor extends HeatExecutor<RocketRackBlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/rocket_rack"); }
        public @NotNull Class<RocketRackBlockEntity> sourceClass() { return RocketRackBlockEntity.class; }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull RocketRackBlockEntity source,
                @NotNull PulseState state) {
            ItemStack payload = source.inventory().getStackInSlot(0);
            card(context, source, payload, source.remainingAmmo(), source.fireCooldownProgress());
        }
    }

    /**
     * Card only, with its icon from slot 0 and count and cooldown taken from the rack.
     */
    private static final class HellfireRackExecutor extends HeatExecutor<HellFireRackBlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/hellfire_rack"); }
        public @NotNull Class<HellFireRackBlockEntity> sourceClass() { return HellFireRackBlockEntity.class; }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull HellFireRackBlockEntity source,
                @NotNull PulseState state) {
            ItemStack payload = source.inventory().getStackInSlot(0);
            card(context, source, payload, source.remainingAmmo(), source.fireCooldownProgress());
        }
    }

    /**
     * Card only, built the same way as the rocket and hellfire racks from slot 0, remaining ammo
     * and fire cooldown.
     */
    private static final class TauRackExecutor extends HeatExecutor<TauRackBlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/tau_rack"); }
        public @NotNull Class<TauRackBlockEntity> sourceClass() { return TauRackBlockEntity.class; }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull TauRackBlockEntity source,
                @NotNull PulseState state) {
            ItemStack payload = source.inventory().getStackInSlot(0);
            card(context, source, payload, source.remainingAmmo(), source.fireCooldownProgress());
        }
    }

    /**
     * Card only. The icon comes from the first non-empty slot, the count from the cached remaining
     * ammo and the cooldown from fire progress.
     */
    private static final class SmokeLauncherExecutor extends HeatExecutor<SmokeLauncherBlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/smoke_launcher"); }
        public @NotNull Class<SmokeLauncherBlockEntity> sourceClass() { return SmokeLauncherBlockEntity.class; }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull SmokeLauncherBlockEntity source,
                @NotNull PulseState state) {
            card(context, source, firstInventoryStack(source), source.cachedRemainingAmmo(), source.fireCooldownProgress());
        }
    }

    /**
     * Accepts any BlockEntity. Its data comes from CannonMountHudClientCache, looked up by the
     * level's dimension, the block position and the current game tick.
     */
    private static final class CannonMountExecutor extends HeatExecutor<BlockEntity> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/cannon_mount"); }
        public @NotNull Class<BlockEntity> sourceClass() { return BlockEntity.class; }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull BlockEntity source,
                @NotNull PulseState state) {
            CannonMountOrdnanceView view = CannonMountHudClientCache.find(
                    context.base().level().dimension().location(), source.getBlockPos(),
                    context.base().gameTick()).orElse(null);
            // Without a cached view the card still appears, with the block's own item as icon (the
            // empty stack triggers the fallback), zero count and no cooldown.
            if (view == null) {
                card(context, source, ItemStack.EMPTY, 0, 0f);
                return;
            }
            // The next queued shot decides the icon and count, and an absent shot gives the
            // fallback icon and 0. The cooldown is the reload cycle's remaining progress at the
            // current tick.
            CannonAmmoSlot next = view.nextShot().orElse(null);
            card(context, source, next == null ? ItemStack.EMPTY : next.stack(),
                    next == null ? 0 : next.displayCount(),
                    view.cycle().remainingProgress(context.base().gameTick()));
        }
    }

    /**
     * Holds the target position from the last two ticks and the bracket gap in GUI pixels. It also
     * holds the lock flash pulse, whether a target is shown, and the ticks left before the next
     * lock tone. EMPTY starts at the widest gap of 28 with nothing visible.
     */
    private record HellfireState(double previousX, double previousY, double previousZ,
                                 double currentX, double currentY, double currentZ,
                                 float gap, float pulse, boolean visible, int soundCooldown) implements WeaponHudExecutorState {
        private static final HellfireState EMPTY = new HellfireState(0, 0, 0, 0, 0, 0, 28.0f, 0.0f, false, 0);
    }

    /**
     * Draws four corner brackets around the director's tracked target and pulls them in as lock
     * quality rises. It also plays a tone whose pitch rises with quality and flashes on lock
     * changes. contribute adds nothing to the compose sink.
     */
    private static final class HellfireDirectorExecutor implements
            WeaponHudExecutorType<HellFireDirectorBlockEntity, HellfireState> {
        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/hellfire_director"); }
        public @NotNull Class<HellFireDirectorBlockEntity> sourceClass() {
            return HellFireDirectorBlockEntity.class; }
        public @NotNull Class<HellfireState> stateClass() { return HellfireState.class; }
        @Override public @NotNull HellfireState createState(
                @NotNull WeaponHudContext context, @NotNull HellFireDirectorBlockEntity source) {
            return HellfireState.EMPTY;
        }

        @Override public @NotNull HellfireState tick(
                @NotNull WeaponHudContext context, @NotNull HellFireDirectorBlockEntity source,
                @NotNull HellfireState state) {
            // Decays at the same rate as PulseState, 0.06 per tick down to zero.
            float pulse = Math.max(0.0f, state.pulse() - 0.06f);
            // With no valid target the brackets are hidden and the tone cooldown resets to 0, so a
            // tone can play on the first tick a target becomes valid again. Positions and gap are
            // kept as they were.
            if (!source.hudTargetValid()) {
                return new HellfireState(state.previousX(), state.previousY(), state.previousZ(),
                        state.currentX(), state.currentY(), state.currentZ(), state.gap(), pulse, false, 0);
            }
            Vec3 target = source.trackedPosition();
            // A lock snaps the target gap to 0. Otherwise the gap narrows linearly with quality
            // and reaches 0 at quality 0.95; for example, quality 0.475 gives 28 × (1 − 0.5) = 14.
            float targetGap = source.hudLocked() ? 0.0f
                    : 28.0f * (1.0f - Math.clamp((float) source.lockQuality() / 0.95f, 0.0f, 1.0f));
            int soundCooldown = Math.max(0, state.soundCooldown() - 1);
            float quality = Math.clamp((float) source.lockQuality(), 0.0f, 1.0f);
            // The tone plays when quality exceeds 0.10 and the cooldown has run out, with pitch
            // running from 1.0 to 2.5 (quality 0.6 gives 1.9). The cooldown is set to 10 and drops
            // by one each tick, so the tone repeats every 10 ticks while quality stays above 0.10.
            if (quality > 0.10f && soundCooldown == 0) {
                float pitch = lerp(1.0f, 2.5f, quality);
                context.minecraft().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING.value(), pitch, 0.2f));
                soundCooldown = 10;
            }
            // While already visible, the old current position becomes previous and the gap moves
            // 30% toward its target each tick (28 toward 14 gives 23.8). On the first visible
            // tick, previous equals current and the gap snaps, so the overlay never slides in from
            // a stale position.
            return new HellfireState(state.visible() ? state.currentX() : target.x,
                    state.visible() ? state.currentY() : target.y,
                    state.visible() ? state.currentZ() : target.z, target.x, target.y, target.z,
                    state.visible() ? lerp(state.gap(), targetGap, 0.30f) : targetGap, pulse, true, soundCooldown);
        }

        @Override public @NotNull HellfireState handleEvent(
                @NotNull WeaponHudContext context, @NotNull HellFireDirectorBlockEntity source,
                @NotNull HellfireState state, @NotNull WeaponHudEvent event) {
            // A lock change sets the pulse to full, brightening the brackets. Every other field is
            // carried over unchanged.
            if (!(event instanceof HellfireLockChangedHudEvent)) return state;
            return new HellfireState(state.previousX(), state.previousY(), state.previousZ(),
                    state.currentX(), state.currentY(), state.currentZ(), state.gap(), 1.0f,
                    state.visible(), state.soundCooldown());
        }
        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull HellFireDirectorBlockEntity source,
                @NotNull HellfireState state) {
        }

        @Override public void renderOverlay(
                @NotNull WeaponHudRenderContext context, @NotNull HellFireDirectorBlockEntity source,
                @NotNull HellfireState state) {
            if (!state.visible()) return;
            // The partial tick is clamped, so the interpolated point always lies between the
            // previous and current tick positions.
            double partialTick = Math.clamp(context.partialTick(), 0.0, 1.0);
            Vec3 interpolatedPosition = new Vec3(
                    lerp(state.previousX(), state.currentX(), partialTick),
                    lerp(state.previousY(), state.currentY(), partialTick),
                    lerp(state.previousZ(), state.currentZ(), partialTick));
            var projected = WeaponHudProjection.worldToScreen(context.base().minecraft(),
                    interpolatedPosition, context.base().minecraft().getWindow().getGuiScaledWidth(),
                    context.base().minecraft().getWindow().getGuiScaledHeight()).orElse(null);
            // Nothing is drawn when the projection yields no screen point.
            if (projected == null) return;
            int centerX = Math.round(projected.x()); int centerY = Math.round(projected.y());
            int gap = Math.round(state.gap()); int length = 4;
            // Alpha runs from 175 at rest to 255 at full pulse and is placed in the top byte. The
            // RGB part differs between the locked and unlocked cases.
            int alpha = Math.round(175.0f + 80.0f * state.pulse());
            int color = source.hudLocked() ? (alpha << 24) | 0xFF3030 : (alpha << 24) | 0x40FF70;
            // Each corner sits at the gap offset from the centre on both axes, with its arms
            // pointing outward away from the target.
            corner(context, centerX - gap, centerY - gap, -1, -1, length, color);
            corner(context, centerX + gap, centerY - gap, 1, -1, length, color);
            corner(context, centerX - gap, centerY + gap, -1, 1, length, color);
            corner(context, centerX + gap, centerY + gap, 1, 1, length, color);
        }

        /**
         * Draws an L-shaped corner at (x, y): a horizontal arm and a vertical arm, each 2 pixels
         * thick and length+1 pixels long in the given directions. min/max keep fill's first corner
         * above and left of its second whatever the direction. Example: x 100, horizontal −1,
         * length 4 fills columns 96 to 100 (right edge 101).
         */
        private static void corner(WeaponHudRenderContext context, int x, int y,
                                   int horizontalDirection, int verticalDirection, int length, int color) {
            int horizontalEnd = x + horizontalDirection * length;
            int verticalEnd = y + verticalDirection * length;
            context.graphics().fill(Math.min(x, horizontalEnd), y,
                    Math.max(x, horizontalEnd) + 1, y + 2, color);
            context.graphics().fill(x, Math.min(y, verticalEnd),
                    x + 2, Math.max(y, verticalEnd) + 1, color);
        }
    }

    /**
     * Holds the range readout (distance, maximum flag, expiry tick) and the cached drop marks,
     * lead marks and solver warm starts keyed by target cluster. solutionKey and dropKey decide
     * whether those caches are still valid. Long.MIN_VALUE in the expiry or a key means none.
     */
    private record ScopeState(double distanceMeters, boolean maximum, long expiresAtTick,
                              List<DropMark> dropMarks, List<LeadMark> leadMarks,
                              Map<UUID, DampedLmInterceptSolver.Guess> warmStarts,
                              long solutionKey, long dropKey) implements WeaponHudExecutorState {
        private static final ScopeState EMPTY = new ScopeState(0, false, Long.MIN_VALUE,
                List.of(), List.of(), Map.of(), Long.MIN_VALUE, Long.MIN_VALUE);
        /**
         * Lists and map are copied into unmodifiable collections, so later changes to the mutable
         * lists solveHud builds cannot alter a stored state. The copyOf calls also reject null
         * elements.
         */
        private ScopeState {
            dropMarks = List.copyOf(dropMarks);
            leadMarks = List.copyOf(leadMarks);
            warmStarts = Map.copyOf(warmStarts);
        }
    }

    /**
     * Lead marker stored as an offset from a reference body's world position. The overlay adds it
     * back to that body's interpolated position each frame.
     */
    private record LeadMark(UUID clusterId, BodyId referenceBody, Vector3d worldOffset) {
        private LeadMark {
            // Copied, so changing the caller's vector afterwards does not move a stored mark.
            worldOffset = new Vector3d(worldOffset);
        }
    }

    /**
     * tick recomputes drop and lead marks through solveHud while this scope is the selected seat
     * optic, and handleEvent starts a range readout. renderOverlay draws the reticle, the
     * provider's aim circle, drop marks in first person, lead marks and the fading range text.
     */
    private static final class ScopeExecutor implements WeaponHudExecutorType<ScopeBlockEntity, ScopeState> {
        /**
         * Lifetime of a range readout in game ticks after a range result arrives.
         */
        private static final int DISPLAY_TICKS = 100;
        /**
         * One solver instance used for every scope. Per-target continuity comes from the warm
         * starts passed into each solve call.
         */
        private static final DampedLmInterceptSolver LEAD_SOLVER = new DampedLmInterceptSolver();

        public @NotNull ResourceLocation id() { return TaovWeapons.id("weapon_hud/scope"); }
        public @NotNull Class<ScopeBlockEntity> sourceClass() { return ScopeBlockEntity.class; }
        public @NotNull Class<ScopeState> stateClass() { return ScopeState.class; }

        @Override public @NotNull ScopeState createState(
                @NotNull WeaponHudContext context, @NotNull ScopeBlockEntity source) {
            return ScopeState.EMPTY;
        }

        @Override public @NotNull ScopeState tick(
                @NotNull WeaponHudContext context, @NotNull ScopeBlockEntity source,
                @NotNull ScopeState state) {
            // An expired readout is cleared: the expiry becomes Long.MIN_VALUE, the distance 0 and
            // the maximum flag false. Example: a result at tick 1000 expires at 1100 and is
            // cleared on the tick where gameTick reaches 1100.
            long expires = state.expiresAtTick() <= context.gameTick()
                    ? Long.MIN_VALUE : state.expiresAtTick();
            double distance = expires == Long.MIN_VALUE ? 0.0 : state.distanceMeters();
            boolean maximum = expires != Long.MIN_VALUE && state.maximum();
            // While the scope is not selected, the caches empty with both keys at Long.MIN_VALUE.
            // The next selection therefore rebuilds drop marks instead of reusing marks from an
            // old orientation.
            HudSolution solution = SeatOpticsClientService.isSelected(context.source().instanceId())
                    ? solveHud(source, context.minecraft(), state)
                    : HudSolution.EMPTY;
            return new ScopeState(distance, maximum, expires, solution.dropMarks(),
                    solution.leadMarks(), solution.warmStarts(), solution.solutionKey(),
                    solution.dropKey());
        }

        @Override public @NotNull ScopeState handleEvent(
                @NotNull WeaponHudContext context, @NotNull ScopeBlockEntity source,
                @NotNull ScopeState state, @NotNull WeaponHudEvent event) {
            // Only range results matter here. The readout stays valid for DISPLAY_TICKS from now,
            // and cached marks and keys carry over.
            if (event instanceof SeatOpticsRangeResultEvent result) {
                return new ScopeState(result.distanceMeters(), result.maximum(),
                        context.gameTick() + DISPLAY_TICKS, state.dropMarks(), state.leadMarks(),
                        state.warmStarts(), state.solutionKey(), state.dropKey());
            }
            return state;
        }

        @Override public void contribute(
                @NotNull WeaponHudComposeContext context, @NotNull ScopeBlockEntity source,
                @NotNull ScopeState state) {
        }

        @Override public void renderOverlay(
                @NotNull WeaponHudRenderContext context, @NotNull ScopeBlockEntity source,
                @NotNull ScopeState state) {
            // Draws only for the selected scope, and only when the active candidate belongs to
            // this same source instance.
            UUID sourceId = context.base().source().instanceId();
            if (!SeatOpticsClientService.isSelected(sourceId)) return;
            var candidate = SeatOpticsClientService.active(context.partialTick())
                    .filter(value -> value.source().instanceId().equals(sourceId))
                    .orElse(null);
            if (candidate == null) return;
            int width = context.base().minecraft().getWindow().getGuiScaledWidth();
            int height = context.base().minecraft().getWindow().getGuiScaledHeight();
            int centerX = width / 2; int centerY = height / 2;
            int color = 0xD0E8FFF0; int providerColor = 0xF0FFD060;
            // Centre cross: each fill spans centre−4 to centre+4 inclusive, a 9-pixel arm 1 pixel
            // thick.
            context.graphics().fill(centerX - 4, centerY, centerX + 5, centerY + 1, color);
            context.graphics().fill(centerX, centerY - 4, centerX + 1, centerY + 5, color);
            var snapshot = candidate.snapshot();
            var normal = snapshot.providerDirection().getNormal();
            // The aim point lies 256 blocks out along the provider's facing, starting from the
            // provider block's centre in model coordinates. It is then mapped to world space, so
            // the circle follows where the provider points as its body moves.
            Vector3d modelAim = new Vector3d(snapshot.providerModelPos().getX() + 0.5 + normal.getX() * 256,
                    snapshot.providerModelPos().getY() + 0.5 + normal.getY() * 256,
                    snapshot.providerModelPos().getZ() + 0.5 + normal.getZ() * 256);
            Vector3d worldAim = candidate.providerView().modelToWorldPosition(modelAim);
            WeaponHudProjection.worldToScreen(context.base().minecraft(),
                    new Vec3(worldAim.x(), worldAim.y(), worldAim.z()), width, height)
                    .ifPresent(p -> circle(context, Math.round(p.x()), Math.round(p.y()), 5, providerColor));
            if (SeatOpticsCameraRuntime.firstPersonPresentation()) {
                renderDropMarks(context, candidate, state.dropMarks(), width, height);
            }
            // Lead marks are re-anchored each frame to the reference body's interpolated position
            // at this partial tick, and marks whose body view is missing or unavailable are
            // skipped. On-screen points get a cross. Off-screen points get an edge arrow pointing
            // away from the centre.
            for (LeadMark mark : state.leadMarks()) {
                var targetView = SynaxisClientPhysics.readRender(mark.referenceBody(), context.partialTick())
                        .filter(PhysicsRenderView::available)
                        .orElse(null);
                if (targetView == null) continue;
                Vector3d leadWorldAim = leadWorldPosition(targetView.positionWorld(), mark.worldOffset());
                var point = WeaponHudProjection.worldToScreenOrEdge(context.base().minecraft(),
                        new Vec3(leadWorldAim.x(), leadWorldAim.y(), leadWorldAim.z()),
                        width, height, 8).orElse(null);
                if (point == null) continue;
                if (point.onScreen()) cross(context, Math.round(point.x()), Math.round(point.y()), 3, 0xE8FF7068);
                else edgeArrow(context, Math.round(point.x()), Math.round(point.y()), centerX, centerY, 0xE8FF7068);
            }
            long expiresAtTick = state.expiresAtTick();
            long gameTick = context.base().gameTick();
            // Text is drawn only while the readout has not expired.
            if (expiresAtTick == Long.MIN_VALUE || expiresAtTick <= gameTick) return;
            long remaining = expiresAtTick - gameTick;
            // Fully opaque until the last 20 ticks, then it fades linearly; 10 ticks left gives
            // round(127.5) = 128.
            int alpha = remaining >= 20 ? 255 : Math.round(255f * remaining / 20f);
            // Whole metres, with a leading > when the result's maximum flag is set; 342.6 prints
            // as 343m.
            String text = state.maximum()
                    ? String.format(Locale.ROOT, ">%.0fm", state.distanceMeters())
                    : String.format(Locale.ROOT, "%.0fm", state.distanceMeters());
            // Centred horizontally, 12 pixels below the crosshair centre.
            int textWidth = context.base().minecraft().font.width(text);
            context.graphics().drawString(context.base().minecraft().font, text,
                    centerX - textWidth / 2, centerY + 12, (alpha << 24) | 0xE8FFF0, false);
        }

        // Midpoint circle rasterisation, one pixel per plotted point.
        private static void circle(WeaponHudRenderContext context, int centerX, int centerY,
                                   int radius, int color) {
            // Trace for radius 5: the decision value starts at −4 and the octant points are (5,0),
            // (5,1), (5,2), (4,3). After that y reaches 4, which exceeds x = 3, and the loop ends.
            // circlePoints mirrors each point into all eight octants.
            int x = radius; int y = 0; int decision = 1 - x;
            while (y <= x) {
                circlePoints(context, centerX, centerY, x, y, color);
                y++;
                if (decision <= 0) decision += 2 * y + 1;
                else { x--; decision += 2 * (y - x) + 1; }
            }
        }

        /**
         * Mirrors one octant point (x, y) into the eight symmetric positions about the centre.
         */
        private static void circlePoints(WeaponHudRenderContext context, int centerX, int centerY,
                                         int x, int y, int color) {
            plot(context, centerX + x, centerY + y, color); plot(context, centerX + y, centerY + x, color);
            plot(context, centerX - y, centerY + x, color); plot(context, centerX - x, centerY + y, color);
            plot(context, centerX - x, centerY - y, color); plot(context, centerX - y, centerY - x, color);
            plot(context, centerX + y, centerY - x, color); plot(context, centerX + x, centerY - y, color);
        }

        /**
         * A single-pixel fill.
         */
        private static void plot(WeaponHudRenderContext context, int x, int y, int color) {
            context.graphics().fill(x, y, x + 1, y + 1, color);
        }

        /**
         * Two bars crossing at the centre, each 2·radius+1 pixels long; radius 3 gives 7-pixel
         * bars.
         */
        private static void cross(WeaponHudRenderContext context, int centerX, int centerY,
                                  int radius, int color) {
            context.graphics().fill(centerX - radius, centerY, centerX + radius + 1, centerY + 1, color);
            context.graphics().fill(centerX, centerY - radius, centerX + 1, centerY + radius + 1, color);
        }

        /**
         * Places drop marks against the provider's current world pose, then thins out crowded
         * ones. Nothing is drawn when the basis is degenerate, and marks that do not project are
         * left out.
         */
        private static void renderDropMarks(
                WeaponHudRenderContext context,
                SeatOpticsClientService.Candidate candidate,
                List<DropMark> marks,
                int width,
                int height) {
            CannonBasis basis = cannonBasis(candidate.providerView(), candidate.snapshot().providerDirection());
            if (basis == null) return;
            Vector3d muzzle = providerMuzzle(candidate.providerView(), candidate.snapshot().providerModelPos());
            java.util.ArrayList<DropScreenMark> projected = new java.util.ArrayList<>();
            for (DropMark mark : marks) {
                // world = muzzle + localX·right + localY·up + localZ·forward, using the basis from
                // this frame.
                Vector3d world = new Vector3d(muzzle)
                        .fma(mark.localX(), basis.right())
                        .fma(mark.localY(), basis.up())
                        .fma(mark.localZ(), basis.forward());
                WeaponHudProjection.worldToScreen(context.base().minecraft(),
                        new Vec3(world.x(), world.y(), world.z()), width, height)
                        .ifPresent(point -> projected.add(new DropScreenMark(mark, point.x(), point.y())));
            }
            // Farthest marks first, so overlapping nearer marks are the ones dropped.
            projected.sort(java.util.Comparator.comparingInt(
                    (DropScreenMark mark) -> mark.mark().distance()).reversed());
            java.util.ArrayList<DropScreenMark> retained = new java.util.ArrayList<>();
            for (DropScreenMark candidateMark : projected) {
                // Within 8 pixels means a squared distance under 64. For example, offsets of 5 and
                // 6 pixels give 61, so the later, nearer mark is discarded.
                boolean tooClose = retained.stream().anyMatch(existing ->
                        square(existing.x() - candidateMark.x())
                                + square(existing.y() - candidateMark.y()) < 8.0 * 8.0);
                if (!tooClose) retained.add(candidateMark);
            }
            // Drawn nearest first, so farther labels paint over nearer ones where they touch.
            retained.sort(java.util.Comparator.comparingInt(mark -> mark.mark().distance()));
            for (DropScreenMark mark : retained) {
                drawDropMark(context, mark);
            }
        }

        /**
         * A small plus with 3-pixel arms, with its distance label to the right at half size.
         */
        private static void drawDropMark(WeaponHudRenderContext context, DropScreenMark mark) {
            int x = Math.round(mark.x()); int y = Math.round(mark.y());
            int color = 0xD8FFFFFF;
            context.graphics().fill(x - 1, y, x + 2, y + 1, color);
            context.graphics().fill(x, y - 1, x + 1, y + 2, color);
            String text = Integer.toString(mark.mark().distance());
            float scale = 0.5f;
            // Coordinates are divided by the 0.5 scale so the text lands 4 pixels right of the
            // mark in unscaled space, centred vertically on it. pushPose and popPose keep the
            // scale from affecting later drawing.
            context.graphics().pose().pushPose();
            context.graphics().pose().scale(scale, scale, 1.0f);
            context.graphics().drawString(context.base().minecraft().font, text,
                    Math.round((x + 4) / scale),
                    Math.round((y - context.base().minecraft().font.lineHeight * scale * 0.5f) / scale),
                    color, false);
            context.graphics().pose().popPose();
        }

        /**
         * Needs a level, a player, and a ballistic profile id that parses and resolves; otherwise
         * the empty solution clears every cache. Drop marks are recomputed only when dropKey
         * changes. Lead marks are solved on every call, reusing warm starts while solutionKey is
         * unchanged.
         */
        private static HudSolution solveHud(ScopeBlockEntity source, Minecraft minecraft,
                                            ScopeState previous) {
            if (minecraft.level == null || minecraft.player == null) return HudSolution.EMPTY;
            ResourceLocation profileId = ResourceLocation.tryParse(source.ballisticProfile());
            ScopeBallisticProfileType solver = profileId == null ? null
                    : ScopeBallisticProfiles.resolve(profileId).orElse(null);
            if (solver == null) return HudSolution.EMPTY;
            // Objects.hash returns an int widened to long, so it can never equal Long.MIN_VALUE
            // and an empty state's key never matches a computed one. The cluster snapshot epoch is
            // included (null when there is no snapshot), so warm starts are discarded whenever the
            // epoch changes.
            long solutionKey = Objects.hash(source.provider(), source.ballisticProfile(),
                    source.muzzleSpeed(), source.dragPerTick(), source.gravityPerTickSquared(),
                    source.maxFlightSeconds(), source.leadConeDegrees(),
                    ClientClusterViewService.snapshot().map(snapshot -> snapshot.epoch()).orElse(null));
            Map<UUID, DampedLmInterceptSolver.Guess> oldWarmStarts =
                    previous.solutionKey() == solutionKey ? previous.warmStarts() : Map.of();
            ScopeProviderBinding provider = source.provider();
            // The muzzle body is read at partial tick 1.0, its pose for the full current tick. An
            // unavailable body gives the empty solution.
            var muzzleView = SynaxisClientPhysics.readRender(provider.bodyId(), 1.0f)
                    .filter(PhysicsRenderView::available)
                    .orElse(null);
            if (muzzleView == null) return HudSolution.EMPTY;
            Vector3d modelMuzzle = new Vector3d(
                    provider.modelPos().getX() + 0.5,
                    provider.modelPos().getY() + 0.5,
                    provider.modelPos().getZ() + 0.5);
            Vector3d muzzle = muzzleView.modelToWorldPosition(modelMuzzle);
            Vector3d radius = new Vector3d(muzzle).sub(muzzleView.positionWorld());
            // Velocity of the muzzle point on the moving platform: linear velocity plus omega × r,
            // where r runs from the body's world position to the muzzle. The sum is divided by 20
            // for per-tick units.
            Vector3d platformVelocity = new Vector3d(muzzleView.velocity())
                    .add(new Vector3d(muzzleView.omega()).cross(radius)).div(20.0);
            var cameraLook = minecraft.gameRenderer.getMainCamera().getLookVector();
            Vector3d look = new Vector3d(cameraLook.x(), cameraLook.y(), cameraLook.z()).normalize();
            CannonBasis dropBasis = cannonBasis(muzzleView, provider.direction());
            // Per-tick conversions: a muzzle speed of 400 gives 20 per tick, and 5 seconds of
            // flight gives 100 ticks.
            double speedPerTick = source.muzzleSpeed() / 20.0;
            double maxTicks = source.maxFlightSeconds() * 20.0;
            // dropKey adds the body orientation rounded to 1e-4 per quaternion component, so tiny
            // rotations reuse cached marks while a visible turn recomputes them. Position is left
            // out because marks are stored relative to the muzzle and basis, and both are rebuilt
            // each frame.
            long dropKey = Objects.hash(
                    source.provider(), source.ballisticProfile(), source.muzzleSpeed(),
                    source.dragPerTick(), source.gravityPerTickSquared(), source.maxFlightSeconds(),
                    quantize(muzzleView.orientation().x()),
                    quantize(muzzleView.orientation().y()),
                    quantize(muzzleView.orientation().z()),
                    quantize(muzzleView.orientation().w()));
            // Starts from the previous marks when the key matches; otherwise it starts empty and
            // only the branch below refills it.
            java.util.ArrayList<DropMark> drops = new java.util.ArrayList<>(
                    previous.dropKey() == dropKey ? previous.dropMarks() : List.of());
            // Drop marks are computed only for the damped-parabola profile. Gravity is forced
            // downward with −abs, so either sign of the setting gives the same drop.
            if (source.dropHudEnabled() && previous.dropKey() != dropKey
                    && ScopeBallisticProfiles.DAMPED_PARABOLA.equals(profileId)
                    && dropBasis != null) {
                var profile = new DampedParabolicBallistics.Profile(
                        speedPerTick, -Math.abs(source.gravityPerTickSquared()),
                        source.dragPerTick(), maxTicks);
                // Fixed mark distances along the bore. A distance the shot never reaches simply
                // yields no mark.
                for (int distance : new int[] { 50, 100, 250, 500 }) {
                    trajectoryMark(distance, muzzle, dropBasis, profile).ifPresent(drops::add);
                }
            }
            // nextWarmStarts holds guesses only for targets solved in this call, so clusters that
            // leave the target list lose their warm start.
            java.util.ArrayList<LeadMark> leads = new java.util.ArrayList<>();
            HashMap<UUID, DampedLmInterceptSolver.Guess> nextWarmStarts = new HashMap<>();
            if (source.leadHudEnabled()) {
                // At most the first three targets in leadTargets' order, which puts the smallest
                // angle first.
                List<TargetRender> targets = leadTargets(source, muzzle, look);
                for (TargetRender target : targets.stream().limit(3).toList()) {
                    var query = new ScopeBallisticProfileType.Query(muzzle, platformVelocity,
                            target.position(), target.velocityPerTick(), speedPerTick,
                            source.gravityPerTickSquared(), source.dragPerTick(), maxTicks);
                    DampedParabolicBallistics.Solution solution;
                    if (ScopeBallisticProfiles.DAMPED_PARABOLA.equals(profileId)) {
                        // Damped-parabola leads use the iterative solver. The target is
                        // extrapolated linearly as position + t·velocity per tick, and the solver
                        // is seeded with last call's guess for that cluster. Other profiles use
                        // their own solve with no warm start.
                        var result = LEAD_SOLVER.solve(
                                muzzle, platformVelocity,
                                time -> new Vector3d(target.position()).fma(time, target.velocityPerTick()),
                                target.position(), target.velocityPerTick(), query.profile(),
                                oldWarmStarts.get(target.clusterId()));
                        solution = result.solution();
                        if (result.nextGuess() != null) {
                            nextWarmStarts.put(target.clusterId(), result.nextGuess());
                        }
                    } else {
                        solution = solver.solve(query);
                    }
                    // Skips failed solutions and solutions needing at least
                    // leadMaxExtrapolationTicks of flight. Aim points at non-finite or near-zero
                    // range are skipped too.
                    if (solution == null || solution.interceptTime() >= source.leadMaxExtrapolationTicks()) {
                        continue;
                    }
                    double aimRange = muzzle.distance(solution.aimPoint());
                    if (!Double.isFinite(aimRange) || aimRange <= 1.0e-4) continue;
                    // Stored as an offset from the reference body rather than as the aim point, so
                    // rendering follows the target between ticks.
                    Vector3d worldOffset = leadWorldOffset(muzzle, solution.launchDirection(),
                            solution.aimPoint(), target.referenceWorldPosition());
                    leads.add(new LeadMark(target.clusterId(), target.referenceBody(), worldOffset));
                }
            }
            // Disabling the drop HUD clears the marks and stores Long.MIN_VALUE as the key.
            // Re-enabling then always recomputes, since no computed key equals that value.
            if (!source.dropHudEnabled()) drops.clear();
            return new HudSolution(drops, leads, nextWarmStarts, solutionKey,
                    source.dropHudEnabled() ? dropKey : Long.MIN_VALUE);
        }

        /**
         * Collects clusters near the camera's look direction, one entry per cluster with its
         * reference body, sorted best first. Returns an empty list when there is no cluster
         * snapshot.
         */
        private static List<TargetRender> leadTargets(
                ScopeBlockEntity source, Vector3d muzzle, Vector3d look) {
            ClusterViewSnapshot snapshot = ClientClusterViewService.snapshot().orElse(null);
            if (snapshot == null) return List.of();
            // The provider's own cluster is skipped. When the provider has no cluster, the null
            // comparison never matches and every cluster is considered.
            UUID ownCluster = ClientClusterViewService.clusterOf(source.provider().bodyId())
                    .map(com.brabefen.taov.core.physics.cluster.ClusterView::id)
                    .orElse(null);
            java.util.ArrayList<TargetRender> targets = new java.util.ArrayList<>();
            double cone = Math.toRadians(source.leadConeDegrees());
            for (var cluster : snapshot.clusters()) {
                if (cluster.id().equals(ownCluster)) continue;
                // Bounds of all available bodies merge into one box for the size allowance, while
                // the reference body alone supplies position and velocity. The first available
                // body always becomes the reference, since any volume ≥ 0 beats the starting −1.
                PhysicsRenderView reference = null;
                double largestVolume = -1.0;
                double minX = Double.POSITIVE_INFINITY;
                double minY = Double.POSITIVE_INFINITY;
                double minZ = Double.POSITIVE_INFINITY;
                double maxX = Double.NEGATIVE_INFINITY;
                double maxY = Double.NEGATIVE_INFINITY;
                double maxZ = Double.NEGATIVE_INFINITY;
                for (BodyId body : cluster.bodies()) {
                    var view = SynaxisClientPhysics.readRender(body, 1.0f)
                            .filter(PhysicsRenderView::available)
                            .orElse(null);
                    if (view == null) continue;
                    var bounds = view.worldAABBdc();
                    minX = Math.min(minX, bounds.minX());
                    minY = Math.min(minY, bounds.minY());
                    minZ = Math.min(minZ, bounds.minZ());
                    maxX = Math.max(maxX, bounds.maxX());
                    maxY = Math.max(maxY, bounds.maxY());
                    maxZ = Math.max(maxZ, bounds.maxZ());
                    double volume = Math.max(0.0, bounds.maxX() - bounds.minX())
                            * Math.max(0.0, bounds.maxY() - bounds.minY())
                            * Math.max(0.0, bounds.maxZ() - bounds.minZ());
                    // Largest body is the reference; ties go to the lowest body id.
                    if (volume > largestVolume
                            || (volume == largestVolume
                            && reference != null
                            && body.id().toString().compareTo(reference.bodyId().id().toString()) < 0)) {
                        largestVolume = volume;
                        reference = view;
                    }
                }
                if (reference == null) continue;
                var bounds = reference.worldAABBdc();
                // The aim position is the centre of the reference body's box, not of the merged
                // box.
                Vector3d position = new Vector3d(
                        (bounds.minX() + bounds.maxX()) * 0.5,
                        (bounds.minY() + bounds.maxY()) * 0.5,
                        (bounds.minZ() + bounds.maxZ()) * 0.5);
                // Angle and distance are measured from the camera, not from the muzzle.
                var cameraPosition = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
                Vector3d delta = new Vector3d(position).sub(
                        cameraPosition.x, cameraPosition.y, cameraPosition.z);
                double distance = delta.length();
                if (distance < 1.0e-4) continue;
                // Half the merged box's diagonal serves as the cluster radius, and
                // asin(radius/distance) widens the cone by the angle the cluster spans. Example: a
                // cone of 5° with radius 10 at distance 100 adds asin(0.1) ≈ 5.74°, so targets up
                // to about 10.74° off the look direction qualify. Inside the radius the allowance
                // caps at 90°.
                double radius = 0.5 * Math.sqrt(
                        square(maxX - minX) + square(maxY - minY) + square(maxZ - minZ));
                double angle = Math.acos(Math.max(-1.0, Math.min(1.0,
                        delta.normalize(new Vector3d()).dot(look))));
                double allowance = Math.asin(Math.min(1.0, radius / distance));
                if (angle <= cone + allowance) {
                    targets.add(new TargetRender(cluster.id(), position,
                            new Vector3d(reference.velocity()).div(20.0), angle, distance,
                            reference.bodyId(), new Vector3d(reference.positionWorld())));
                }
            }
            // Sorted by angle, then distance, then cluster id string, so equal candidates keep the
            // same order between ticks.
            targets.sort(java.util.Comparator.comparingDouble(TargetRender::angle)
                    .thenComparingDouble(TargetRender::distance)
                    .thenComparing(target -> target.clusterId().toString()));
            return List.copyOf(targets);
        }

        private static java.util.Optional<WeaponHudProjection.ScreenPoint> projectDirection(
                WeaponHudRenderContext context, Vector3d direction, int width, int height) {
            Vec3 origin = context.base().minecraft().gameRenderer.getMainCamera().getPosition();
            return WeaponHudProjection.worldToScreen(context.base().minecraft(), origin.add(
                    direction.x() * 1000.0, direction.y() * 1000.0, direction.z() * 1000.0),
                    width, height);
        }

        /**
         * Fires along forward at the profile's muzzle speed with no platform velocity. It steps
         * whole ticks until the forward distance is reached, then bisects within the last tick and
         * returns the crossing point's offset along right, up and forward.
         */
        private static java.util.Optional<DropMark> trajectoryMark(
                int distance, Vector3d muzzle, CannonBasis basis,
                DampedParabolicBallistics.Profile profile) {
            Vector3d initialVelocity = new Vector3d(basis.forward()).mul(profile.muzzleSpeed());
            double previousTime = 0.0;
            double previousDistance = 0.0;
            for (double time = 1.0; time <= profile.maxFlightTicks(); time += 1.0) {
                Vector3d point = DampedParabolicBallistics.positionAt(
                        muzzle, initialVelocity, time, profile, new Vector3d());
                double forwardDistance = new Vector3d(point).sub(muzzle).dot(basis.forward());
                if (forwardDistance >= distance) {
                    // Bisect between the last two ticks for the crossing time.
                    double lower = previousTime; double upper = time;
                    // 32 halvings shrink the one-tick bracket to about 2.3e-10 ticks. upper always
                    // stays at or past the distance, so the returned point never falls short of
                    // it.
                    for (int iteration = 0; iteration < 32; iteration++) {
                        double middle = (lower + upper) * 0.5;
                        Vector3d middlePoint = DampedParabolicBallistics.positionAt(
                                muzzle, initialVelocity, middle, profile, new Vector3d());
                        double middleDistance = new Vector3d(middlePoint).sub(muzzle).dot(basis.forward());
                        if (middleDistance < distance) lower = middle;
                        else upper = middle;
                    }
                    Vector3d delta = DampedParabolicBallistics.positionAt(
                            muzzle, initialVelocity, upper, profile, new Vector3d()).sub(muzzle);
                    return java.util.Optional.of(new DropMark(distance,
                            delta.dot(basis.right()), delta.dot(basis.up()), delta.dot(basis.forward())));
                }
                // If forward progress falls back by more than 1e-6, the shot will not reach the
                // distance and no mark is made. Running out of flight ticks also gives no mark.
                if (forwardDistance + 1.0e-6 < previousDistance) return java.util.Optional.empty();
                previousTime = time; previousDistance = forwardDistance;
            }
            return java.util.Optional.empty();
        }

        /**
         * Builds an orthonormal basis from the provider's face direction in world space, with
         * right = worldUp × forward and up = forward × right. For forward (0,0,1) this gives right
         * (1,0,0) and up (0,1,0). For a nearly vertical forward the X axis replaces worldUp, and
         * null is returned only if that is degenerate too.
         */
        private static CannonBasis cannonBasis(PhysicsRenderView view, Direction direction) {
            var normal = direction.getNormal();
            Vector3d forward = view.modelToWorld()
                    .transformDirection(new Vector3d(normal.getX(), normal.getY(), normal.getZ()))
                    .normalize();
            Vector3d worldUp = new Vector3d(0.0, 1.0, 0.0);
            Vector3d right = worldUp.cross(forward, new Vector3d());
            if (right.lengthSquared() < 1.0e-9) {
                right = new Vector3d(1.0, 0.0, 0.0).cross(forward);
            }
            if (right.lengthSquared() < 1.0e-9) return null;
            right.normalize();
            Vector3d up = forward.cross(right, new Vector3d()).normalize();
            return new CannonBasis(right, up, forward);
        }

        /**
         * World position of the provider block's centre.
         */
        private static Vector3d providerMuzzle(PhysicsRenderView view, net.minecraft.core.BlockPos pos) {
            return view.modelToWorldPosition(new Vector3d(
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        }

        /**
         * Draws a 5×5 square at the edge point and a 3×3 tip 4 pixels further along the line from
         * the screen centre. Example: point (300,100) with centre (200,100) puts the tip at
         * (304,100). Flooring the length at 1 avoids dividing by zero at the centre.
         */
        private static void edgeArrow(WeaponHudRenderContext context, int x, int y,
                                      int centerX, int centerY, int color) {
            double dx = x - centerX; double dy = y - centerY; double length = Math.max(1.0, Math.hypot(dx, dy));
            int tipX = x + (int) Math.round(dx / length * 4.0); int tipY = y + (int) Math.round(dy / length * 4.0);
            context.graphics().fill(x - 2, y - 2, x + 3, y + 3, color);
            context.graphics().fill(tipX - 1, tipY - 1, tipX + 2, tipY + 2, color);
        }

        private static double square(double value) { return value * value; }
        /**
         * Rounds to units of 1e-4, e.g. 0.70711 becomes 7071.
         */
        private static long quantize(double value) { return Math.round(value * 10_000.0); }
    }

    /**
     * Total item count across every slot, empty slots adding 0.
     */
    private static int inventoryCount(MachineGunBlockEntity source) {
        int count = 0; for (int slot = 0; slot < source.inventory().getSlots(); slot++) count += source.inventory().getStackInSlot(slot).getCount();
        return count;
    }

    /**
     * Places the aim along the launch direction at the same range as the solver's aim point,
     * expressed relative to the reference body. Example: muzzle at the origin, launch (0,0,1), aim
     * point (3,4,0) at range 5 and reference (0,0,2) give (0,0,3).
     */
    @NotNull
    static Vector3d leadWorldOffset(
            @NotNull Vector3dc muzzle,
            @NotNull Vector3dc launchDirection,
            @NotNull Vector3dc aimPoint,
            @NotNull Vector3dc referenceWorldPosition) {
        double aimRange = muzzle.distance(aimPoint);
        return new Vector3d(launchDirection).mul(aimRange).add(muzzle).sub(referenceWorldPosition);
    }

    /**
     * Inverse of leadWorldOffset: reference plus offset, in a new vector, so neither input
     * changes.
     */
    @NotNull
    static Vector3d leadWorldPosition(
            @NotNull Vector3dc referenceWorldPosition,
            @NotNull Vector3dc worldOffset) {
        return new Vector3d(referenceWorldPosition).add(worldOffset);
    }

    private static int inventoryCount(ControlSeatMachineGunBlockEntity source) {
        int count = 0; for (int slot = 0; slot < source.inventory().getSlots(); slot++) count += source.inventory().getStackInSlot(slot).getCount();
        return count;
    }

    /**
     * First non-empty stack, or EMPTY so the card falls back to the block's item.
     */
    private static ItemStack firstInventoryStack(MachineGunBlockEntity source) {
        for (int slot = 0; slot < source.inventory().getSlots(); slot++) {
            ItemStack stack = source.inventory().getStackInSlot(slot);
            if (!stack.isEmpty()) return stack;
        }
        return ItemStack.EMPTY;
    }

    private static ItemStack firstInventoryStack(ControlSeatMachineGunBlockEntity source) {
        for (int slot = 0; slot < source.inventory().getSlots(); slot++) {
            ItemStack stack = source.inventory().getStackInSlot(slot);
            if (!stack.isEmpty()) return stack;
        }
        return ItemStack.EMPTY;
    }

    private static ItemStack firstInventoryStack(SmokeLauncherBlockEntity source) {
        for (int slot = 0; slot < source.inventory().getSlots(); slot++) {
            ItemStack stack = source.inventory().getStackInSlot(slot);
            if (!stack.isEmpty()) return stack;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Icon from the block's own item, used when the source has no payload stack.
     */
    @NotNull
    private static ItemStack fallbackIcon(@NotNull BlockEntity source) {
        return new ItemStack(source.getBlockState().getBlock().asItem());
    }

    /**
     * Ordinary stacks are shown as they are. Creative munitions show their munition type's display
     * stack, or themselves when that type has none.
     */
    @NotNull
    private static ItemStack payloadIcon(@NotNull ItemStack stack) {
        if (!CreativeMunitionItem.is(stack)) return stack;
        return CreativeMunitionItem.spec(stack).munitionType().displayStack().orElse(stack);
    }

    /**
     * One id per source instance, shared by its heat and card entries and distinct for each block.
     */
    @NotNull
    private static ResourceLocation stableId(@NotNull WeaponHudContext context) {
        return TaovWeapons.id("weapon_hud/source/" + context.source().instanceId());
    }

    /**
     * amount 0 gives from and 1 gives to; the amount is not clamped here.
     */
    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    /**
     * Forward distance of the mark and its offsets from the muzzle along right, up and forward.
     */
    private record DropMark(int distance, double localX, double localY, double localZ) {}
    /**
     * A drop mark with its projected GUI coordinates.
     */
    private record DropScreenMark(DropMark mark, float x, float y) {}
    /**
     * Unit right, up and forward vectors from cannonBasis.
     */
    private record CannonBasis(Vector3d right, Vector3d up, Vector3d forward) {}
    /**
     * Lead candidate: aim position, per-tick velocity, and angle and distance from the camera. It
     * also carries the reference body and its world position, which anchor the stored offset.
     */
    private record TargetRender(UUID clusterId, Vector3d position, Vector3d velocityPerTick,
                                double angle, double distance, BodyId referenceBody,
                                Vector3d referenceWorldPosition) {}

    /**
     * Result of solveHud, copied field by field into ScopeState. EMPTY clears every cache and sets
     * both keys to Long.MIN_VALUE.
     */
    private record HudSolution(List<DropMark> dropMarks, List<LeadMark> leadMarks,
                               Map<UUID, DampedLmInterceptSolver.Guess> warmStarts,
                               long solutionKey, long dropKey) {
        private static final HudSolution EMPTY = new HudSolution(
                List.of(), List.of(), Map.of(), Long.MIN_VALUE, Long.MIN_VALUE);
    }
}
