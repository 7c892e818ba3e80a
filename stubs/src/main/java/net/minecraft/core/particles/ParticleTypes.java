// Stand-in for Minecraft's ParticleTypes: the vanilla particles the code names.
package net.minecraft.core.particles;

public final class ParticleTypes {
    public static final SimpleParticleType FLAME = new SimpleParticleType("minecraft:flame");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("minecraft:smoke");
    public static final SimpleParticleType CRIT = new SimpleParticleType("minecraft:crit");

    private ParticleTypes() {
    }
}
