/*
 * Holds the settings of one floating text display: its text, its offset from the block, line
 * spacing, padding and alignment. Each setting is declared to the state schema as persisted,
 * editable and synced to UI and render targets, with a same-named SET_ command registered for it.
 * Values arrive through bound setters that normalize or clamp, so the getters return values within
 * the ranges below. The renderer reads those getters each frame, while createModularUI builds the
 * settings screen through FloatingTextUiRouter.
 */
package com.brabefen.taov.arcade.content.floatingtext;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.brabefen.synaxis.foundation.blockentity.OnPhysicsBodyBlockEntity;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.registry.ArcadeBlockEntities;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;

public final class FloatingTextBlockEntity extends OnPhysicsBodyBlockEntity {
    private static final String DEFAULT_TEXT =
            "§cRed §6Orange §eYellow §aGreen §bAqua §9Blue §dPurple\n"
                    + "§lBold §oItalic §nUnderline §mStrikethrough §kObfuscated§r\n"
                    + "§fFloating text";
    /**
     * Longer text is cut to this many chars in applyText.
     */
    private static final int MAX_TEXT_LENGTH = 8192;
    /**
     * Offsets are in blocks and clamp to [-128, 128] on each axis; padding and line spacing are in
     * font units and clamp to [0, 64] and [0, 32].
     */
    private static final double MAX_OFFSET = 128.0D;
    private static final double MAX_PADDING = 64.0D;
    private static final double MAX_LINE_SPACING = 32.0D;

    /**
     * Each key carries its id and a fallback; the backing fields below start at the same
     * fallbacks, so a fresh entity matches an unset state.
     */
    public static final StateKey<String> TEXT = StateKey.string(TaovArcade.id("floating_text/text"), DEFAULT_TEXT);
    public static final StateKey<Double> OFFSET_X = StateKey.doubleKey(TaovArcade.id("floating_text/offset_x"), 0.0D);
    public static final StateKey<Double> OFFSET_Y = StateKey.doubleKey(TaovArcade.id("floating_text/offset_y"), 1.25D);
    public static final StateKey<Double> OFFSET_Z = StateKey.doubleKey(TaovArcade.id("floating_text/offset_z"), 0.0D);
    public static final StateKey<Double> LINE_SPACING = StateKey.doubleKey(TaovArcade.id("floating_text/line_spacing"), 1.0D);
    public static final StateKey<Double> VERTICAL_PADDING = StateKey.doubleKey(TaovArcade.id("floating_text/vertical_padding"), 1.0D);
    public static final StateKey<Double> HORIZONTAL_PADDING = StateKey.doubleKey(TaovArcade.id("floating_text/horizontal_padding"), 2.0D);
    public static final StateKey<Boolean> LEFT_ALIGNED = StateKey.bool(TaovArcade.id("floating_text/left_aligned"), false);

    /**
     * Command keys take the value type of their state key through fromState; defineBodyCommands
     * wires each one to its matching field.
     */
    public static final CommandKey<String> SET_TEXT = CommandKey.fromState(TaovArcade.id("floating_text/set_text"), TEXT);
    public static final CommandKey<Double> SET_OFFSET_X = CommandKey.fromState(TaovArcade.id("floating_text/set_offset_x"), OFFSET_X);
    public static final CommandKey<Double> SET_OFFSET_Y = CommandKey.fromState(TaovArcade.id("floating_text/set_offset_y"), OFFSET_Y);
    public static final CommandKey<Double> SET_OFFSET_Z = CommandKey.fromState(TaovArcade.id("floating_text/set_offset_z"), OFFSET_Z);
    public static final CommandKey<Double> SET_LINE_SPACING = CommandKey.fromState(TaovArcade.id("floating_text/set_line_spacing"), LINE_SPACING);
    public static final CommandKey<Double> SET_VERTICAL_PADDING = CommandKey.fromState(TaovArcade.id("floating_text/set_vertical_padding"), VERTICAL_PADDING);
    public static final CommandKey<Double> SET_HORIZONTAL_PADDING = CommandKey.fromState(TaovArcade.id("floating_text/set_horizontal_padding"), HORIZONTAL_PADDING);
    public static final CommandKey<Boolean> SET_LEFT_ALIGNED = CommandKey.fromState(TaovArcade.id("floating_text/set_left_aligned"), LEFT_ALIGNED);

    /**
     * Read by the getters and written by the setters bound in defineBodyState; offsetX, offsetZ
     * and leftAligned rely on Java's zero defaults, which equal their fallbacks 0.0 and false.
     */
    private String text = DEFAULT_TEXT;
    private double offsetX;
    private double offsetY = OFFSET_Y.fallback();
    private double offsetZ;
    private double lineSpacing = LINE_SPACING.fallback();
    private double verticalPadding = VERTICAL_PADDING.fallback();
    private double horizontalPadding = HORIZONTAL_PADDING.fallback();
    private boolean leftAligned;

