// Stand-in for CBC More Shells' DualCannonProjectileRenderer: the entity renderer of dual cannon shells; draws nothing.
package com.cainiao1053.cbcmoreshells.munitions.dual_cannon;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

public class DualCannonProjectileRenderer<T extends AbstractDualCannonProjectile> extends EntityRenderer<T> {
    public DualCannonProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
