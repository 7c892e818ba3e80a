/*
 * Runs the info displayer's HUD: each tick it tracks the radar warning state with a looping alarm
 * sound, repeats a pull-up callout while danger persists, and counts down a transient
 * world-position warning delivered by events. State is an immutable record that createState builds
 * and that tick and handleEvent replace, and onExit stops any alarm still playing. Rendering draws
 * the warning marker or an edge arrow and three flashing annunciator boxes. When a physics render
 * view is available, it also draws a roll-rotated pitch ladder with speed and altitude readouts.
 */
package com.brabefen.taov.weapons.weaponhud.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.brabefen.synaxis.foundation.camera.ViewRotationMode;
import com.brabefen.synaxis.foundation.camera.client.ClientCameraManager;
import com.brabefen.synaxis.foundation.input.ClientControlChairManager;
import com.brabefen.synaxis.foundation.physics.render.PhysicsRenderView;
import com.brabefen.synaxis.foundation.physics.render.SynaxisClientPhysics;
import com.brabefen.taov.core.targetingactivity.TargetingSeverity;
import com.brabefen.taov.core.weaponhud.WeaponHudEvent;
import com.brabefen.taov.core.weaponhud.client.WeaponHudComposeContext;
import com.brabefen.taov.core.weaponhud.client.WeaponHudContext;
import com.brabefen.taov.core.weaponhud.client.WeaponHudExecutorState;
import com.brabefen.taov.core.weaponhud.client.WeaponHudExecutorType;
import com.brabefen.taov.core.weaponhud.client.WeaponHudProjection;
import com.brabefen.taov.core.weaponhud.client.WeaponHudRenderContext;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.content.infodisplayer.InfoDisplayerBlockEntity;
import com.brabefen.taov.weapons.registry.TaovWeaponSoundEvents;
import com.brabefen.taov.weapons.weaponhud.event.InfoDisplayerWarningHudEvent;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

/**
 * Holds no fields: everything that changes between frames lives in the State passed in and
 * returned by createState, tick and handleEvent.
 */
public final class InfoDisplayerHudExecutor implements WeaponHudExecutorType<InfoDisplayerBlockEntity, InfoDisplayerHudExecutor.State> {
    /**
     * Ticks between repeated pull-up callouts while the danger flag stays set.
     */
    private static final int PULL_UP_INTERVAL = 40;
    private static final int MAIN_COLOR = 0xB8_40_FF_70;
    private static final int HORIZON_COLOR = 0xE0_60_FF_80;
    /**
     * Low alpha keeps inactive annunciator outlines faint.
     */
    private static final int ANNUNCIATOR_IDLE_COLOR = 0x50_5C_64_60;
    private static final int ANNUNCIATOR_PULL_UP_COLOR = 0xFF_FF_D0_40;
    private static final int ANNUNCIATOR_WARNING_COLOR = 0xFF_FF_30_30;
    /**
     * Inset in GUI pixels that worldToScreenOrEdge uses when clamping an off-screen warning to the
     * screen border.
     */
    private static final int WARNING_EDGE_MARGIN = 8;
    /**
     * Arrow length in rows; the row width grows by two pixels every two rows.
     */
    private static final int WARNING_ARROW_SIZE = 6;

    /**
     * Looked up in the resource manager before the pull-up sound is played, so the callout is
     * skipped when this file is absent.
     */
    private static final ResourceLocation PULL_UP_SOUND_RESOURCE = TaovWeapons.id("sounds/pull_up.ogg");

    @Override
    public @NotNull ResourceLocation id() {
        return TaovWeapons.id("weapon_hud/info_displayer");
    }

    @Override
    public @NotNull Class<InfoDisplayerBlockEntity> sourceClass() {
        return InfoDisplayerBlockEntity.class;
    }

    @Override
    public @NotNull Class<State> stateClass() {
        return State.class;
    }