    public FloatingTextBlockEntity(BlockPos pos, BlockState state) {
        this(ArcadeBlockEntities.FLOATING_TEXT.get(), pos, state);
    }

    private FloatingTextBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void defineBodyState(StateSchema.Builder state) {
        // Null text is refused by the validator; applyText then fixes line breaks and length
        // before storing.
        state.field(TEXT)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(Objects::nonNull)
                .bind(this::text, this::applyText);
        // The finiteness check matters because clamp cannot tame NaN: Math.min and Math.max return
        // NaN when given it, so NaN would be stored unchanged, while infinities would silently pin
        // to ±128.
        state.field(OFFSET_X)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(FloatingTextBlockEntity::isFinite)
                .bind(this::offsetX, value -> offsetX = clampOffset(value));
        // Example: a requested offset of 200.0 is stored as 128.0, and -300.0 as -128.0.
        state.field(OFFSET_Y)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(FloatingTextBlockEntity::isFinite)
                .bind(this::offsetY, value -> offsetY = clampOffset(value));
        state.field(OFFSET_Z)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(FloatingTextBlockEntity::isFinite)
                .bind(this::offsetZ, value -> offsetZ = clampOffset(value));
        // The renderer adds spacing to the 9-unit line height, so the lower bound of 0 keeps lines
        // from drawing over each other.
        state.field(LINE_SPACING)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(FloatingTextBlockEntity::isFinite)
                .bind(this::lineSpacing, value -> lineSpacing = clamp(value, 0.0D, MAX_LINE_SPACING));
        state.field(VERTICAL_PADDING)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(FloatingTextBlockEntity::isFinite)
                .bind(this::verticalPadding, value -> verticalPadding = clamp(value, 0.0D, MAX_PADDING));
        state.field(HORIZONTAL_PADDING)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .validate(FloatingTextBlockEntity::isFinite)
                .bind(this::horizontalPadding, value -> horizontalPadding = clamp(value, 0.0D, MAX_PADDING));
        // No validator here; a null value becomes false through Boolean.TRUE.equals instead of
        // failing on unboxing.
        state.field(LEFT_ALIGNED)
                .persistent()
                .editable()
                .sync(SyncTarget.UI, SyncTarget.RENDER)
                .bind(this::leftAligned, value -> leftAligned = Boolean.TRUE.equals(value));
    }

    @Override
    protected void defineBodyCommands(CommandRegistry commands) {
        // Each call links a command key to the state field of the same name.
        commands.registerSetField(SET_TEXT, TEXT);
        commands.registerSetField(SET_OFFSET_X, OFFSET_X);
        commands.registerSetField(SET_OFFSET_Y, OFFSET_Y);
        commands.registerSetField(SET_OFFSET_Z, OFFSET_Z);
        commands.registerSetField(SET_LINE_SPACING, LINE_SPACING);
        commands.registerSetField(SET_VERTICAL_PADDING, VERTICAL_PADDING);
        commands.registerSetField(SET_HORIZONTAL_PADDING, HORIZONTAL_PADDING);
        commands.registerSetField(SET_LEFT_ALIGNED, LEFT_ALIGNED);
    }

    /**
     * Left empty: the settings screen comes from createModularUI rather than from a UI schema.
     */
    @Override
    protected void defineUi(UiSchema.Builder ui) {
    }

    @Override
    public @NotNull ModularUI createModularUI(@NotNull Player player) {
        // Network setup runs first, so the entity's network side is in place before
        // FloatingTextUiRouter builds the screen for this player.
        ensureNetworkInfrastructure();
        return FloatingTextUiRouter.render(this, player);
    }

    public String text() {
        return text;
    }

    public double offsetX() {
        return offsetX;
    }

    public double offsetY() {
        return offsetY;
    }

    public double offsetZ() {
        return offsetZ;
    }

    public double lineSpacing() {
        return lineSpacing;
    }

    public double verticalPadding() {
        return verticalPadding;
    }

    public double horizontalPadding() {
        return horizontalPadding;
    }

    public boolean leftAligned() {
        return leftAligned;
    }

    /**
     * Replacing "\r\n" before lone '\r' matters, since the other order would turn each CRLF into
     * two breaks. For example, "a\r\nb\rc" becomes "a\nb\nc", and a 9000-char string keeps its
     * first 8192. Null becomes empty text, which the renderer skips entirely.
     */
    private void applyText(String value) {
        String normalized = value == null ? "" : value.replace("\r\n", "\n").replace('\r', '\n');
        text = normalized.length() <= MAX_TEXT_LENGTH ? normalized : normalized.substring(0, MAX_TEXT_LENGTH);
    }

    private static boolean isFinite(double value) {
        return Double.isFinite(value);
    }

    private static double clampOffset(double value) {
        return clamp(value, -MAX_OFFSET, MAX_OFFSET);
    }

    /**
     * Bounds are inclusive; a value already inside [min, max] is returned as is.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
