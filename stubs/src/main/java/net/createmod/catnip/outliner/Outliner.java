// Stand-in for Catnip's Outliner: the debug outlines (boxes and lines) shown by key, each kept for a number of ticks; drawing does nothing.
package net.createmod.catnip.outliner;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Outliner {
    private static final Outliner INSTANCE = new Outliner();

    private final Map<Object, OutlineParams> outlines = new HashMap<>();

    public static Outliner getInstance() {
        return INSTANCE;
    }

    public OutlineParams showAABB(Object slot, AABB box, int ttl) {
        return show(slot, new OutlineParams(box, ttl));
    }

    public OutlineParams showLine(Object slot, Vec3 start, Vec3 end) {
        return show(slot, new OutlineParams(new Vec3[] {start, end}, 1));
    }

    /**
     * A repeated slot gets fresh params here, which resets colour and width; Catnip keeps the
     * slot's outline and params.
     */
    private OutlineParams show(Object slot, OutlineParams params) {
        outlines.put(slot, params);
        return params;
    }

    public static final class OutlineParams {
        private final Object shape;
        /**
         * Never counted down, so entries never expire, unlike Catnip.
         */
        private int ticksLeft;
        private int color = 0xFFFFFF;
        private float lineWidth = 1 / 32f;

        OutlineParams(Object shape, int ttl) {
            this.shape = shape;
            this.ticksLeft = ttl;
        }

        public OutlineParams colored(int color) {
            this.color = color;
            return this;
        }

        public OutlineParams lineWidth(float width) {
            this.lineWidth = width;
            return this;
        }

        public Object shape() {
            return shape;
        }

        public int color() {
            return color;
        }

        public float lineWidth() {
            return lineWidth;
        }
    }
}
