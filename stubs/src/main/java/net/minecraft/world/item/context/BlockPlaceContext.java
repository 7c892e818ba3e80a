// Stand-in for Minecraft's BlockPlaceContext: where a block would go, and the placer's look direction.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos pos;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(player.level(), player, hand, itemStack, hitResult);
        // Clicking air places into the clicked position; clicking a block places against its face.
        BlockPos clicked = hitResult.getBlockPos();
        this.pos = getLevel().getBlockState(clicked).isAir() ? clicked : clicked.relative(hitResult.getDirection());
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    @Override
    public BlockPos getClickedPos() {
        return pos;
    }

    /** The face the placer looks at most directly; without a player, down. */
    public Direction getNearestLookingDirection() {
        if (getPlayer() == null) {
            return Direction.DOWN;
        }
        Vec3 look = getPlayer().getLookAngle();
        return Direction.getNearest(look.x, look.y, look.z);
    }
}
