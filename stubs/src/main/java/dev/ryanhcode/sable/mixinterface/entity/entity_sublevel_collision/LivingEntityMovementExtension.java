// Stand-in for Sable's LivingEntityMovementExtension: velocity a living entity inherits from the sub-level it stands on.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import org.joml.Vector3d;

public interface LivingEntityMovementExtension {
    Vector3d sable$getInheritedVelocity();
}
