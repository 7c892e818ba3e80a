// Stand-in for Minecraft's BlockPlaceContext: where a block would go, and the placer's look direction.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos pos;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        this(player.level(), player, hand, itemStack, hitResult);
    }

    public BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack itemStack, BlockHitResult hitResult) {
        super(level, player, hand, itemStack, hitResult);
        // Clicking air places into the clicked position; clicking a block places against its face.
        BlockPos clicked = hitResult.getBlockPos();
        this.pos = level.getBlockState(clicked).isAir() ? clicked : clicked.relative(hitResult.getDirection());
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    @Override
    public BlockPos getClickedPos() {
        return pos;
    }

    /** Only air can be replaced here. */
    public boolean canPlace() {
        return getLevel().getBlockState(pos).isAir() && !getLevel().isOutsideBuildHeight(pos);
    }

    /** The face the placer looks at most directly; without a player, down. */
    public Direction getNearestLookingDirection() {
        if (getPlayer() == null) {
            return Direction.DOWN;
        }
        Vec3 look = getPlayer().getLookAngle();
        return Direction.getNearest(look.x, look.y, look.z);
    }

    /** The horizontal direction the placer faces; without a player, north. */
    @Override
    public Direction getHorizontalDirection() {
        return getPlayer() == null ? Direction.NORTH : Direction.fromYRot(getPlayer().getYRot());
    }
}