    @Override
    public @NotNull State createState(@NotNull WeaponHudContext context, @NotNull InfoDisplayerBlockEntity source) {
        // If the source is already locked when the HUD opens, the loop starts here so tick only
        // has to keep it alive.
        int rwr = source.rwrState();
        // RWR_LOCK means a missile is inbound
        RwrLoopSound rwrSound = rwr == InfoDisplayerBlockEntity.RWR_LOCK
                ? playRwrLoop(context)
                : null;
        return new State(rwr, rwrSound, source.clientPullUpDanger(), 0, null);
    }

    @Override
    public @NotNull State tick(
            @NotNull WeaponHudContext context,
            @NotNull InfoDisplayerBlockEntity source,
            @NotNull State state
    ) {
        int rwr = source.rwrState();
        RwrLoopSound rwrSound = state.rwrSound();
        // Any RWR state other than RWR_LOCK stops the loop. While it stays RWR_LOCK, the loop is
        // restarted if the sound manager has stopped it.
        if (rwr != InfoDisplayerBlockEntity.RWR_LOCK) {
            stopRwrLoop(rwrSound);
            rwrSound = null;
        } else if (rwrSound == null || rwrSound.isStopped()) {
            rwrSound = playRwrLoop(context);
        }
        boolean pullUp = source.clientPullUpDanger();
        // Example: when danger first appears the callout plays and the cooldown becomes 40, then
        // counts 39, 38 and so on. On the tick where it reaches 0 the callout plays again, so it
        // repeats every 40 ticks.
        int pullUpCooldown = Math.max(0, state.pullUpCooldown() - 1);
        if (!pullUp) {
            // Resetting means the next danger episode is called out immediately.
            pullUpCooldown = 0;
        } else if (!state.pullUpDanger() || pullUpCooldown == 0) {
            playPullUpIfPresent(context);
            pullUpCooldown = PULL_UP_INTERVAL;
        }
        Warning warning = state.warning();
        if (warning != null) {
            // A warning with 3 ticks left is stored with 2, then 1, and is dropped on the tick it
            // would reach 0.
            int remaining = warning.remainingTicks() - 1;
            warning = remaining > 0 ? warning.withRemainingTicks(remaining) : null;
        }
        return new State(rwr, rwrSound, pullUp, pullUpCooldown, warning);
    }

    @Override
    public @NotNull State handleEvent(
            @NotNull WeaponHudContext context,
            @NotNull InfoDisplayerBlockEntity source,
            @NotNull State state,
            @NotNull WeaponHudEvent event
    ) {
        // A new warning replaces any current one; size and lifetime are forced to at least 1 so
        // the countdown and box math stay positive.
        if (event instanceof InfoDisplayerWarningHudEvent warning) {
            if (warning.severity() == TargetingSeverity.SCAN) {
                playScanNotification(context);
            }
            return new State(
                    state.rwrState(),
                    state.rwrSound(),
                    state.pullUpDanger(),
                    state.pullUpCooldown(),
                    new Warning(
                            warning.worldPosition(),
                            Math.max(1, warning.sizePixels()),
                            warning.argb(),
                            Math.max(1, warning.ttlTicks())
                    )
            );
        }
        // Any other event leaves the state unchanged.
        return state;
    }

    @Override
    public void onExit(@NotNull WeaponHudContext context, @NotNull State state) {
        // Without this the looping alarm would keep playing after the HUD closes.
        stopRwrLoop(state.rwrSound());
    }

    @Override
    public void contribute(
            @NotNull WeaponHudComposeContext context,
            @NotNull InfoDisplayerBlockEntity source,
            @NotNull State state
    ) {
        // Annunciators and warnings are screen-space overlays, not projected world elements.
    }

    @Override
    public void renderOverlay(
            @NotNull WeaponHudRenderContext context,
            @NotNull InfoDisplayerBlockEntity source,
            @NotNull State state
    ) {
        // The warning and annunciators are drawn even when no physics view exists; only the flight
        // ladder depends on it.
        drawWarning(context, state.warning());
        drawAnnunciators(context, state);
        PhysicsRenderView view = SynaxisClientPhysics.readRender(
                        source.getLevel(),
                        source.getBlockPos(),
                        context.partialTick()
                )
                .filter(PhysicsRenderView::available)
                .orElse(null);
        if (view == null) {
            return;
        }
        // The block's facing supplies the model-space front direction used to derive pitch and
        // roll.
        Attitude attitude = attitude(view, source.getDirection());
        drawFlightHud(context, source, attitude);
    }

