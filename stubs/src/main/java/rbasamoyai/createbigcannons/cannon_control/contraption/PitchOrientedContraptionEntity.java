// Stand-in for CBC's PitchOrientedContraptionEntity: the entity carrying a mounted cannon for its mount (the controller); its rotation is the cannon's aim and it ticks the cannon.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

import rbasamoyai.createbigcannons.cannon_control.ControlPitchContraption;
import rbasamoyai.createbigcannons.index.CBCEntityTypes;

public class PitchOrientedContraptionEntity extends AbstractContraptionEntity {
    private Direction initialOrientation = Direction.NORTH;
    private @Nullable ControlPitchContraption controller;

    public PitchOrientedContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public static PitchOrientedContraptionEntity create(Level level, Contraption contraption, Direction initialOrientation,
                                                        @Nullable ControlPitchContraption controller) {
        PitchOrientedContraptionEntity entity = new PitchOrientedContraptionEntity(CBCEntityTypes.PITCH_ORIENTED_CONTRAPTION.get(), level);
        entity.contraption = contraption;
        entity.initialOrientation = initialOrientation;
        entity.controller = controller;
        entity.setYRot(initialOrientation.toYRot());
        return entity;
    }

    public Direction getInitialOrientation() {
        return initialOrientation;
    }

    /** The mount that assembled and aims the cannon; null for none. */
    public @Nullable ControlPitchContraption getController() {
        return controller;
    }

    @Override
    public void tick() {
        super.tick();
        if (contraption instanceof AbstractMountedCannonContraption cannon && level() instanceof ServerLevel serverLevel) {
            cannon.tick(serverLevel, this);
        }
    }
}
