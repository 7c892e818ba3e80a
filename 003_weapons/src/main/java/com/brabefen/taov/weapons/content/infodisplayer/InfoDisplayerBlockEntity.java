/*
 * Runs one cockpit warning block on a physics body, with a server half and a client half. On the
 * server, notifyWarning refreshes scan and lock latch counters and may emit a HUD event.
 * serverTick counts the latches down and folds them into RWR_STATE. serverLazyTick republishes the
 * HUD lease and a warning lease on the body-block network, and every lifecycle exit withdraws
 * them. On the client, the installed tick hook feeds acceptClientFlightSample, which keeps a short
 * terrain-height window. GroundCollisionPrediction turns that window into a slope and a time to
 * impact, which is compared with pullUpPredictionSeconds.
 */
package com.brabefen.taov.weapons.content.infodisplayer;

import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockAddress;
import com.brabefen.taov.core.foundation.runtime.body.BodyBlockNetworkService;
import com.brabefen.taov.core.targetingactivity.BodyActivityWarning;
import com.brabefen.taov.core.targetingactivity.BodyActivityWarningSink;
import com.brabefen.taov.core.targetingactivity.TargetingSeverity;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.server.WeaponHudService;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;
import com.brabefen.taov.weapons.weaponhud.event.InfoDisplayerWarningHudEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

