// Stand-in for Create's AbstractContraptionEntity: the entity that carries a contraption.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractContraptionEntity extends Entity {
    protected @Nullable Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public @Nullable Contraption getContraption() {
        return contraption;
    }
}
