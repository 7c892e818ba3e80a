/*
 * Stores an area id, a tag list kept as text and a box given as six offsets from the block corner.
 * Each of these is a persistent, UI-synced state field with a matching set command and a settings
 * control. Every value passes through a sanitizer when applied, so the fields never hold a blank
 * id, non-canonical tag text or a non-finite coordinate. On server initialization, tick and lazy
 * tick, publishDeployArea finds the physics body under the marker and publishes a DeployAreaLease.
 * The lease carries the box shifted to block coordinates, the parsed tags and the current game
 * time. replaceDeployAreaFromBlueprint overwrites all values at once and republishes immediately.
 */
package com.brabefen.taov.arcade.content.deploy;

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
import com.brabefen.taov.arcade.runtime.arcade.DeployAreaLease;
import com.brabefen.taov.arcade.runtime.config.BoxAreaGeometry;
import com.brabefen.taov.arcade.runtime.identity.ArenaAreaId;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Deploy-area marker that publishes a deploy area lease for the physics body it sits on.
 */
public final class ArcadeDeployAreaMarkerBlockEntity extends OnPhysicsBodyBlockEntity {
    /**
     * Defaults shared by the state keys and the field initializers; applyAreaId falls back to
     * DEFAULT_AREA_ID for null or blank input.
     */
    private static final String DEFAULT_AREA_ID = "deploy_area";
    private static final String DEFAULT_TAGS = "arcade:deploy_area";

    public static final StateKey<String> AREA_ID =
            StateKey.string(TaovArcade.id("deploy_area_marker/area_id"), DEFAULT_AREA_ID);
    public static final StateKey<String> TAGS =
            StateKey.string(TaovArcade.id("deploy_area_marker/tags"), DEFAULT_TAGS);

    /**
     * Key fallbacks match the field initializers below and give a unit box from (0,0,0) to (1,1,1)
     * relative to the block; the applyBox methods use these fallbacks for NaN or infinite input.
     */
    public static final StateKey<Double> BOX_MIN_X =
            StateKey.doubleKey(TaovArcade.id("deploy_area_marker/box_min_x"), 0.0D);
    public static final StateKey<Double> BOX_MIN_Y =
            StateKey.doubleKey(TaovArcade.id("deploy_area_marker/box_min_y"), 0.0D);
    public static final StateKey<Double> BOX_MIN_Z =
            StateKey.doubleKey(TaovArcade.id("deploy_area_marker/box_min_z"), 0.0D);
    public static final StateKey<Double> BOX_MAX_X =
            StateKey.doubleKey(TaovArcade.id("deploy_area_marker/box_max_x"), 1.0D);
    public static final StateKey<Double> BOX_MAX_Y =
            StateKey.doubleKey(TaovArcade.id("deploy_area_marker/box_max_y"), 1.0D);
    public static final StateKey<Double> BOX_MAX_Z =
            StateKey.doubleKey(TaovArcade.id("deploy_area_marker/box_max_z"), 1.0D);

    /**
     * Each command key is derived from its state key, registered as a field setter in
     * defineBodyCommands and wired to its UI control in defineUi.
     */
    public static final CommandKey<String> SET_AREA_ID =
            CommandKey.fromState(TaovArcade.id("deploy_area_marker/set_area_id"), AREA_ID);
    public static final CommandKey<String> SET_TAGS =
            CommandKey.fromState(TaovArcade.id("deploy_area_marker/set_tags"), TAGS);
    public static final CommandKey<Double> SET_BOX_MIN_X =
            CommandKey.fromState(TaovArcade.id("deploy_area_marker/set_box_min_x"), BOX_MIN_X);
    public static final CommandKey<Double> SET_BOX_MIN_Y =
            CommandKey.fromState(TaovArcade.id("deploy_area_marker/set_box_min_y"), BOX_MIN_Y);
    public static final CommandKey<Double> SET_BOX_MIN_Z =
            CommandKey.fromState(TaovArcade.id("deploy_area_marker/set_box_min_z"), BOX_MIN_Z);
    public static final CommandKey<Double> SET_BOX_MAX_X =
            CommandKey.fromState(TaovArcade.id("deploy_area_marker/set_box_max_x"), BOX_MAX_X);
    public static final CommandKey<Double> SET_BOX_MAX_Y =
            CommandKey.fromState(TaovArcade.id("deploy_area_marker/set_box_max_y"), BOX_MAX_Y);
    public static final CommandKey<Double> SET_BOX_MAX_Z =
            CommandKey.fromState(TaovArcade.id("deploy_area_marker/set_box_max_z"), BOX_MAX_Z);

