// Stand-in for Sable's SableEventPlatform: listeners told around each physics step of a level.
package dev.ryanhcode.sable.platform;

import dev.ryanhcode.sable.sublevel.system.SubLevelPhysicsSystem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SableEventPlatform {
    public static final SableEventPlatform INSTANCE = new SableEventPlatform();

    private final List<PhysicsTickListener> physicsTick = new CopyOnWriteArrayList<>();
    private final List<PhysicsTickListener> postPhysicsTick = new CopyOnWriteArrayList<>();

    private SableEventPlatform() {
    }

    /** Called before each physics step, with the step's length in seconds. */
    public void onPhysicsTick(PhysicsTickListener listener) {
        physicsTick.add(listener);
    }

    /** Called after each physics step. */
    public void onPostPhysicsTick(PhysicsTickListener listener) {
        postPhysicsTick.add(listener);
    }

    public void firePhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        physicsTick.forEach(listener -> listener.onTick(system, timeStep));
    }

    public void firePostPhysicsTick(SubLevelPhysicsSystem system, double timeStep) {
        postPhysicsTick.forEach(listener -> listener.onTick(system, timeStep));
    }

    @FunctionalInterface
    public interface PhysicsTickListener {
        void onTick(SubLevelPhysicsSystem system, double timeStep);
    }
}