/** One physical cockpit warning display with independently replaceable HUD seats. */
public final class InfoDisplayerBlockEntity extends OnPhysicsBodyBlockEntity
        implements WeaponHudBindable, BodyActivityWarningSink {

    /**
     * RWR levels are ordered idle < scan < lock, and applyRwrState clamps any synced value into
     * the range 0 to 2.
     */
    public static final int RWR_IDLE = 0;
    public static final int RWR_SCAN = 1;
    public static final int RWR_LOCK = 2;
    /**
     * Lies inside the 0.5 to 10 second range that the validator, the UI field and
     * applyPullUpPredictionSeconds all enforce.
     */
    public static final double DEFAULT_PULL_UP_PREDICTION_SECONDS = 3.0;

    public static final StateKey<Double> PULL_UP_PREDICTION_SECONDS = StateKey.doubleKey(
            TaovWeapons.id("info_displayer/pull_up_prediction_seconds"),
            DEFAULT_PULL_UP_PREDICTION_SECONDS);
    /**
     * Derived from the state key, so the command carries the same value type; defineBodyCommands
     * registers it and the UI number field issues it.
     */
    public static final CommandKey<Double> SET_PULL_UP_PREDICTION_SECONDS = CommandKey.fromState(
            TaovWeapons.id("info_displayer/set_pull_up_prediction_seconds"),
            PULL_UP_PREDICTION_SECONDS);
    public static final StateKey<Integer> RWR_STATE = StateKey.integer(
            TaovWeapons.id("info_displayer/rwr_state"),
            RWR_IDLE);
    public static final StateKey<WeaponHudBinding> HUD_SEATS = WeaponHudStateKeys.binding(
            TaovWeapons.id("info_displayer/hud_seats"));

    /**
     * Each notifyWarning resets the matching latch to 10, and serverTick counts it down, so the
     * indicator holds for about half a second (at 20 ticks per second) after the last warning.
     */
    private static final int RWR_LATCH_TICKS = 10;
    /**
     * Samples more than 10 ticks older than the newest one are dropped, so a gap-free window holds
     * at most 11 samples.
     */
    private static final int TERRAIN_WINDOW_TICKS = 10;
    /**
     * A slope is estimated only once there are at least 5 samples that together span at least 4
     * ticks.
     */
    private static final int MIN_TERRAIN_SAMPLES = 5;
    /**
     * Combined with the block position, this forms the network address that both publish and
     * remove use.
     */
    private static final ResourceLocation WARNING_NETWORK_KIND =
            TaovWeapons.id("info_displayer_warning");
    /**
     * Static, so one hook serves every instance; it does nothing until installClientTickHook
     * replaces it.
     */
    private static Consumer<InfoDisplayerBlockEntity> clientTickHook = ignored -> {
    };

    // Persisted, validated and edited through the state schema.
    private double pullUpPredictionSeconds = DEFAULT_PULL_UP_PREDICTION_SECONDS;

    /**
     * Mirrors RWR_STATE. It is changed through state().set, whose schema binding routes to
     * applyRwrState.
     */
    private int rwrState = RWR_IDLE;
    private int scanLatchTicks;
    private int lockLatchTicks;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;

    /**
     * The body the warning lease is currently published under, or null when none is published. It
     * lets a stale address be removed after the body changes.
     */
    private BodyId publishedWarningBody;
    /**
     * Starts at the minimum value, so the first warning is never held back by the cooldown.
     */
    private long warningCooldownUntil = Long.MIN_VALUE;
    private TargetingSeverity warningCooldownSeverity = TargetingSeverity.SCAN;

    // Client-only cache of flight readings and the derived pull-up decision.
    private final Deque<GroundCollisionPrediction.TerrainSample> clientTerrainSamples = new ArrayDeque<>();
    /**
     * The minimum value marks "no previous sample", which skips the tick-gap check.
     */
    private long lastClientSampleTick = Long.MIN_VALUE;
    private double clientSpeedMps;
    private double clientClearanceMeters;
    private double clientTerrainRiseRateMps;
    /**
     * True after a finite sample and false after any reset; readers should check it, because a
     * reset keeps the old speed and clearance values.
     */
    private boolean clientFlightDataValid;
    private boolean clientPullUpDanger;

    public InfoDisplayerBlockEntity(
            BlockEntityType<?> type,
            BlockPos pos,
            BlockState state
    ) {
        super(type, pos, state);
    }

    /**
     * Uses the registered block-entity type for this block.
     */
    public InfoDisplayerBlockEntity(BlockPos pos, BlockState state) {
        this(TaovWeaponBlockEntities.INFO_DISPLAYER.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Info Displayer";
    }

    @Override
    protected void defineBodyState(@NotNull StateSchema.Builder schema) {
        // Persisted, editable, and synced to the UI and to rendering. The validator rejects null,
        // non-finite and out-of-range values.
        schema.field(PULL_UP_PREDICTION_SECONDS)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(value -> value != null && Double.isFinite(value) && value >= 0.5 && value <= 10.0)
                .bind(this::pullUpPredictionSeconds, this::applyPullUpPredictionSeconds);
        // Runtime only: the RWR level is rebuilt from the latches rather than saved.
        schema.field(RWR_STATE)
                .runtime()
                .sync(SyncTarget.RENDER)
                .bind(this::rwrState, this::applyRwrState);
        // The seat binding is persisted but not synced.
        schema.field(HUD_SEATS)
                .persistent()
                .bind(() -> hudBinding, this::applyHudBinding);
    }

    @Override
    protected void defineBodyCommands(@NotNull CommandRegistry commands) {
        commands.registerSetField(SET_PULL_UP_PREDICTION_SECONDS, PULL_UP_PREDICTION_SECONDS);
    }

    @Override
    protected void defineUi(@NotNull UiSchema.Builder ui) {
        ui.page("warning", TaovWeapons.UI_TEXT.text("info_displayer.page.warning"));
        ui.group("ground_warning", TaovWeapons.UI_TEXT.text("info_displayer.group.ground_warning"));
        // The range shown here matches the validator, so the UI cannot submit a value that the
        // schema would reject.
        ui.number(PULL_UP_PREDICTION_SECONDS)
                .id("pull_up_prediction_seconds")
                .label(TaovWeapons.UI_TEXT.text("info_displayer.field.pull_up_prediction"))
                .format("%.1f s")
                .range(0.5, 10.0)
                .command(SET_PULL_UP_PREDICTION_SECONDS);
    }

    @Override
    protected void serverTick() {
        if (scanLatchTicks > 0) {
            scanLatchTicks--;
        }
        if (lockLatchTicks > 0) {
            lockLatchTicks--;
        }
        // Lock takes precedence over scan. For example, with both latches live it shows LOCK, and
        // SCAN appears only once the lock latch reaches 0.
        int next = lockLatchTicks > 0
                ? RWR_LOCK
                : scanLatchTicks > 0 ? RWR_SCAN : RWR_IDLE;
        // Written only on change, so steady ticks produce no state update.
        if (next != rwrState) {
            state().set(RWR_STATE, next);
        }
    }

    @Override
    protected void clientTick() {
        clientTickHook.accept(this);
    }

    @Override
    protected void serverLazyTick() {
        // Republishing on each lazy tick keeps both leases attached to the current body.
        publishWeaponHudLease();
        publishWarningLease();
    }

    /**
     * Latches the RWR state and emits a HUD warning, unless a warning of the same or higher
     * severity is still cooling down.
     */
    public boolean notifyWarning(@NotNull BodyActivityWarning warning, long gameTick) {
        // Client-side or removed entities return false without touching the latches.
        if (!(level instanceof ServerLevel) || isRemoved()) {
            return false;
        }
        // The latch is refreshed even when the cooldown below suppresses the HUD event, so the RWR
        // indicator stays live during repeated warnings.
        if (warning.severity() == TargetingSeverity.LOCK) {
            lockLatchTicks = RWR_LATCH_TICKS;
        } else if (warning.severity() == TargetingSeverity.SCAN) {
            scanLatchTicks = RWR_LATCH_TICKS;
        }
        // Only a warning of strictly higher rank breaks through an active cooldown. For example, a
        // cooldown of 40 set at tick 100 lasts until 140: another warning of equal rank is dropped
        // at tick 139 but emitted at tick 140.
        if (gameTick < warningCooldownUntil
                && warning.severity().rank() <= warningCooldownSeverity.rank()) {
            return false;
        }
        warningCooldownSeverity = warning.severity();
        // A cooldown of zero or less leaves the end at gameTick, so the next tick is not
        // suppressed.
        warningCooldownUntil = saturatingAdd(gameTick, warning.cooldownTicks());
        WeaponHudService.emit(this, new InfoDisplayerWarningHudEvent(
                warning.worldPosition(),
                warning.severity(),
                warning.sizePixels(),
                warning.argb(),
                warning.effectiveTtlTicks()));
        return true;
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return hudBinding;
    }

    @Override
    public void setWeaponHudBinding(@NotNull WeaponHudBinding binding) {
        // Keep the HUD lease in step with whether any seats are bound.
        state().set(HUD_SEATS, binding);
        if (binding.seats().isEmpty()) {
            withdrawWeaponHudLease();
        } else {
            publishWeaponHudLease();
        }
    }

    @Override
    public void onChunkUnloaded() {
        // Each lifecycle exit withdraws the server leases and clears the client cache before
        // calling the superclass.
        withdrawServices();
        resetClientFlightData();
        super.onChunkUnloaded();
    }

    @Override
    public void invalidate() {
        withdrawServices();
        resetClientFlightData();
        super.invalidate();
    }

    @Override
    public void remove() {
        withdrawServices();
        resetClientFlightData();
        super.remove();
    }

    @Override
    public void destroy() {
        withdrawServices();
        resetClientFlightData();
        super.destroy();
    }

    /** Replaces the hook run on every client tick. */
    public static void installClientTickHook(@NotNull Consumer<InfoDisplayerBlockEntity> hook) {
        clientTickHook = hook;
    }

    /**
     * Feeds one client flight sample and updates the pull-up warning; any non-finite reading resets
     * the cached flight data.
     */
    public void acceptClientFlightSample(long gameTick,
                                         double surfaceY,
                                         double worldY,
                                         double speedMps,
                                         double verticalSpeedMps) {
        // A single non-finite reading resets the whole cache, including the validity flag and the
        // pull-up warning.
        if (!Double.isFinite(surfaceY) || !Double.isFinite(worldY)
                || !Double.isFinite(speedMps) || !Double.isFinite(verticalSpeedMps)) {
            resetClientFlightData();
            return;
        }
        // A repeated or backwards tick, or a gap of more than 2 ticks, clears the window. For
        // example, after tick 100, tick 102 keeps the window but tick 103 clears it.
        if (lastClientSampleTick != Long.MIN_VALUE
                && (gameTick <= lastClientSampleTick || gameTick - lastClientSampleTick > 2L)) {
            // A client tick skip means terrain and vehicle timestamps are no longer trustworthy.
            clientTerrainSamples.clear();
        }
        lastClientSampleTick = gameTick;
        clientTerrainSamples.addLast(new GroundCollisionPrediction.TerrainSample(gameTick, surfaceY));
        // For example, at tick 120 a sample from tick 109 (11 ticks old) is removed, while one
        // from tick 110 stays.
        while (!clientTerrainSamples.isEmpty()
                && gameTick - clientTerrainSamples.peekFirst().tick() > TERRAIN_WINDOW_TICKS) {
            clientTerrainSamples.removeFirst();
        }
        clientSpeedMps = Math.max(0.0, speedMps);
        // Negative when the vehicle is below the sampled surface. timeToImpact treats that as zero
        // clearance, giving an immediate warning whenever the tracks are closing.
        clientClearanceMeters = worldY - surfaceY;
        clientFlightDataValid = true;
        // Cleared on every accepted sample, so the warning stays off until the window is full
        // enough.
        clientPullUpDanger = false;
        if (clientTerrainSamples.size() < MIN_TERRAIN_SAMPLES
                || gameTick - clientTerrainSamples.peekFirst().tick() < MIN_TERRAIN_SAMPLES - 1L) {
            // Not enough samples spanning enough ticks for a terrain-slope estimate yet.
            return;
        }
        clientTerrainRiseRateMps =
                GroundCollisionPrediction.terrainRiseRate(clientTerrainSamples);
        // For example, 30 m of clearance with terrain rising at 2 m/s and a vertical speed of -8
        // m/s gives a closing rate of 10, so impact in 3 s. Against the default of 3 s, that sets
        // danger.
        double timeToImpact = GroundCollisionPrediction.timeToImpact(
                clientClearanceMeters,
                clientTerrainRiseRateMps,
                verticalSpeedMps);
        clientPullUpDanger = timeToImpact <= pullUpPredictionSeconds;
    }

    /**
     * Clears the window, the flags and the rise rate, but leaves speed and clearance at their last
     * values.
     */
    public void resetClientFlightData() {
        clientTerrainSamples.clear();
        lastClientSampleTick = Long.MIN_VALUE;
        clientFlightDataValid = false;
        clientPullUpDanger = false;
        clientTerrainRiseRateMps = 0.0;
    }

    public int rwrState() {
        return rwrState;
    }

    public double pullUpPredictionSeconds() {
        return pullUpPredictionSeconds;
    }

    public boolean clientFlightDataValid() {
        return clientFlightDataValid;
    }

    public double clientSpeedMps() {
        return clientSpeedMps;
    }

    public double clientClearanceMeters() {
        return clientClearanceMeters;
    }

    public boolean clientPullUpDanger() {
        return clientPullUpDanger;
    }

    private void withdrawServices() {
        // Leases exist only on the server, so on a client level this does nothing.
        if (level instanceof ServerLevel) {
            withdrawWeaponHudLease();
            withdrawWarningLease();
        }
    }

    private void publishWarningLease() {
        if (!(level instanceof ServerLevel serverLevel) || isRemoved()) {
            return;
        }
        BodyId body = physicsBodyOrGroundId();
        // When the body changes, the old address is removed before publishing under the new body,
        // so only one registration exists at a time.
        if (publishedWarningBody != null && !publishedWarningBody.equals(body)) {
            BodyBlockNetworkService.remove(
                    publishedWarningBody,
                    BodyBlockAddress.of(WARNING_NETWORK_KIND, getBlockPos()));
        }
        publishedWarningBody = body;
        BodyBlockNetworkService.publish(
                serverLevel,
                body,
                BodyBlockAddress.of(WARNING_NETWORK_KIND, getBlockPos()),
                this);
    }

    private void withdrawWarningLease() {
        // Does nothing when no lease is published, so repeated lifecycle calls are harmless.
        if (publishedWarningBody == null) {
            return;
        }
        BodyBlockNetworkService.remove(
                publishedWarningBody,
                BodyBlockAddress.of(WARNING_NETWORK_KIND, getBlockPos()));
        publishedWarningBody = null;
    }

    private static long saturatingAdd(long value, int amount) {
        if (amount <= 0) {
            return value;
        }
        // Clamps instead of overflowing; for example, a value 5 below the maximum plus 10 returns
        // the maximum.
        return value > Long.MAX_VALUE - amount ? Long.MAX_VALUE : value + amount;
    }

    private void applyPullUpPredictionSeconds(double value) {
        // A non-finite value falls back to the default, and anything else is clamped; for example,
        // 12 becomes 10.
        pullUpPredictionSeconds = Mth.clamp(
                Double.isFinite(value) ? value : DEFAULT_PULL_UP_PREDICTION_SECONDS,
                0.5,
                10.0);
    }

    private void applyRwrState(int value) {
        rwrState = Mth.clamp(value, RWR_IDLE, RWR_LOCK);
    }

    private void applyHudBinding(@NotNull WeaponHudBinding binding) {
        hudBinding = binding;
    }
}
