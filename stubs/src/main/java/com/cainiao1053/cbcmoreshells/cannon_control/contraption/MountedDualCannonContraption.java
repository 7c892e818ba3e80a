// Stand-in for CBC More Shells' MountedDualCannonContraption: a dual cannon; fires the first complete shell loaded from its start position, then its breech cools down.
package com.cainiao1053.cbcmoreshells.cannon_control.contraption;

import java.util.ArrayList;
import java.util.List;

import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.IDualCannonBlockEntity;
import com.cainiao1053.cbcmoreshells.cannons.dual_cannon.breeches.quick_firing_breech.DualCannonQuickfiringBreechBlockEntity;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.AbstractDualCannonProjectile;
import com.cainiao1053.cbcmoreshells.munitions.dual_cannon.DualCannonProjectileBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.AbstractMountedCannonContraption;
import rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity;

public class MountedDualCannonContraption extends AbstractMountedCannonContraption {
    /** Scales the material's added lifetime of fired shells. */
    public float commandLifetimeModifier = 1.0f;
    private float reloadTimeModifier = 1.0f;
    private float additionalSpreadCoef = 1.0f;
    private Material material = new Material(new MaterialProperties(0));

    public record Material(MaterialProperties properties) {
    }

    /** addedLifetime: ticks fired shells live (0: until they hit). */
    public record MaterialProperties(int addedLifetime) {
    }

    public Material getCannonMaterial() {
        return material;
    }

    /** Seconds of breech cooldown after a shot. */
    public float getReloadTimeModifier() {
        return reloadTimeModifier;
    }

    public float getAdditionalSpreadCoef() {
        return additionalSpreadCoef;
    }

    public void setAdditionalSpreadCoef(float additionalSpreadCoef) {
        this.additionalSpreadCoef = additionalSpreadCoef;
    }

    /** The item of the first complete shell in the barrel, or empty. */
    public ItemStack getLoadedMunition(Level level) {
        List<StructureTemplate.StructureBlockInfo> parts = new ArrayList<>();
        DualCannonProjectileBlock<?> shell = firstShell(parts, null);
        return shell == null ? ItemStack.EMPTY : shell.getExtractedItem(parts.getFirst(), level.registryAccess());
    }

    @Override
    public void onRedstoneUpdate(ServerLevel level, PitchOrientedContraptionEntity entity, boolean togglePower, int firePower,
                                 ControlPitchContraption controller) {
        if (togglePower && firePower > 0) {
            fireShot(level, entity);
        }
    }

    @Override
    public void fireShot(ServerLevel level, PitchOrientedContraptionEntity entity) {
        DualCannonQuickfiringBreechBlockEntity breech = breech();
        if (breech != null && !breech.isReadyToFire()) {
            return;
        }
        List<StructureTemplate.StructureBlockInfo> parts = new ArrayList<>();
        List<IDualCannonBlockEntity> cells = new ArrayList<>();
        DualCannonProjectileBlock<?> shell = firstShell(parts, cells);
        if (shell == null) {
            return;
        }
        AbstractDualCannonProjectile projectile = shell.getProjectile(level, parts);
        cells.forEach(cell -> cell.cannonBehavior().removeBlock());
        projectile.setLifetime((int) (commandLifetimeModifier * material.properties().addedLifetime()));
        if (breech != null) {
            breech.onFired(Math.max(1, Math.round(reloadTimeModifier * 20)));
        }
        launch(level, entity, projectile, projectile.getInitialVelocity());
    }

    @Override
    public void tick(ServerLevel level, PitchOrientedContraptionEntity entity) {
        DualCannonQuickfiringBreechBlockEntity breech = breech();
        if (breech != null) {
            breech.tickCooldown();
        }
    }

    private @Nullable DualCannonProjectileBlock<?> firstShell(List<StructureTemplate.StructureBlockInfo> parts, @Nullable List<IDualCannonBlockEntity> cells) {
        DualCannonProjectileBlock<?> shell = null;
        for (BlockPos pos = startPos; presentBlockEntities.get(pos) instanceof IDualCannonBlockEntity cell; pos = pos.relative(initialOrientation)) {
            StructureTemplate.StructureBlockInfo info = cell.cannonBehavior().block();
            if (info.state().getBlock() instanceof DualCannonProjectileBlock<?> block && (shell == null || shell == block)) {
                shell = block;
                parts.add(info);
                if (cells != null) {
                    cells.add(cell);
                }
                if (block.isComplete(parts, initialOrientation)) {
                    return shell;
                }
            } else if (shell != null) {
                break;
            }
        }
        return null;
    }

    private @Nullable DualCannonQuickfiringBreechBlockEntity breech() {
        return presentBlockEntities.get(startPos.relative(initialOrientation.getOpposite())) instanceof DualCannonQuickfiringBreechBlockEntity breech ? breech : null;
    }
}
