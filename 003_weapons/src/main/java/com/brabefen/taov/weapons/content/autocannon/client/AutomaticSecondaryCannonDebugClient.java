/*
 * Draws a client-side debug marker for an automatic secondary cannon controller: a small box at
 * its fire-control anchor and a line from the muzzle to that anchor. Both positions are read from
 * the controller's state values. register() installs the per-tick hook on the controller block
 * entity. Each tick, the hook refreshes the outliner shapes only while both the debug toggle and
 * the anchor-valid flag are set. The colour shows whether the anchor is acquiring, stable or in
 * the fire window.
 */
package com.brabefen.taov.weapons.content.autocannon.client;

import com.brabefen.taov.weapons.content.autocannon.AutomaticSecondaryCannonControllerBlockEntity;

import java.util.List;

import net.createmod.catnip.outliner.Outliner;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class AutomaticSecondaryCannonDebugClient {
    private static final int ACQUIRING_COLOR = 0xE5A93D;
    private static final int STABLE_COLOR = 0x54C96B;
    private static final int FIRE_WINDOW_COLOR = 0x45D6E8;
    /**
     * The lines are one sixteenth of a block wide.
     */
    private static final float LINE_WIDTH = 1.0f / 16.0f;

    private AutomaticSecondaryCannonDebugClient() {
    }

    public static void register() {
        AutomaticSecondaryCannonControllerBlockEntity.installClientTickHook(AutomaticSecondaryCannonDebugClient::clientTick);
    }

    private static void clientTick(AutomaticSecondaryCannonControllerBlockEntity controller) {
        // Returning early stops refreshing this controller's outlines; nothing is removed
        // explicitly here.
        if (!controller.getState(AutomaticSecondaryCannonControllerBlockEntity.SHOW_ANCHOR_DEBUG)
                || !controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DEBUG_ANCHOR_VALID)) {
            return;
        }
        Vec3 anchor = new Vec3(
                controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DEBUG_ANCHOR_X),
                controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DEBUG_ANCHOR_Y),
                controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DEBUG_ANCHOR_Z)
        );
        Vec3 muzzle = new Vec3(
                controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DEBUG_MUZZLE_X),
                controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DEBUG_MUZZLE_Y),
                controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DEBUG_MUZZLE_Z)
        );
        boolean fireWindow = controller.getState(AutomaticSecondaryCannonControllerBlockEntity.FIRE_WINDOW);
        boolean stable = controller.getState(AutomaticSecondaryCannonControllerBlockEntity.DEBUG_ANCHOR_STABLE);
        // The fire window takes precedence over stability, which takes precedence over the
        // acquiring colour.
        int color = fireWindow ? FIRE_WINDOW_COLOR : stable ? STABLE_COLOR : ACQUIRING_COLOR;
        // The keys combine dimension, block position and a suffix, so each controller gets its own
        // box and line slot. Controllers at the same position in different dimensions do not
        // overwrite each other.
        Object dimension = controller.getLevel() == null ? "unknown" : controller.getLevel().dimension().location();
        List<Object> boxKey = List.of(dimension, controller.getBlockPos().immutable(), "automatic_fcs_anchor");
        List<Object> lineKey = List.of(dimension, controller.getBlockPos().immutable(), "automatic_fcs_anchor_line");
        // The box is a 0.35-block cube centred on the anchor.
        Outliner.getInstance()
                .showAABB(boxKey, AABB.ofSize(anchor, 0.35, 0.35, 0.35), 2)
                .colored(color)
                .lineWidth(LINE_WIDTH);
        Outliner.getInstance()
                .showLine(lineKey, muzzle, anchor)
                .colored(color)
                .lineWidth(LINE_WIDTH);
    }
}
