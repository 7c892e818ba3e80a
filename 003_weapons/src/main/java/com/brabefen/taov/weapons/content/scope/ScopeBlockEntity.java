/*
 * Backs a scope block on a physics body: it keeps a camera offset, a binding to a provider body
 * and the HUD and ballistic settings as schema state fields, which the builder persists, validates
 * and syncs to the UI and renderer. Each editable field also gets a set-field command. Every
 * server tick copies the view direction of the first occupied bound control chair into
 * ABS_VIEW_FORWARD. The lazy tick republishes the HUD lease. Changes to the provider, the offsets
 * or the device name bump opticsRevision and republish the lease. opticsSnapshot reads that shared
 * state to build the data that seat optics consume.
 */
package com.brabefen.taov.weapons.content.scope;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.content.blocks.controlchair.ControlChairBlockEntity;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.taov.core.seatoptics.SeatOpticsSnapshot;
import com.brabefen.taov.core.weaponhud.WeaponHudBinding;
import com.brabefen.taov.core.weaponhud.WeaponHudSeatRef;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.registry.TaovWeaponBlockEntities;
import com.brabefen.taov.weapons.weaponhud.WeaponHudBindable;
import com.brabefen.taov.weapons.weaponhud.WeaponHudStateKeys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public final class ScopeBlockEntity extends OnPhysicsBodyBlockEntity implements WeaponHudBindable {
    /**
     * The offset range is ±1.5 in steps of 0.0625, so sanitizeOffset can produce 24 positive
     * steps, 24 negative steps and zero, 49 values per axis.
     */
    public static final double OFFSET_MIN = -1.5;
    public static final double OFFSET_MAX = 1.5;
    public static final double OFFSET_STEP = 0.0625;

    /**
     * Sentinel for "no provider". opticsSnapshot compares against it with ==, so only this
     * instance counts as unbound, and a separately built binding with the same values does not.
     */
    private static final ScopeProviderBinding EMPTY_PROVIDER =
        new ScopeProviderBinding(BodyId.ground(Level.OVERWORLD), BlockPos.ZERO, Direction.NORTH);

    /**
     * Each key's default matches the initial value of its backing field below, except HUD_SEAT,
     * whose default comes from WeaponHudStateKeys. If a default changes here, change the field
     * too, or a fresh block and a loaded one could start out different.
     */
    public static final StateKey<ScopeProviderBinding> PROVIDER = StateKey.codec(
        TaovWeapons.id("scope/provider"), ScopeProviderBinding.CODEC, EMPTY_PROVIDER);
    public static final StateKey<Double> HORIZONTAL_OFFSET = StateKey.doubleKey(
        TaovWeapons.id("scope/horizontal_offset"), 0.0);
    public static final StateKey<Double> VERTICAL_OFFSET = StateKey.doubleKey(
        TaovWeapons.id("scope/vertical_offset"), 0.0);
    public static final StateKey<Double> FORWARD_OFFSET = StateKey.doubleKey(
        TaovWeapons.id("scope/forward_offset"), 0.0);
    public static final StateKey<WeaponHudBinding> HUD_SEAT = WeaponHudStateKeys.binding(
        TaovWeapons.id("scope/hud_seat"));
    public static final StateKey<Boolean> HIDDEN = StateKey.bool(
        TaovWeapons.id("scope/hidden"), false);
    public static final StateKey<String> RENDER_STYLE = StateKey.string(
        TaovWeapons.id("scope/render_style"), ScopeRenderStyles.SIMPLE.toString());
    public static final StateKey<Boolean> DROP_HUD_ENABLED = StateKey.bool(
        TaovWeapons.id("scope/drop_hud_enabled"), true);
    public static final StateKey<Boolean> LEAD_HUD_ENABLED = StateKey.bool(
        TaovWeapons.id("scope/lead_hud_enabled"), false);
    public static final StateKey<String> BALLISTIC_PROFILE = StateKey.string(
        TaovWeapons.id("scope/ballistic_profile"), "taov_weapons:damped_parabola");
    public static final StateKey<Double> MUZZLE_SPEED = StateKey.doubleKey(
        TaovWeapons.id("scope/muzzle_speed"), 100.0);
    public static final StateKey<Double> DRAG_PER_TICK = StateKey.doubleKey(
        TaovWeapons.id("scope/drag_per_tick"), 0.03);
    public static final StateKey<Double> GRAVITY_PER_TICK_SQUARED = StateKey.doubleKey(
        TaovWeapons.id("scope/gravity_per_tick_squared"), 0.05);
    public static final StateKey<Double> MAX_FLIGHT_SECONDS = StateKey.doubleKey(
        TaovWeapons.id("scope/max_flight_seconds"), 60.0);
    public static final StateKey<Double> LEAD_CONE_DEGREES = StateKey.doubleKey(
        TaovWeapons.id("scope/lead_cone_degrees"), 10.0);
    public static final StateKey<Integer> LEAD_MAX_EXTRAPOLATION_TICKS = StateKey.integer(
        TaovWeapons.id("scope/lead_max_extrapolation_ticks"), 15);
    public static final StateKey<ScopeViewForward> ABS_VIEW_FORWARD = StateKey.codec(
        TaovWeapons.id("scope/abs_view_forward"), ScopeViewForward.CODEC, ScopeViewForward.NEUTRAL);

    /**
     * Each command wraps one state key and is registered in defineBodyCommands as a plain
     * set-field command. PROVIDER, HUD_SEAT and ABS_VIEW_FORWARD have no command and change only
     * through the methods of this class.
     */
    public static final CommandKey<Double> SET_HORIZONTAL_OFFSET = CommandKey.fromState(
        TaovWeapons.id("scope/set_horizontal_offset"), HORIZONTAL_OFFSET);
    public static final CommandKey<Double> SET_VERTICAL_OFFSET = CommandKey.fromState(
        TaovWeapons.id("scope/set_vertical_offset"), VERTICAL_OFFSET);
    public static final CommandKey<Double> SET_FORWARD_OFFSET = CommandKey.fromState(
        TaovWeapons.id("scope/set_forward_offset"), FORWARD_OFFSET);
    public static final CommandKey<Boolean> SET_HIDDEN = CommandKey.fromState(
        TaovWeapons.id("scope/set_hidden"), HIDDEN);
    public static final CommandKey<String> SET_RENDER_STYLE = CommandKey.fromState(
        TaovWeapons.id("scope/set_render_style"), RENDER_STYLE);
    public static final CommandKey<Boolean> SET_DROP_HUD_ENABLED = CommandKey.fromState(
        TaovWeapons.id("scope/set_drop_hud_enabled"), DROP_HUD_ENABLED);
    public static final CommandKey<Boolean> SET_LEAD_HUD_ENABLED = CommandKey.fromState(
        TaovWeapons.id("scope/set_lead_hud_enabled"), LEAD_HUD_ENABLED);
    public static final CommandKey<String> SET_BALLISTIC_PROFILE = CommandKey.fromState(
        TaovWeapons.id("scope/set_ballistic_profile"), BALLISTIC_PROFILE);
    public static final CommandKey<Double> SET_MUZZLE_SPEED = CommandKey.fromState(
        TaovWeapons.id("scope/set_muzzle_speed"), MUZZLE_SPEED);
    public static final CommandKey<Double> SET_DRAG_PER_TICK = CommandKey.fromState(
        TaovWeapons.id("scope/set_drag_per_tick"), DRAG_PER_TICK);
    public static final CommandKey<Double> SET_GRAVITY_PER_TICK_SQUARED = CommandKey.fromState(
        TaovWeapons.id("scope/set_gravity_per_tick_squared"), GRAVITY_PER_TICK_SQUARED);
    public static final CommandKey<Double> SET_MAX_FLIGHT_SECONDS = CommandKey.fromState(
        TaovWeapons.id("scope/set_max_flight_seconds"), MAX_FLIGHT_SECONDS);
    public static final CommandKey<Double> SET_LEAD_CONE_DEGREES = CommandKey.fromState(
        TaovWeapons.id("scope/set_lead_cone_degrees"), LEAD_CONE_DEGREES);
    public static final CommandKey<Integer> SET_LEAD_MAX_EXTRAPOLATION_TICKS = CommandKey.fromState(
        TaovWeapons.id("scope/set_lead_max_extrapolation_ticks"), LEAD_MAX_EXTRAPOLATION_TICKS);

    /**
     * Backing fields for the state keys. The schema binds read and write them, and the public
     * getters read them directly.
     */
    private ScopeProviderBinding provider = EMPTY_PROVIDER;
    private double horizontalOffset;
    private double verticalOffset;
    private double forwardOffset;
    private WeaponHudBinding hudBinding = WeaponHudBinding.EMPTY;
    private boolean hidden;
    private String renderStyle = ScopeRenderStyles.SIMPLE.toString();
    private boolean dropHudEnabled = true;
    private boolean leadHudEnabled;
    private String ballisticProfile = "taov_weapons:damped_parabola";
    private double muzzleSpeed = 100.0;
    private double dragPerTick = 0.03;
    private double gravityPerTickSquared = 0.05;
    private double maxFlightSeconds = 60.0;
    private double leadConeDegrees = 10.0;
    private int leadMaxExtrapolationTicks = 15;
    private ScopeViewForward absViewForward = ScopeViewForward.NEUTRAL;
    /**
     * Holds the value that applyAbsViewForward replaced, so readers can compare the last two
     * directions.
     */
    private ScopeViewForward prevAbsViewForward = ScopeViewForward.NEUTRAL;
    /**
     * Increments on every optics-relevant change and travels in each SeatOpticsSnapshot. It is not
     * a schema field, so it is not persisted and starts again at zero when the block entity is
     * recreated.
     */
    private long opticsRevision;

    public ScopeBlockEntity(final BlockEntityType<?> type, final BlockPos pos, final BlockState state) {
        super(type, pos, state);
    }

    /**
     * Convenience constructor that takes the block entity type from the SCOPE registry entry.
     */
    public ScopeBlockEntity(final BlockPos pos, final BlockState state) {
        this(TaovWeaponBlockEntities.SCOPE.get(), pos, state);
    }

    @Override
    protected String defaultDeviceName() {
        return "Scope";
    }

    @Override
    protected void defineBodyState(final @NotNull StateSchema.Builder builder) {
        // The provider is persisted and synced but not editable. It changes only through
        // setProvider or clearProvider, and each change lands in applyProvider, which bumps the
        // optics revision.
        builder.field(PROVIDER)
            .persistent()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(() -> this.provider, this::applyProvider);
        // The three offset axes share one definition: editable, checked against the ±1.5 range by
        // validOffset, then snapped by their apply methods.
        this.defineOffset(builder, HORIZONTAL_OFFSET, this::horizontalOffset, this::applyHorizontalOffset);
        this.defineOffset(builder, VERTICAL_OFFSET, this::verticalOffset, this::applyVerticalOffset);
        this.defineOffset(builder, FORWARD_OFFSET, this::forwardOffset, this::applyForwardOffset);
        // The HUD seat binding is persisted but neither synced nor editable. setWeaponHudBinding
        // is the path that changes it, and that method also updates the lease.
        builder.field(HUD_SEAT)
            .persistent()
            .bind(() -> this.hudBinding, this::applyHudBinding);
        builder.field(HIDDEN)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(() -> this.hidden, value -> this.hidden = value);
        builder.field(RENDER_STYLE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(() -> this.renderStyle, value -> this.renderStyle = value);
        builder.field(DROP_HUD_ENABLED)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(() -> this.dropHudEnabled, value -> this.dropHudEnabled = value);
        builder.field(LEAD_HUD_ENABLED)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(() -> this.leadHudEnabled, value -> this.leadHudEnabled = value);
        builder.field(BALLISTIC_PROFILE)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(() -> this.ballisticProfile, value -> this.ballisticProfile = value);

        // Each numeric setting rejects values outside its bounds. For example, drag must stay at
        // or below 0.99 and flight time between 0.05 and 60 seconds, so a write of 120 seconds
        // fails validation.
        this.defineNumber(builder, MUZZLE_SPEED, () -> this.muzzleSpeed, value -> this.muzzleSpeed = value,
            0.01, 10000.0);
        this.defineNumber(builder, DRAG_PER_TICK, () -> this.dragPerTick, value -> this.dragPerTick = value,
            0.0, 0.99);
        this.defineNumber(builder, GRAVITY_PER_TICK_SQUARED, () -> this.gravityPerTickSquared,
            value -> this.gravityPerTickSquared = value, 0.0,
            100.0);
        this.defineNumber(builder, MAX_FLIGHT_SECONDS, () -> this.maxFlightSeconds,
            value -> this.maxFlightSeconds = value, 0.05,
            60.0);
        this.defineNumber(builder, LEAD_CONE_DEGREES, () -> this.leadConeDegrees,
            value -> this.leadConeDegrees = value, 1.0,
            45.0);
        // Written out by hand because defineNumber only handles Double keys. The same null and
        // range check applies here, allowing 1 to 1200 ticks.
        builder.field(LEAD_MAX_EXTRAPOLATION_TICKS)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .validate(value -> value != null && value >= 1
                && value <= 1200)
            .bind(() -> this.leadMaxExtrapolationTicks, value -> this.leadMaxExtrapolationTicks = value);
        // Only synced to the renderer and not persisted, because serverTick recomputes it from the
        // operator's chair.
        builder.field(ABS_VIEW_FORWARD)
            .sync(SyncTarget.RENDER)
            .bind(() -> this.absViewForward, this::applyAbsViewForward);
    }

    @Override
    protected void defineBodyCommands(final @NotNull CommandRegistry commands) {
        // Registers one set-field command per editable key. Each command writes through the same
        // validated state field as the UI.
        commands.registerSetField(SET_HORIZONTAL_OFFSET, HORIZONTAL_OFFSET);
        commands.registerSetField(SET_VERTICAL_OFFSET, VERTICAL_OFFSET);
        commands.registerSetField(SET_FORWARD_OFFSET, FORWARD_OFFSET);
        commands.registerSetField(SET_HIDDEN, HIDDEN);
        commands.registerSetField(SET_RENDER_STYLE, RENDER_STYLE);
        commands.registerSetField(SET_DROP_HUD_ENABLED, DROP_HUD_ENABLED);
        commands.registerSetField(SET_LEAD_HUD_ENABLED, LEAD_HUD_ENABLED);
        commands.registerSetField(SET_BALLISTIC_PROFILE, BALLISTIC_PROFILE);
        commands.registerSetField(SET_MUZZLE_SPEED, MUZZLE_SPEED);
        commands.registerSetField(SET_DRAG_PER_TICK, DRAG_PER_TICK);
        commands.registerSetField(SET_GRAVITY_PER_TICK_SQUARED, GRAVITY_PER_TICK_SQUARED);
        commands.registerSetField(SET_MAX_FLIGHT_SECONDS, MAX_FLIGHT_SECONDS);
        commands.registerSetField(SET_LEAD_CONE_DEGREES, LEAD_CONE_DEGREES);
        commands.registerSetField(SET_LEAD_MAX_EXTRAPOLATION_TICKS, LEAD_MAX_EXTRAPOLATION_TICKS);
    }

    @Override
    public @NotNull ModularUI createModularUI(final @NotNull Player player) {
        // The network infrastructure is set up before the UI is built, so the renderer has it
        // available.
        this.ensureNetworkInfrastructure();
        return ScopeUiRenderer.render(this, player);
    }

    @Override
    protected void serverLazyTick() {
        // Republishing on the lazy tick keeps the HUD lease alive while the block stays loaded,
        // even if no optics change triggers a publish.
        this.publishWeaponHudLease();
    }

    @Override
    protected void serverTick() {
        // The state is written only when the direction differs by more than the sameForward
        // tolerance, so an idle chair does not cause a render sync every tick.
        final ScopeViewForward next = this.resolveOperatorViewForward();
        if (!sameForward(this.absViewForward, next))
            this.state().set(ABS_VIEW_FORWARD, next);
    }

    @Override
    public void destroy() {
        // The lease is withdrawn first, while the block's own state is still intact for the
        // withdrawal, and only then does the base class tear down.
        this.withdrawWeaponHudLease();
        super.destroy();
    }

    @Override
    public @NotNull WeaponHudBinding weaponHudBinding() {
        return this.hudBinding;
    }

    @Override
    public void setWeaponHudBinding(final @NotNull WeaponHudBinding binding) {
        // The binding goes through the state so it is persisted. An empty seat list then withdraws
        // the lease, and any seats cause a fresh publish.
        this.state().set(HUD_SEAT, binding);
        if (binding.seats().isEmpty())
            this.withdrawWeaponHudLease();
        else
            this.publishWeaponHudLease();
    }

    public @NotNull java.util.Optional<SeatOpticsSnapshot> opticsSnapshot() {
        // Returns empty unless all of these hold: the block is in a level, the provider is not the
        // sentinel, the provider belongs to this level, and both the scope body and the provider
        // body resolve to non-empty views.
        if (this.level == null || this.provider == EMPTY_PROVIDER || !this.provider.belongsTo(this.level))
            return java.util.Optional.empty();
        final PhysicsBodyView scopeBody = this.readSelfPhysics();
        if (scopeBody.isEmpty())
            return java.util.Optional.empty();
        final PhysicsBodyView providerBody = SynaxisPhysics.body(this.provider.bodyId()).orElse(null);
        if (providerBody == null || providerBody.isEmpty())
            return java.util.Optional.empty();
        // The camera origin is in model space and includes the offsets. The provider side passes
        // its body id, model position and facing unchanged.
        final var origin = this.cameraOriginModel();
        return java.util.Optional.of(new SeatOpticsSnapshot(
            this.deviceName(),
            scopeBody.bodyId().id(),
            origin.x(),
            origin.y(),
            origin.z(),
            this.provider.bodyId().id(),
            this.provider.modelPos(),
            this.provider.direction(),
            this.opticsRevision
        ));
    }

    public org.joml.@NotNull Vector3d cameraOriginModel() {
        // Starts at the model position and adds each offset along its local axis. For example,
        // horizontal 0.5 with the other offsets at 0 moves the origin 0.5 along the left axis.
        final org.joml.Vector3d result = this.positionModel();
        result.add(this.leftLocal().mul(this.horizontalOffset, new org.joml.Vector3d()));
        result.add(this.upLocal().mul(this.verticalOffset, new org.joml.Vector3d()));
        result.add(this.frontLocal().mul(this.forwardOffset, new org.joml.Vector3d()));
        return result;
    }

    public org.joml.@NotNull Vector3d renderOffset() {
        // The same three-axis sum as cameraOriginModel, without the model position, so the
        // renderer can apply it relative to the block.
        return this.leftLocal().mul(this.horizontalOffset, new org.joml.Vector3d())
            .add(this.upLocal().mul(this.verticalOffset, new org.joml.Vector3d()))
            .add(this.frontLocal().mul(this.forwardOffset, new org.joml.Vector3d()));
    }

    public ScopeProviderBinding provider() {
        return this.provider;
    }

    public void setProvider(final @NotNull ScopeProviderBinding value) {
        this.state().set(PROVIDER, value);
    }

    public void clearProvider() {
        this.state().set(PROVIDER, EMPTY_PROVIDER);
    }

    public double horizontalOffset() {
        return this.horizontalOffset;
    }

    public double verticalOffset() {
        return this.verticalOffset;
    }

    public double forwardOffset() {
        return this.forwardOffset;
    }

    public boolean hidden() {
        return this.hidden;
    }

    public net.minecraft.resources.ResourceLocation renderStyleId() {
        // tryParse returns null for a malformed string. That case and any id that
        // ScopeRenderStyles does not contain both fall back to SIMPLE, so callers always get a
        // usable style.
        final net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.tryParse(this.renderStyle);
        return id != null && ScopeRenderStyles.contains(id) ? id : ScopeRenderStyles.SIMPLE;
    }

    public boolean dropHudEnabled() {
        return this.dropHudEnabled;
    }

    public boolean leadHudEnabled() {
        return this.leadHudEnabled;
    }

    public String ballisticProfile() {
        return this.ballisticProfile;
    }

    public double muzzleSpeed() {
        return this.muzzleSpeed;
    }

    public double dragPerTick() {
        return this.dragPerTick;
    }

    public double gravityPerTickSquared() {
        return this.gravityPerTickSquared;
    }

    public double maxFlightSeconds() {
        return this.maxFlightSeconds;
    }

    public double leadConeDegrees() {
        return this.leadConeDegrees;
    }

    public int leadMaxExtrapolationTicks() {
        return this.leadMaxExtrapolationTicks;
    }

    public ScopeViewForward absViewForward() {
        return this.absViewForward;
    }

    public ScopeViewForward prevAbsViewForward() {
        return this.prevAbsViewForward;
    }

    private void defineOffset(
        final StateSchema.Builder builder,
        final StateKey<Double> key,
        final java.util.function.Supplier<Double> getter,
        final java.util.function.Consumer<Double> setter
    ) {
        // Offset fields are persistent and editable, synced to UI and render, and gated by
        // validOffset before the bound setter runs.
        builder.field(key)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .validate(this::validOffset)
            .bind(getter, setter);
    }

    private void applyProvider(final @NotNull ScopeProviderBinding value) {
        // Storing the new provider changes what opticsSnapshot reports, so the revision is bumped
        // and the lease republished.
        this.provider = value;
        this.opticsChanged();
    }

    private void applyHorizontalOffset(final double value) {
        // Even a validated value is snapped to the step grid, so 0.1 becomes 0.125 (0.1 / 0.0625 =
        // 1.6, which rounds to 2).
        this.horizontalOffset = sanitizeOffset(value);
        this.opticsChanged();
    }

    private void applyVerticalOffset(final double value) {
        this.verticalOffset = sanitizeOffset(value);
        this.opticsChanged();
    }

    private void applyForwardOffset(final double value) {
        this.forwardOffset = sanitizeOffset(value);
        this.opticsChanged();
    }

    private void applyHudBinding(final @NotNull WeaponHudBinding value) {
        // No revision bump here, because setWeaponHudBinding handles publishing or withdrawing
        // right after the state write.
        this.hudBinding = value;
    }

    private void applyAbsViewForward(final @NotNull ScopeViewForward value) {
        // Shifts the old value into prevAbsViewForward before storing the new one, so the pair
        // always holds the last two applied directions.
        this.prevAbsViewForward = this.absViewForward;
        this.absViewForward = value;
    }

    private ScopeViewForward resolveOperatorViewForward() {
        // Off the server there is no chair to query, so the neutral direction is returned.
        if (!(this.level instanceof ServerLevel current)) return ScopeViewForward.NEUTRAL;
        // Seats are tried in binding order. A seat is skipped if its dimension is not loaded, if
        // its block is not a ControlChairBlockEntity or if its chair has no session. The first
        // occupied chair wins, and if none qualifies the result is NEUTRAL.
        for (WeaponHudSeatRef seat : this.hudBinding.seats()) {
            ServerLevel seatLevel = current.getServer().getLevel(seat.dimension());
            if (seatLevel == null || !(seatLevel.getBlockEntity(seat.pos()) instanceof ControlChairBlockEntity chair) || chair.session().isEmpty()) continue;
            org.joml.Vector3d forward = chair.absViewForward();
            return new ScopeViewForward(true, forward.x(), forward.y(), forward.z());
        }
        return ScopeViewForward.NEUTRAL;
    }

    private static boolean sameForward(final ScopeViewForward first, final ScopeViewForward second) {
        // Two directions match when their validity flags agree and their squared distance is under
        // 1e-8, which means they differ by less than 1e-4 in length.
        return first.valid() == second.valid() && first.vector().distanceSquared(second.vector()) < 1.0e-8;
    }

    private void defineNumber(
        final StateSchema.Builder builder,
        final StateKey<Double> key,
        final java.util.function.Supplier<Double> getter,
        final java.util.function.Consumer<Double> setter,
        final double minimum,
        final double maximum
    ) {
        // A shared definition for bounded Double settings. Null, NaN and infinite values fail
        // before the range check, and the bounds apply inclusively.
        builder.field(key)
            .persistent()
            .editable()
            .sync(SyncTarget.UI, SyncTarget.RENDER)
            .validate(value -> value != null
                && Double.isFinite(value)
                && value >= minimum
                && value <= maximum)
            .bind(getter, setter);
    }

    @Override
    protected void applyDeviceName(final String value) {
        // The device name is part of SeatOpticsSnapshot, so renaming counts as an optics change.
        super.applyDeviceName(value);
        this.opticsChanged();
    }

    private void opticsChanged() {
        // The revision always increments. The lease is republished only on the server and only
        // when the HUD binding has at least one seat.
        this.opticsRevision++;
        if (this.level instanceof ServerLevel && this.hudBinding != null && !this.hudBinding.seats().isEmpty())
            this.publishWeaponHudLease();
    }

    private boolean validOffset(final Double value) {
        // Null, NaN and infinite values fail, as does anything outside [OFFSET_MIN, OFFSET_MAX].
        // The bounds are inclusive, so exactly ±1.5 passes.
        return value != null
            && Double.isFinite(value)
            && value >= OFFSET_MIN
            && value <= OFFSET_MAX;
    }

    // Clamps the offset into range and snaps it to the nearest step.
    private static double sanitizeOffset(final double value) {
        // A non-finite input resets the offset to zero instead of being clamped.
        if (!Double.isFinite(value))
            return 0.0;
        final double clamped = Math.max(OFFSET_MIN, Math.min(OFFSET_MAX, value));
        // Math.round rounds halves upward, so -0.03125 (exactly -0.5 steps) snaps to 0.0, while
        // 2.0 clamps to 1.5, which is exactly 24 steps.
        return Math.round(clamped / OFFSET_STEP) * OFFSET_STEP;
    }
}