    private static void drawWarning(@NotNull WeaponHudRenderContext context, Warning warning) {
        if (warning == null) {
            return;
        }
        GuiGraphics graphics = context.graphics();
        WeaponHudProjection.ScreenOrEdgePoint point = WeaponHudProjection.worldToScreenOrEdge(
                context.base().minecraft(),
                warning.worldPosition(),
                graphics.guiWidth(),
                graphics.guiHeight(),
                WARNING_EDGE_MARGIN
        ).orElse(null);
        // No projection result means nothing is drawn for this warning.
        if (point == null) {
            return;
        }
        if (!point.onScreen()) {
            drawEdgeArrow(graphics, Math.round(point.x()), Math.round(point.y()), point.edge(), warning.argb());
            return;
        }
        // Example: size 10 at x=100 gives left 95 and right 105, and because the fills add one
        // pixel the outline covers 95 to 105 inclusive.
        int half = Math.max(1, warning.sizePixels() / 2);
        int left = Math.round(point.x()) - half;
        int top = Math.round(point.y()) - half;
        int right = left + warning.sizePixels();
        int bottom = top + warning.sizePixels();
        // Top and bottom rows span the full width; the side columns fill only between them so
        // corners are not drawn twice.
        graphics.fill(left, top, right + 1, top + 1, warning.argb());
        graphics.fill(left, bottom, right + 1, bottom + 1, warning.argb());
        graphics.fill(left, top + 1, left + 1, bottom, warning.argb());
        graphics.fill(right, top + 1, right + 1, bottom, warning.argb());
    }

    private static void drawEdgeArrow(
            @NotNull GuiGraphics graphics,
            int tipX,
            int tipY,
            @NotNull WeaponHudProjection.Edge edge,
            int color
    ) {
        // The tip sits on the clamped edge point, and each row is drawn one pixel further into the
        // screen. The half span is offset/2, so offset 0 is 1 pixel wide and offset 5 is 5 pixels
        // wide.
        for (int offset = 0; offset < WARNING_ARROW_SIZE; offset++) {
            int halfSpan = offset / 2;
            switch (edge) {
                case LEFT -> graphics.fill(tipX + offset, tipY - halfSpan, tipX + offset + 1, tipY + halfSpan + 1, color);
                case RIGHT -> graphics.fill(tipX - offset, tipY - halfSpan, tipX - offset + 1, tipY + halfSpan + 1, color);
                case TOP -> graphics.fill(tipX - halfSpan, tipY + offset, tipX + halfSpan + 1, tipY + offset + 1, color);
                case BOTTOM -> graphics.fill(tipX - halfSpan, tipY - offset, tipX + halfSpan + 1, tipY - offset + 1, color);
            }
        }
    }

    private static void drawAnnunciators(@NotNull WeaponHudRenderContext context, @NotNull State state) {
        GuiGraphics graphics = context.graphics();
        Font font = context.base().minecraft().font;
        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;
        // Mirrors the rail spacing in drawFlightHud so the boxes sit 14 pixels outside the left
        // rail. Example: guiWidth 480 gives clip 144, ladder 94, right 132 and left 90.
        int clipHalfWidth = Math.max(90, (int) (graphics.guiWidth() * 0.30));
        int ladderHalfWidth = Math.round(clipHalfWidth * 0.65F);
        int slotWidth = 42;
        int slotHeight = 9;
        int slotGap = 2;
        int right = centerX - ladderHalfWidth - 14;
        int left = right - slotWidth;
        // Three slots stack downward from 46 pixels above centre, 11 pixels apart.
        int firstTop = centerY - 46;

        boolean pullUp = state.pullUpDanger();
        boolean missile = state.rwrState() == InfoDisplayerBlockEntity.RWR_LOCK;
        boolean scan = state.rwrState() == InfoDisplayerBlockEntity.RWR_SCAN;

        drawAnnunciator(
                context,
                font,
                "PULL-UP",
                left,
                firstTop,
                slotWidth,
                slotHeight,
                pullUp,
                ANNUNCIATOR_PULL_UP_COLOR
        );
        drawAnnunciator(
                context,
                font,
                "MISSILE",
                left,
                firstTop + slotHeight + slotGap,
                slotWidth,
                slotHeight,
                missile,
                ANNUNCIATOR_WARNING_COLOR
        );
        drawAnnunciator(
                context,
                font,
                "SCAN",
                left,
                firstTop + (slotHeight + slotGap) * 2,
                slotWidth,
                slotHeight,
                scan,
                ANNUNCIATOR_WARNING_COLOR
        );
    }

