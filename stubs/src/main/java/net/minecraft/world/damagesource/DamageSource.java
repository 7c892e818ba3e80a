// Stand-in for Minecraft's DamageSource: what caused damage, and the entity responsible (if any).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public class DamageSource {
    private final String type;
    private final @Nullable Entity causingEntity;

    public DamageSource(String type, @Nullable Entity causingEntity) {
        this.type = type;
        this.causingEntity = causingEntity;
    }

    public String type() {
        return type;
    }

    public @Nullable Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + type + ")";
    }
}
