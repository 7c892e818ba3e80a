// Stand-in for Minecraft's ProfilerFiller: nothing is profiled; EMPTY is the instance callers pass.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {
    };
}