    private static void drawAnnunciator(
            @NotNull WeaponHudRenderContext context,
            @NotNull Font font,
            @NotNull String label,
            int left,
            int top,
            int width,
            int height,
            boolean active,
            int activeColor
    ) {
        // The flash phase flips every 10 ticks: ticks 0 to 9 are bright, 10 to 19 are dim, and so
        // on.
        boolean brightPhase = ((context.base().gameTick() / 10L) & 1L) == 0L;
        int color = active ? withAlpha(activeColor, brightPhase ? 0xF0 : 0x88) : ANNUNCIATOR_IDLE_COLOR;
        int background = active ? withAlpha(activeColor, brightPhase ? 0x30 : 0x18) : 0x18_18_20_1C;
        GuiGraphics graphics = context.graphics();
        int right = left + width;
        int bottom = top + height;
        graphics.fill(left, top, right, bottom, background);
        graphics.fill(left, top, right, top + 1, color);
        graphics.fill(left, bottom - 1, right, bottom, color);
        graphics.fill(left, top + 1, left + 1, bottom - 1, color);
        graphics.fill(right - 1, top + 1, right, bottom - 1, color);
        // Widths are halved to match the half-scale drawing, which centres the label inside the
        // box.
        float textWidth = font.width(label) * 0.5F;
        float textHeight = font.lineHeight * 0.5F;
        drawHalfScaleText(
                graphics,
                font,
                label,
                left + (width - textWidth) * 0.5F,
                top + (height - textHeight) * 0.5F,
                color
        );
    }

    private static int withAlpha(int argb, int alpha) {
        // Replaces the top byte after clamping alpha to 0..255, keeping the RGB. For example,
        // withAlpha(0xFFFFD040, 0x88) gives 0x88FFD040.
        return (Math.clamp(alpha, 0, 255) << 24) | (argb & 0x00_FF_FF_FF);
    }

