// Stand-in for Shaolib Munitions' DualCannonShellClientBehavior: client visuals of cbcmoreshells dual-cannon shells, shown as their shell block.
package com.brabefen.shaolib.munitions.projectile.dual_cannon.client;

import com.brabefen.shaolib.munitions.config.properties.EffectMunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionProperties;
import com.brabefen.shaolib.munitions.config.properties.MunitionPropertyType;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellBlockModelProjectileClientBehavior;
import com.brabefen.shaolib.munitions.projectile.client.CbcShellClientSpec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

public class DualCannonShellClientBehavior<P extends MunitionProperties & EffectMunitionProperties>
        extends CbcShellBlockModelProjectileClientBehavior<P> {
    public DualCannonShellClientBehavior(MunitionPropertyType<P> propertyType, ResourceLocation blockId) {
        super(propertyType, CbcShellClientSpec.cbc(blockId, Blocks.DISPENSER::defaultBlockState));
    }
}
