// Stand-in for Minecraft's ParticleOptions: what a particle spawn request carries.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
