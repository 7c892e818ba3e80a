/*
 * Holds editable inertia, mass and center-of-mass override values for a block on a physics body,
 * and keeps publishing them as a lease for that body. Ten state keys describe the values.
 * defineBodyState binds each key to a private field with persistence, UI sync and validation.
 * defineBodyCommands exposes one set command per key, and defineUi lays the keys out as toggles
 * and number inputs in three groups. Incoming values go through the apply setters, which swap
 * invalid input for the key's default. At server initialization, and on every server tick and lazy
 * tick, publishInertiaOverride resolves a non-ground body and hands the current values, stamped
 * with the game time, to ArcadeBodyRuntimeAttachmentService.
 */
package com.brabefen.taov.arcade.content.physics;

import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.attachment.ArcadeBodyRuntimeAttachmentService;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlockEntities;
import com.brabefen.taov.arcade.infrastructure.sable.mass.ArcadeInertiaOverrideLease;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class ArcadeInertiaTensorOverrideBlockEntity extends OnPhysicsBodyBlockEntity {
    /**
     * Default diagonal inertia components. Each one serves as its state key's default and as the
     * fallback when an invalid value is applied, so applyInertiaXx(0.0) stores 1000.0.
     */
    public static final double DEFAULT_INERTIA_XX = 1_000.0;
    public static final double DEFAULT_INERTIA_YY = 1_000.0;
    public static final double DEFAULT_INERTIA_ZZ = 1_000.0;
    /**
     * Serves as both the state default and the setter fallback for the mass value, so a rejected
     * mass such as -3.0 becomes 1.0.
     */
    public static final double DEFAULT_MASS_CONSTANT = 1.0;
    /**
     * One default shared by all three offset axes. The keys, the field initializers and the
     * setters all fall back to zero.
     */
    public static final double DEFAULT_CENTER_OF_MASS_OFFSET = 0.0;

    /**
     * These inertia and mass bounds are read only by the number inputs in defineUi. The state
     * validators and setters check only that values are positive and finite.
     */
    private static final double MIN_INERTIA_COMPONENT = 1.0e-6;
    private static final double MAX_INERTIA_COMPONENT = 1.0e12;
    private static final double MIN_MASS_CONSTANT = 1.0e-6;
    private static final double MAX_MASS_CONSTANT = 1.0e12;
    /**
     * Symmetric limit. It sets the UI range to -1e6 through 1e6, and isCenterOfMassOffset accepts
     * magnitudes up to and including it.
     */
    private static final double MAX_CENTER_OF_MASS_OFFSET = 1.0e6;

    /**
     * Each state key pairs a namespaced id with a default. Every key default here matches the
     * initializer of the field it is later bound to.
     */
    public static final StateKey<Double> INERTIA_XX = StateKey.doubleKey(
            TaovArcade.id("inertia_tensor_override/inertia_xx"),
            DEFAULT_INERTIA_XX
    );

    public static final StateKey<Double> INERTIA_YY = StateKey.doubleKey(
            TaovArcade.id("inertia_tensor_override/inertia_yy"),
            DEFAULT_INERTIA_YY
    );

    public static final StateKey<Double> INERTIA_ZZ = StateKey.doubleKey(
            TaovArcade.id("inertia_tensor_override/inertia_zz"),
            DEFAULT_INERTIA_ZZ
    );

    /**
     * Inertia override starts on, while mass and center-of-mass overrides start off. The boolean
     * setters keep the same choice when handed null.
     */
    public static final StateKey<Boolean> OVERRIDE_INERTIA = StateKey.bool(
            TaovArcade.id("inertia_tensor_override/override_inertia"),
            true
    );

    public static final StateKey<Boolean> OVERRIDE_MASS = StateKey.bool(
            TaovArcade.id("inertia_tensor_override/override_mass"),
            false
    );

    public static final StateKey<Double> MASS_CONSTANT = StateKey.doubleKey(
            TaovArcade.id("inertia_tensor_override/mass_constant"),
            DEFAULT_MASS_CONSTANT
    );

    public static final StateKey<Boolean> OVERRIDE_CENTER_OF_MASS = StateKey.bool(
            TaovArcade.id("inertia_tensor_override/override_center_of_mass"),
            false
    );

    public static final StateKey<Double> CENTER_OF_MASS_OFFSET_X = StateKey.doubleKey(
            TaovArcade.id("inertia_tensor_override/center_of_mass_offset_x"),
            DEFAULT_CENTER_OF_MASS_OFFSET
    );

    public static final StateKey<Double> CENTER_OF_MASS_OFFSET_Y = StateKey.doubleKey(
            TaovArcade.id("inertia_tensor_override/center_of_mass_offset_y"),
            DEFAULT_CENTER_OF_MASS_OFFSET
    );

    public static final StateKey<Double> CENTER_OF_MASS_OFFSET_Z = StateKey.doubleKey(
            TaovArcade.id("inertia_tensor_override/center_of_mass_offset_z"),
            DEFAULT_CENTER_OF_MASS_OFFSET
    );

    /**
     * Each command key is built from its state key, and defineBodyCommands registers it as a
     * set-field command for that same key.
     */
    public static final CommandKey<Double> SET_INERTIA_XX = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_inertia_xx"),
            INERTIA_XX
    );

    public static final CommandKey<Double> SET_INERTIA_YY = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_inertia_yy"),
            INERTIA_YY
    );

    public static final CommandKey<Double> SET_INERTIA_ZZ = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_inertia_zz"),
            INERTIA_ZZ
    );

    public static final CommandKey<Boolean> SET_OVERRIDE_INERTIA = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_override_inertia"),
            OVERRIDE_INERTIA
    );

    public static final CommandKey<Boolean> SET_OVERRIDE_MASS = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_override_mass"),
            OVERRIDE_MASS
    );

    public static final CommandKey<Double> SET_MASS_CONSTANT = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_mass_constant"),
            MASS_CONSTANT
    );

    public static final CommandKey<Boolean> SET_OVERRIDE_CENTER_OF_MASS = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_override_center_of_mass"),
            OVERRIDE_CENTER_OF_MASS
    );

    public static final CommandKey<Double> SET_CENTER_OF_MASS_OFFSET_X = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_center_of_mass_offset_x"),
            CENTER_OF_MASS_OFFSET_X
    );

    public static final CommandKey<Double> SET_CENTER_OF_MASS_OFFSET_Y = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_center_of_mass_offset_y"),
            CENTER_OF_MASS_OFFSET_Y
    );

    public static final CommandKey<Double> SET_CENTER_OF_MASS_OFFSET_Z = CommandKey.fromState(
            TaovArcade.id("inertia_tensor_override/set_center_of_mass_offset_z"),
            CENTER_OF_MASS_OFFSET_Z
    );

    /**
     * Backing fields for the state keys. They are read by the getters and by
     * publishInertiaOverride, and after construction they are written only by the apply setters
     * bound in defineBodyState.
     */
    private double inertiaXx = DEFAULT_INERTIA_XX;
    private double inertiaYy = DEFAULT_INERTIA_YY;
    private double inertiaZz = DEFAULT_INERTIA_ZZ;
    private boolean overrideInertia = true;
    private boolean overrideMass = false;
    private double massConstant = DEFAULT_MASS_CONSTANT;
    private boolean overrideCenterOfMass = false;
    private double centerOfMassOffsetX = DEFAULT_CENTER_OF_MASS_OFFSET;
    private double centerOfMassOffsetY = DEFAULT_CENTER_OF_MASS_OFFSET;
    private double centerOfMassOffsetZ = DEFAULT_CENTER_OF_MASS_OFFSET;

    /**
     * Placement constructor: it fetches the registered block entity type and delegates to the
     * explicit-type constructor.
     */
    public ArcadeInertiaTensorOverrideBlockEntity(BlockPos pos, BlockState blockState) {
        this(ArcadeBlockEntities.INERTIA_TENSOR_OVERRIDE.get(), pos, blockState);
    }

    public ArcadeInertiaTensorOverrideBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    /**
     * Every field is persistent, editable and synced to the UI. Each numeric field gets a
     * validator that runs the same check as its apply setter, so any value the validator passes is
     * stored unchanged.
     */
    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        builder.field(INERTIA_XX)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeInertiaTensorOverrideBlockEntity::isPositiveFinite)
                .bind(
                        () -> inertiaXx,
                        this::applyInertiaXx
                );

        builder.field(INERTIA_YY)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeInertiaTensorOverrideBlockEntity::isPositiveFinite)
                .bind(
                        () -> inertiaYy,
                        this::applyInertiaYy
                );

        builder.field(INERTIA_ZZ)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeInertiaTensorOverrideBlockEntity::isPositiveFinite)
                .bind(
                        () -> inertiaZz,
                        this::applyInertiaZz
                );

        // The boolean toggles carry no validator, so a missing value is resolved by their setters
        // alone.
        builder.field(OVERRIDE_INERTIA)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(
                        () -> overrideInertia,
                        this::applyOverrideInertia
                );

        builder.field(OVERRIDE_MASS)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(
                        () -> overrideMass,
                        this::applyOverrideMass
                );

        builder.field(MASS_CONSTANT)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeInertiaTensorOverrideBlockEntity::isPositiveFinite)
                .bind(
                        () -> massConstant,
                        this::applyMassConstant
                );

        builder.field(OVERRIDE_CENTER_OF_MASS)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .bind(
                        () -> overrideCenterOfMass,
                        this::applyOverrideCenterOfMass
                );

        // Offsets are validated with isCenterOfMassOffset rather than isPositiveFinite, so zero
        // and negative values are accepted here.
        builder.field(CENTER_OF_MASS_OFFSET_X)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeInertiaTensorOverrideBlockEntity::isCenterOfMassOffset)
                .bind(
                        () -> centerOfMassOffsetX,
                        this::applyCenterOfMassOffsetX
                );

        builder.field(CENTER_OF_MASS_OFFSET_Y)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeInertiaTensorOverrideBlockEntity::isCenterOfMassOffset)
                .bind(
                        () -> centerOfMassOffsetY,
                        this::applyCenterOfMassOffsetY
                );

        builder.field(CENTER_OF_MASS_OFFSET_Z)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeInertiaTensorOverrideBlockEntity::isCenterOfMassOffset)
                .bind(
                        () -> centerOfMassOffsetZ,
                        this::applyCenterOfMassOffsetZ
                );
    }

    /**
     * Registers ten set commands, one per state key, each pairing the command key with the state
     * key it was derived from.
     */
    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        commands.registerSetField(SET_INERTIA_XX, INERTIA_XX);
        commands.registerSetField(SET_INERTIA_YY, INERTIA_YY);
        commands.registerSetField(SET_INERTIA_ZZ, INERTIA_ZZ);
        commands.registerSetField(SET_OVERRIDE_INERTIA, OVERRIDE_INERTIA);
        commands.registerSetField(SET_OVERRIDE_MASS, OVERRIDE_MASS);
        commands.registerSetField(SET_MASS_CONSTANT, MASS_CONSTANT);
        commands.registerSetField(SET_OVERRIDE_CENTER_OF_MASS, OVERRIDE_CENTER_OF_MASS);
        commands.registerSetField(SET_CENTER_OF_MASS_OFFSET_X, CENTER_OF_MASS_OFFSET_X);
        commands.registerSetField(SET_CENTER_OF_MASS_OFFSET_Y, CENTER_OF_MASS_OFFSET_Y);
        commands.registerSetField(SET_CENTER_OF_MASS_OFFSET_Z, CENTER_OF_MASS_OFFSET_Z);
    }

    /**
     * Builds one physics page with three groups: inertia, mass and center of mass. In each group
     * the override toggle comes before the number inputs it governs.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
        ui.page("physics", TaovArcade.UI_TEXT.text("inertia_tensor_override.page.physics"));

        ui.group("inertia", TaovArcade.UI_TEXT.text("inertia_tensor_override.group.inertia"));

        ui.toggle(OVERRIDE_INERTIA)
                .id("override_inertia")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.override_inertia"))
                .command(SET_OVERRIDE_INERTIA);

        // Shows three decimals within 1e-6 to 1e12. The lower bound itself displays as 0.000 under
        // "%.3f", even though the stored value is 1.0e-6.
        ui.number(INERTIA_XX)
                .id("inertia_xx")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.inertia_xx"))
                .format("%.3f")
                .range(MIN_INERTIA_COMPONENT, MAX_INERTIA_COMPONENT)
                .command(SET_INERTIA_XX);

        ui.number(INERTIA_YY)
                .id("inertia_yy")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.inertia_yy"))
                .format("%.3f")
                .range(MIN_INERTIA_COMPONENT, MAX_INERTIA_COMPONENT)
                .command(SET_INERTIA_YY);

        ui.number(INERTIA_ZZ)
                .id("inertia_zz")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.inertia_zz"))
                .format("%.3f")
                .range(MIN_INERTIA_COMPONENT, MAX_INERTIA_COMPONENT)
                .command(SET_INERTIA_ZZ);

        ui.group("mass", TaovArcade.UI_TEXT.text("inertia_tensor_override.group.mass"));

        ui.toggle(OVERRIDE_MASS)
                .id("override_mass")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.override_mass"))
                .command(SET_OVERRIDE_MASS);

        // Same display format as the inertia inputs, with the mass bounds 1e-6 to 1e12.
        ui.number(MASS_CONSTANT)
                .id("mass_constant")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.mass_constant"))
                .format("%.3f")
                .range(MIN_MASS_CONSTANT, MAX_MASS_CONSTANT)
                .command(SET_MASS_CONSTANT);

        ui.group("center_of_mass", TaovArcade.UI_TEXT.text("inertia_tensor_override.group.center_of_mass"));

        ui.toggle(OVERRIDE_CENTER_OF_MASS)
                .id("override_center_of_mass")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.override_center_of_mass"))
                .command(SET_OVERRIDE_CENTER_OF_MASS);

        // The UI range -1e6 to 1e6 matches the inclusive limit in isCenterOfMassOffset.
        ui.number(CENTER_OF_MASS_OFFSET_X)
                .id("center_of_mass_offset_x")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.center_of_mass_offset_x"))
                .format("%.3f")
                .range(-MAX_CENTER_OF_MASS_OFFSET, MAX_CENTER_OF_MASS_OFFSET)
                .command(SET_CENTER_OF_MASS_OFFSET_X);

        ui.number(CENTER_OF_MASS_OFFSET_Y)
                .id("center_of_mass_offset_y")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.center_of_mass_offset_y"))
                .format("%.3f")
                .range(-MAX_CENTER_OF_MASS_OFFSET, MAX_CENTER_OF_MASS_OFFSET)
                .command(SET_CENTER_OF_MASS_OFFSET_Y);

        ui.number(CENTER_OF_MASS_OFFSET_Z)
                .id("center_of_mass_offset_z")
                .label(TaovArcade.UI_TEXT.text("inertia_tensor_override.field.center_of_mass_offset_z"))
                .format("%.3f")
                .range(-MAX_CENTER_OF_MASS_OFFSET, MAX_CENTER_OF_MASS_OFFSET)
                .command(SET_CENTER_OF_MASS_OFFSET_Z);
    }

    /**
     * Republishes on every server tick. Each call builds a new lease stamped with the current game
     * time.
     */
    @Override
    protected void serverTick() {
        publishInertiaOverride();
    }

    /**
     * The lazy tick calls the same publish routine, so both tick paths send identical lease
     * contents apart from the time stamp.
     */
    @Override
    protected void serverLazyTick() {
        publishInertiaOverride();
    }

    /**
     * Runs the superclass initialization first, then publishes at once instead of waiting for a
     * tick.
     */
    @Override
    protected void serverInitialize() {
        super.serverInitialize();
        publishInertiaOverride();
    }

    /**
     * Plain accessors that return the current field values without any check or conversion.
     */
    public double inertiaXx() {
        return inertiaXx;
    }

    public double inertiaYy() {
        return inertiaYy;
    }

    public double inertiaZz() {
        return inertiaZz;
    }

    public boolean overrideInertia() {
        return overrideInertia;
    }

    public boolean overrideMass() {
        return overrideMass;
    }

    public double massConstant() {
        return massConstant;
    }

    public boolean overrideCenterOfMass() {
        return overrideCenterOfMass;
    }

    public double centerOfMassOffsetX() {
        return centerOfMassOffsetX;
    }

    public double centerOfMassOffsetY() {
        return centerOfMassOffsetY;
    }

    public double centerOfMassOffsetZ() {
        return centerOfMassOffsetZ;
    }

    /**
     * Builds and publishes a lease from the current fields, or does nothing. It returns early off
     * the server, when any inertia or mass value fails ArcadeInertiaOverrideLease.isValidConstant,
     * or when any offset fails isCenterOfMassOffset. These checks run whatever the override flags
     * say, so a disabled mass override with a rejected mass still blocks publishing the inertia
     * override.
     */
    private void publishInertiaOverride() {
        if (!(level instanceof ServerLevel serverLevel)
                || !ArcadeInertiaOverrideLease.isValidConstant(inertiaXx)
                || !ArcadeInertiaOverrideLease.isValidConstant(inertiaYy)
                || !ArcadeInertiaOverrideLease.isValidConstant(inertiaZz)
                || !ArcadeInertiaOverrideLease.isValidConstant(massConstant)
                || !isCenterOfMassOffset(centerOfMassOffsetX)
                || !isCenterOfMassOffset(centerOfMassOffsetY)
                || !isCenterOfMassOffset(centerOfMassOffsetZ)) {
            return;
        }

        // Prefer the attached non-ground body, otherwise look up the body at this block's position.
        Optional<BodyId> markerBody = physicsBodyId()
                .filter(bodyId -> !bodyId.isGround())
                .or(() -> SynaxisPhysics.bodyAt(serverLevel, getBlockPos()));

        // The fallback lookup by position may return the ground body, so the ground check is
        // repeated on whichever body was picked. An empty result also ends the call without
        // publishing.
        if (markerBody.isEmpty() || markerBody.get().isGround()) {
            return;
        }

        // All three flags travel with all ten values, along with the block position and the game
        // time. A switched-off override still carries its stored numbers.
        ArcadeBodyRuntimeAttachmentService.publish(
                serverLevel,
                new ArcadeInertiaOverrideLease(
                        markerBody.get(),
                        getBlockPos(),
                        overrideInertia,
                        inertiaXx,
                        inertiaYy,
                        inertiaZz,
                        overrideMass,
                        massConstant,
                        overrideCenterOfMass,
                        centerOfMassOffsetX,
                        centerOfMassOffsetY,
                        centerOfMassOffsetZ,
                        serverLevel.getGameTime()
                )
        );
    }

    /**
     * Falls back to the default rather than rejecting the input. 250.0 is stored as is, while
     * -5.0, 0.0, NaN, infinity or null become 1000.0. The YY and ZZ setters below follow the same
     * rule.
     */
    private void applyInertiaXx(Double value) {
        inertiaXx = isPositiveFinite(value) ? value : DEFAULT_INERTIA_XX;
    }

    private void applyInertiaYy(Double value) {
        inertiaYy = isPositiveFinite(value) ? value : DEFAULT_INERTIA_YY;
    }

    private void applyInertiaZz(Double value) {
        inertiaZz = isPositiveFinite(value) ? value : DEFAULT_INERTIA_ZZ;
    }

    /**
     * Null becomes true, matching the OVERRIDE_INERTIA default; any non-null value is stored as
     * given.
     */
    private void applyOverrideInertia(Boolean value) {
        overrideInertia = value == null || value;
    }

    /**
     * Null becomes false, matching the OVERRIDE_MASS default. The center-of-mass toggle setter
     * below uses the same rule.
     */
    private void applyOverrideMass(Boolean value) {
        overrideMass = value != null && value;
    }

    /**
     * Mass uses the same positive-finite rule as inertia: 0.5 is kept, while 0.0 or -2.0 reset to
     * 1.0.
     */
    private void applyMassConstant(Double value) {
        massConstant = isPositiveFinite(value) ? value : DEFAULT_MASS_CONSTANT;
    }

    private void applyOverrideCenterOfMass(Boolean value) {
        overrideCenterOfMass = value != null && value;
    }

    /**
     * Keeps finite values whose magnitude is at most 1e6. For example, 2.5 and -1e6 are kept,
     * while 1000000.5, NaN and null reset to 0.0. The Y and Z setters below match this.
     */
    private void applyCenterOfMassOffsetX(Double value) {
        centerOfMassOffsetX = isCenterOfMassOffset(value) ? value : DEFAULT_CENTER_OF_MASS_OFFSET;
    }

    private void applyCenterOfMassOffsetY(Double value) {
        centerOfMassOffsetY = isCenterOfMassOffset(value) ? value : DEFAULT_CENTER_OF_MASS_OFFSET;
    }

    private void applyCenterOfMassOffsetZ(Double value) {
        centerOfMassOffsetZ = isCenterOfMassOffset(value) ? value : DEFAULT_CENTER_OF_MASS_OFFSET;
    }

    /**
     * Shared by the state validators and the inertia and mass setters. Null is checked first so
     * the later unboxing cannot throw. Double.isFinite rules out NaN and both infinities before
     * the sign test, so positive infinity fails.
     */
    private static boolean isPositiveFinite(Double value) {
        return value != null && Double.isFinite(value) && value > 0.0;
    }

    /**
     * The bound is inclusive, so Math.abs(-1e6) equals the limit and passes.
     * publishInertiaOverride calls this with primitive doubles, which are autoboxed and never
     * null.
     */
    private static boolean isCenterOfMassOffset(Double value) {
        return value != null && Double.isFinite(value) && Math.abs(value) <= MAX_CENTER_OF_MASS_OFFSET;
    }
}
