// Stand-in for Shaolib Munitions' shared munition state: fuze, source bodies and pierced-block count of one projectile.
package com.brabefen.shaolib.munitions.projectile.shell;

import com.brabefen.shaolib.api.projectile.ProjectileServerState;
import com.brabefen.shaolib.munitions.fuze.FuzedMunitionState;
import com.brabefen.shaolib.munitions.projectile.SourceBodyMarkedProjectileState;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class FuzedShellState implements ProjectileServerState, FuzedMunitionState, SourceBodyMarkedProjectileState {
    private ItemStack fuze = ItemStack.EMPTY;
    private boolean fuzeTriggered;
    private int fuzeCountdownTicks = -1;
    private int penetrations;
    private final Set<UUID> sourceBodies = new LinkedHashSet<>();

    @Override
    public void installFuze(ItemStack fuze) {
        this.fuze = fuze.copy();
    }

    @Override
    public ItemStack fuze() {
        return fuze;
    }

    @Override
    public void setFuzeTriggered(boolean triggered) {
        this.fuzeTriggered = triggered;
    }

    @Override
    public boolean fuzeTriggered() {
        return fuzeTriggered;
    }

    @Override
    public void setFuzeCountdownTicks(int ticks) {
        this.fuzeCountdownTicks = ticks;
    }

    @Override
    public int fuzeCountdownTicks() {
        return fuzeCountdownTicks;
    }

    @Override
    public void addSourceBodies(Set<UUID> bodyIds) {
        sourceBodies.addAll(bodyIds);
    }

    @Override
    public Set<UUID> sourceBodies() {
        return Set.copyOf(sourceBodies);
    }

    @Override
    public Set<UUID> raycastIgnoredBodies() {
        return sourceBodies();
    }

    public int penetrations() {
        return penetrations;
    }

    public void countPenetration() {
        penetrations++;
    }
}