    /**
     * Live values read by the state getters and by publishDeployArea; after their initializers
     * they are assigned only in the apply methods, which sanitize them.
     */
    private String areaId = DEFAULT_AREA_ID;
    private String tags = DEFAULT_TAGS;

    private double boxMinX;
    private double boxMinY;
    private double boxMinZ;
    private double boxMaxX = 1.0D;
    private double boxMaxY = 1.0D;
    private double boxMaxZ = 1.0D;

    public ArcadeDeployAreaMarkerBlockEntity(BlockPos pos, BlockState blockState) {
        this(ArcadeBlockEntities.DEPLOY_AREA_MARKER.get(), pos, blockState);
    }

    public ArcadeDeployAreaMarkerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    @Override
    protected void defineBodyState(StateSchema.Builder builder) {
        // The validator rejects null or blank ids; applyAreaId also trims, so " arena " is stored
        // as "arena".
        builder.field(AREA_ID)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(value -> value != null && !value.isBlank())
                .bind(this::areaId, this::applyAreaId);
        // Tags only need to be non-null; an empty string is allowed and means no tags.
        builder.field(TAGS)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(Objects::nonNull)
                .bind(this::tagsText, this::applyTags);
        // Each coordinate is validated on its own as a finite number, and the same rule is
        // repeated for the five box fields below.
        builder.field(BOX_MIN_X)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeDeployAreaMarkerBlockEntity::isFinite)
                .bind(() -> boxMinX, this::applyBoxMinX);
        builder.field(BOX_MIN_Y)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeDeployAreaMarkerBlockEntity::isFinite)
                .bind(() -> boxMinY, this::applyBoxMinY);
        builder.field(BOX_MIN_Z)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeDeployAreaMarkerBlockEntity::isFinite)
                .bind(() -> boxMinZ, this::applyBoxMinZ);
        builder.field(BOX_MAX_X)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeDeployAreaMarkerBlockEntity::isFinite)
                .bind(() -> boxMaxX, this::applyBoxMaxX);
        builder.field(BOX_MAX_Y)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeDeployAreaMarkerBlockEntity::isFinite)
                .bind(() -> boxMaxY, this::applyBoxMaxY);
        builder.field(BOX_MAX_Z)
                .persistent()
                .editable()
                .sync(SyncTarget.UI)
                .validate(ArcadeDeployAreaMarkerBlockEntity::isFinite)
                .bind(() -> boxMaxZ, this::applyBoxMaxZ);
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        // One setter command per state field, using the same command keys that the UI controls
        // below send.
        commands.registerSetField(SET_AREA_ID, AREA_ID);
        commands.registerSetField(SET_TAGS, TAGS);
        commands.registerSetField(SET_BOX_MIN_X, BOX_MIN_X);
        commands.registerSetField(SET_BOX_MIN_Y, BOX_MIN_Y);
        commands.registerSetField(SET_BOX_MIN_Z, BOX_MIN_Z);
        commands.registerSetField(SET_BOX_MAX_X, BOX_MAX_X);
        commands.registerSetField(SET_BOX_MAX_Y, BOX_MAX_Y);
        commands.registerSetField(SET_BOX_MAX_Z, BOX_MAX_Z);
    }

    @Override
    protected void defineUi(UiSchema.Builder ui) {
        // Declares one page with an identity group, holding the area id and tags as text, followed
        // by min and max groups of number controls.
        ui.page("deploy", TaovArcade.UI_TEXT.text("deploy_area_marker.page.deploy"));
        ui.group("identity", TaovArcade.UI_TEXT.text("deploy_area_marker.group.identity"));
        ui.text(AREA_ID)
                .id("area_id")
                .label(TaovArcade.UI_TEXT.text("deploy_area_marker.field.area_id"))
                .command(SET_AREA_ID);
        ui.text(TAGS)
                .id("tags")
                .label(TaovArcade.UI_TEXT.text("deploy_area_marker.field.tags"))
                .command(SET_TAGS);
        ui.group("box_min", TaovArcade.UI_TEXT.text("deploy_area_marker.group.box_min"));
        // The %.3f format shows three decimals, so an offset of 0.5 is displayed as 0.500.
        ui.number(BOX_MIN_X)
                .id("box_min_x")
                .label(TaovArcade.UI_TEXT.text("deploy_area_marker.field.box_min_x"))
                .format("%.3f")
                .command(SET_BOX_MIN_X);
        ui.number(BOX_MIN_Y)
                .id("box_min_y")
                .label(TaovArcade.UI_TEXT.text("deploy_area_marker.field.box_min_y"))
                .format("%.3f")
                .command(SET_BOX_MIN_Y);
        ui.number(BOX_MIN_Z)
                .id("box_min_z")
                .label(TaovArcade.UI_TEXT.text("deploy_area_marker.field.box_min_z"))
                .format("%.3f")
                .command(SET_BOX_MIN_Z);
        ui.group("box_max", TaovArcade.UI_TEXT.text("deploy_area_marker.group.box_max"));
        ui.number(BOX_MAX_X)
                .id("box_max_x")
                .label(TaovArcade.UI_TEXT.text("deploy_area_marker.field.box_max_x"))
                .format("%.3f")
                .command(SET_BOX_MAX_X);
        ui.number(BOX_MAX_Y)
                .id("box_max_y")
                .label(TaovArcade.UI_TEXT.text("deploy_area_marker.field.box_max_y"))
                .format("%.3f")
                .command(SET_BOX_MAX_Y);
        ui.number(BOX_MAX_Z)
                .id("box_max_z")
                .label(TaovArcade.UI_TEXT.text("deploy_area_marker.field.box_max_z"))
                .format("%.3f")
                .command(SET_BOX_MAX_Z);
    }

    /**
     * Publishing every tick renews the lease with the current game time; the lazy tick and
     * initialization publish as well.
     */
    @Override
    protected void serverTick() {
        publishDeployArea();
    }

    @Override
    protected void serverLazyTick() {
        publishDeployArea();
    }

    @Override
    protected void serverInitialize() {
        // Parent initialization runs first, then the lease is published without waiting for the
        // first tick.
        super.serverInitialize();
        publishDeployArea();
    }

    public String areaId() {
        return areaId;
    }

    public String tagsText() {
        return tags;
    }

    /**
     * Raw offsets relative to the block, unlike modelBox, which adds the block position.
     */
    public BoxAreaGeometry localBox() {
        return new BoxAreaGeometry(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ);
    }

    /**
     * Parsed afresh from the stored text on each call, returning an unmodifiable set.
     */
    public Set<ArcadeTag> tags() {
        return parseTags(tags);
    }

    /**
     * Overwrites every value through its sanitizer: a null box becomes the default unit box, and
     * the tag set is turned into text and then parsed back. All eight state keys are then marked
     * dirty, the block entity is flagged as changed for saving, and the lease is republished at
     * once instead of on the next tick.
     */
    public void replaceDeployAreaFromBlueprint(String areaId, BoxAreaGeometry localBox, Set<ArcadeTag> tags) {
        applyAreaId(areaId);
        applyLocalBox(localBox);
        applyTags(tagsToText(tags));
        markStateDirty(AREA_ID);
        markStateDirty(TAGS);
        markStateDirty(BOX_MIN_X);
        markStateDirty(BOX_MIN_Y);
        markStateDirty(BOX_MIN_Z);
        markStateDirty(BOX_MAX_X);
        markStateDirty(BOX_MAX_Y);
        markStateDirty(BOX_MAX_Z);
        setChanged();
        publishDeployArea();
    }

    private void publishDeployArea() {
        // Only a server level publishes; client copies and a null level return here.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        // Prefers the body id this block entity reports, ignoring the ground body, and otherwise
        // asks SynaxisPhysics which body is at the block position.
        Optional<BodyId> markerBody = physicsBodyId()
                .filter(bodyId -> !bodyId.isGround())
                .or(() -> SynaxisPhysics.bodyAt(serverLevel, getBlockPos()));
        // If neither source gives a non-ground body, no lease is published on this call.
        if (markerBody.isEmpty() || markerBody.get().isGround()) {
            return;
        }
        // The lease records the body, the area id, the box in block coordinates, the parsed tags
        // and the game time of this publish.
        ArcadeBodyRuntimeAttachmentService.publish(serverLevel, new DeployAreaLease(
                markerBody.get(),
                ArenaAreaId.of(areaId),
                modelBox(),
                tags(),
                serverLevel.getGameTime()
        ));
    }

    // Local box offset by the block position.
    private BoxAreaGeometry modelBox() {
        // For a block at (10, 64, -3) with the default offsets 0..1, the result spans (10, 64, -3)
        // to (11, 65, -2).
        BlockPos pos = getBlockPos();
        return new BoxAreaGeometry(
                pos.getX() + boxMinX,
                pos.getY() + boxMinY,
                pos.getZ() + boxMinZ,
                pos.getX() + boxMaxX,
                pos.getY() + boxMaxY,
                pos.getZ() + boxMaxZ
        );
    }

    private void applyAreaId(String value) {
        areaId = sanitizeAreaId(value);
    }

    /**
     * Normalizes the text; for example, "b; a  a" is stored as "a,b".
     */
    private void applyTags(String value) {
        tags = sanitizeTagsText(value);
    }

    /**
     * A non-finite value such as NaN becomes the key's fallback: 0.0 for the min coordinates and
     * 1.0 for the max ones.
     */
    private void applyBoxMinX(double value) {
        boxMinX = finiteOr(value, BOX_MIN_X.fallback());
    }

    private void applyBoxMinY(double value) {
        boxMinY = finiteOr(value, BOX_MIN_Y.fallback());
    }

    private void applyBoxMinZ(double value) {
        boxMinZ = finiteOr(value, BOX_MIN_Z.fallback());
    }

    private void applyBoxMaxX(double value) {
        boxMaxX = finiteOr(value, BOX_MAX_X.fallback());
    }

    private void applyBoxMaxY(double value) {
        boxMaxY = finiteOr(value, BOX_MAX_Y.fallback());
    }

    private void applyBoxMaxZ(double value) {
        boxMaxZ = finiteOr(value, BOX_MAX_Z.fallback());
    }

    private void applyLocalBox(BoxAreaGeometry localBox) {
        // A null box resets all six offsets to the key fallbacks, which form the default unit box.
        BoxAreaGeometry safeBox = localBox == null
                ? new BoxAreaGeometry(
                BOX_MIN_X.fallback(),
                BOX_MIN_Y.fallback(),
                BOX_MIN_Z.fallback(),
                BOX_MAX_X.fallback(),
                BOX_MAX_Y.fallback(),
                BOX_MAX_Z.fallback()
        )
                : localBox;
        // Each coordinate still goes through its own apply method, so non-finite values in a given
        // box are replaced one by one.
        applyBoxMinX(safeBox.minX());
        applyBoxMinY(safeBox.minY());
        applyBoxMinZ(safeBox.minZ());
        applyBoxMaxX(safeBox.maxX());
        applyBoxMaxY(safeBox.maxY());
        applyBoxMaxZ(safeBox.maxZ());
    }

    /**
     * Trims the id; null, empty or whitespace-only input becomes DEFAULT_AREA_ID.
     */
    private static String sanitizeAreaId(String value) {
        String checked = value == null ? DEFAULT_AREA_ID : value.trim();
        return checked.isEmpty() ? DEFAULT_AREA_ID : checked;
    }

    /**
     * The canonical form is the parsed tags joined back by tagsToText, so equal tag sets give the
     * same text.
     */
    private static String sanitizeTagsText(String value) {
        return tagsToText(parseTags(value));
    }

    private static Set<ArcadeTag> parseTags(String value) {
        // Null or blank text gives an empty set.
        if (value == null || value.isBlank()) {
            return Set.of();
        }
        LinkedHashSet<ArcadeTag> tags = new LinkedHashSet<>();
        // Splits on runs of commas, semicolons and whitespace; a leading separator yields an empty
        // first token, which the isEmpty check skips.
        for (String token : value.split("[,;\\s]+")) {
            String tag = token.trim();
            if (!tag.isEmpty()) {
                tags.add(ArcadeTag.of(tag));
            }
        }
        // Duplicate tags collapse in the set, and the copy returned is unmodifiable.
        return Set.copyOf(tags);
    }

    private static String tagsToText(Set<ArcadeTag> tags) {
        // Null or empty sets give the empty string.
        if (tags == null || tags.isEmpty()) {
            return "";
        }
        // Null entries are dropped, and the tag values are sorted and joined with commas, so {b,
        // a} becomes "a,b".
        return tags.stream()
                .filter(Objects::nonNull)
                .map(ArcadeTag::value)
                .sorted()
                .reduce((left, right) -> left + "," + right)
                .orElse("");
    }

    /**
     * Used as the validator for all six box fields.
     */
    private static boolean isFinite(double value) {
        return Double.isFinite(value);
    }

    /**
     * Replaces NaN and infinite values with the fallback and leaves every finite value, negatives
     * included, unchanged.
     */
    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }
}
