// Stand-in for Minecraft's Rotation: quarter turns about the vertical axis.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Rotation {
    NONE,
    CLOCKWISE_90,
    CLOCKWISE_180,
    COUNTERCLOCKWISE_90;

    /** Horizontal faces in clockwise order seen from above. */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    public Direction rotate(Direction direction) {
        if (direction.getAxis().isVertical()) {
            return direction;
        }
        int index = java.util.Arrays.asList(HORIZONTAL).indexOf(direction);
        return HORIZONTAL[(index + ordinal()) % 4];
    }
}