    private static void drawFlightHud(
            @NotNull WeaponHudRenderContext context,
            @NotNull InfoDisplayerBlockEntity source,
            @NotNull Attitude attitude
    ) {
        GuiGraphics graphics = context.graphics();
        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        int centerX = width / 2;
        int centerY = height / 2;
        int clipHalfWidth = Math.max(90, (int) (width * 0.30));
        // Example: a GUI height of 270 gives 2.25 pixels per degree, while 720 would give 6 and is
        // clamped to 5.
        float pixelsPerDegree = Mth.clamp(height / 120.0F, 2.0F, 5.0F);
        PoseStack pose = graphics.pose();
        // Everything up to popPose is drawn about the screen centre and rotated by roll; the speed
        // and altitude text afterwards stays level.
        pose.pushPose();
        pose.translate(centerX, centerY, 0);
        float roll = (float) attitude.rollDegrees();
        if (viewRotationMode(context) == ViewRotationMode.FOLLOW_BODY) {
            // The view already rotates with the body, so the roll is mirrored.
            roll = -roll;
        }
        pose.mulPose(Axis.ZP.rotationDegrees(roll));

        Font font = context.base().minecraft().font;
        int innerGap = Math.round(clipHalfWidth * 0.65F);
        // The ladder covers 30 degrees either side of the pitch rounded to the nearest 5, clamped
        // to ±60. Example: pitch 12.4 gives centre 10 and marks from -20 to 40. A mark below the
        // current pitch gets a positive y and is drawn below centre.
        int centerMark = Mth.clamp((int) Math.round(attitude.pitchDegrees() / 5.0) * 5, -60, 60);
        int firstMark = centerMark - 30;
        int lastMark = centerMark + 30;
        int firstY = Math.round((float) ((attitude.pitchDegrees() - firstMark) * pixelsPerDegree));
        int lastY = Math.round((float) ((attitude.pitchDegrees() - lastMark) * pixelsPerDegree));
        // The ends are sorted because firstY is below lastY on screen.
        int railTop = Math.min(firstY, lastY);
        int railBottom = Math.max(firstY, lastY);
        graphics.fill(-innerGap, railTop, -innerGap + 1, railBottom + 1, MAIN_COLOR);
        graphics.fill(innerGap, railTop, innerGap + 1, railBottom + 1, MAIN_COLOR);

        for (int mark = firstMark; mark <= lastMark; mark += 5) {
            float y = (float) ((attitude.pitchDegrees() - mark) * pixelsPerDegree);
            // The horizon mark is longer, brighter and reaches 18 pixels inward. Multiples of 10
            // get 6 pixels and labels, and the rest get 4. Negative multiples such as -20 also
            // give a zero remainder.
            boolean horizon = mark == 0;
            boolean major = mark % 10 == 0;
            int length = horizon ? 10 : major ? 6 : 4;
            int lineY = Math.round(y);
            int color = horizon ? HORIZON_COLOR : MAIN_COLOR;
            int inwardLength = horizon ? 18 : 0;

            // Each mark is drawn outward from both rails; inwardLength is nonzero only for the
            // horizon.
            graphics.fill(-innerGap - length, lineY, -innerGap + inwardLength, lineY + 1, color);
            graphics.fill(innerGap - inwardLength, lineY, innerGap + length, lineY + 1, color);

            if (major && !horizon) {
                String label = Integer.toString(mark);
                float scaledWidth = font.width(label) * 0.5F;
                // Subtracting a quarter line height centres the half-scale label on the mark line.
                drawHalfScaleText(
                        graphics,
                        font,
                        label,
                        -innerGap - length - scaledWidth - 3.0F,
                        y - font.lineHeight * 0.25F,
                        MAIN_COLOR
                );
                drawHalfScaleText(
                        graphics,
                        font,
                        label,
                        innerGap + length + 3.0F,
                        y - font.lineHeight * 0.25F,
                        MAIN_COLOR
                );
            }
        }
        pose.popPose();

        // The readouts sit 28 pixels beyond the rails, and the speed is right-aligned using its
        // half-scale width.
        if (source.clientFlightDataValid()) {
            String speed = "SPD " + Math.round(source.clientSpeedMps());
            String altitude = "ALT " + Math.round(source.clientClearanceMeters());
            float dataOffset = innerGap + 28.0F;
            drawHalfScaleText(
                    graphics,
                    font,
                    speed,
                    centerX - dataOffset - font.width(speed) * 0.5F,
                    centerY - font.lineHeight * 0.25F,
                    MAIN_COLOR
            );
            drawHalfScaleText(
                    graphics,
                    font,
                    altitude,
                    centerX + dataOffset,
                    centerY - font.lineHeight * 0.25F,
                    MAIN_COLOR
            );
        }
    }

    private static void drawHalfScaleText(
            @NotNull GuiGraphics graphics,
            @NotNull Font font,
            @NotNull String text,
            float x,
            float y,
            int color
    ) {
        // Translating before scaling keeps x and y in the caller's unscaled coordinates while the
        // glyphs shrink to half size; the push and pop restore the pose.
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(x, y, 0);
        pose.scale(0.5F, 0.5F, 1);
        graphics.drawString(font, text, 0, 0, color, true);
        pose.popPose();
    }

    private static @NotNull Attitude attitude(@NotNull PhysicsRenderView view, @NotNull Direction facing) {
        Vector3d localFront = new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
        // The front and up vectors are model directions turned into world space by the render
        // view's transform.
        Vector3d front = view.modelToWorld().transformDirection(localFront, new Vector3d()).normalize();
        Vector3d up = view.modelToWorld().transformDirection(new Vector3d(0.0, 1.0, 0.0), new Vector3d()).normalize();
        // The up × front cross product gives the body's lateral axis, which measures bank.
        Vector3d right = new Vector3d(up).cross(front).normalize();
        // The clamp keeps asin defined if normalisation leaves y slightly beyond ±1; a front.y of
        // 0.5 gives 30 degrees.
        double pitch = Math.toDegrees(Math.asin(Mth.clamp(front.y(), -1.0, 1.0)));
        Vector3d worldUp = new Vector3d(0.0, 1.0, 0.0);
        // Example: up.y 0.866 and right.y -0.5 give atan2(0.5, 0.866) = 30 degrees; a level body
        // gives 0.
        double roll = Math.toDegrees(Math.atan2(-worldUp.dot(right), worldUp.dot(up)));
        return new Attitude(pitch, roll);
    }

    /**
     * An active camera mode wins; otherwise the control chair's mode applies only if the chair is
     * at this HUD's seat dimension and position; otherwise the result is ABSOLUTE.
     */
    private static @NotNull ViewRotationMode viewRotationMode(@NotNull WeaponHudRenderContext context) {
        ViewRotationMode cameraMode = ClientCameraManager.activeViewMode().orElse(null);
        if (cameraMode != null) {
            return cameraMode;
        }

        var chair = ClientControlChairManager.snapshot();
        if (chair.chairPos() != null
                && chair.chairPos().dimension().equals(context.base().seat().dimension())
                && chair.chairPos().pos().equals(context.base().seat().pos())) {
            return chair.viewMode();
        }

        return ViewRotationMode.ABSOLUTE;
    }

    private static @NotNull RwrLoopSound playRwrLoop(@NotNull WeaponHudContext context) {
        // Each call creates a new instance that the caller keeps in State and must end through
        // stopRwrLoop.
        RwrLoopSound sound = new RwrLoopSound(TaovWeaponSoundEvents.RWR.get());
        context.minecraft().getSoundManager().play(sound);
        return sound;
    }

    /**
     * A null sound is ignored because the state holds none unless a lock is active.
     */
    private static void stopRwrLoop(RwrLoopSound sound) {
        if (sound != null) {
            sound.finish();
        }
    }

    private static void playScanNotification(@NotNull WeaponHudContext context) {
        context.minecraft().getSoundManager().play(SimpleSoundInstance.forUI(TaovWeaponSoundEvents.SCANED.get(), 1.0F, 1.0F));
    }

    private static void playPullUpIfPresent(@NotNull WeaponHudContext context) {
        if (context.minecraft().getResourceManager().getResource(PULL_UP_SOUND_RESOURCE).isEmpty()) {
            return;
        }
        context.minecraft().getSoundManager().play(SimpleSoundInstance.forUI(TaovWeaponSoundEvents.PULL_UP.get(), 1.0F, 1.0F));
    }

    private record Attitude(double pitchDegrees, double rollDegrees) {
    }

    /**
     * rwrSound is the playing loop or null; pullUpCooldown counts ticks until the next callout;
     * warning is null when no marker is shown.
     */
    public record State(int rwrState, RwrLoopSound rwrSound, boolean pullUpDanger, int pullUpCooldown, Warning warning)
            implements WeaponHudExecutorState {
    }

    public record Warning(
            @NotNull Vec3 worldPosition,
            int sizePixels,
            int argb,
            int remainingTicks
    ) {
        /**
         * Copies every field except the countdown.
         */
        private @NotNull Warning withRemainingTicks(int value) {
            return new Warning(worldPosition, sizePixels, argb, value);
        }
    }

    private static final class RwrLoopSound extends AbstractTickableSoundInstance {
        private RwrLoopSound(@NotNull SoundEvent event) {
            // Relative with no attenuation, so the loop plays at full volume wherever the source
            // is; because looping is set, it plays until finish stops it, since tick does nothing.
            super(event, SoundSource.MASTER, SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.volume = 1.0F;
            this.pitch = 1.0F;
        }

        private void finish() {
            stop();
        }

        @Override
        public void tick() {
        }
    }
}
