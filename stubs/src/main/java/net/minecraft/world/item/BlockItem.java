// Stand-in for Minecraft's BlockItem: the item that places its block, as a player's right-click does.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        return place(new BlockPlaceContext(context));
    }

    /**
     * Asks the block for its placement state, sets it, copies the stack's block entity data into
     * the new block entity, calls setPlacedBy and uses up one item (not in creative).
     */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) {
            return InteractionResult.FAIL;
        }
        BlockState state = getPlacementState(context);
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (state == null || !level.setBlock(pos, state, Block.UPDATE_ALL_IMMEDIATE)) {
            return InteractionResult.FAIL;
        }
        ItemStack stack = context.getItemInHand();
        Player player = context.getPlayer();
        BlockState placed = level.getBlockState(pos);
        // Minecraft also applies the stack's BLOCK_STATE component in this branch and plays the
        // place sound and a game event; this stub does none of these.
        if (placed.is(state.getBlock())) {
            updateCustomBlockEntityTag(level, player, pos, stack);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (blockEntity != null) {
                blockEntity.applyComponentsFromItemStack(stack);
            }
            placed.getBlock().setPlacedBy(level, pos, placed, player, stack);
        }
        if (player == null || !player.isCreative()) {
            stack.shrink(1);
        }
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    protected @Nullable BlockState getPlacementState(BlockPlaceContext context) {
        // Minecraft also drops the state when the block could not survive there or would collide
        // with an entity; this stub returns the block's answer unchecked.
        return block.getStateForPlacement(context);
    }

    /** Loads the stack's BLOCK_ENTITY_DATA into the placed block entity; true if there was any. */
    protected boolean updateCustomBlockEntityTag(Level level, @Nullable Player player, BlockPos pos, ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.BLOCK_ENTITY_DATA, CustomData.EMPTY);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (data.isEmpty() || blockEntity == null || level.isClientSide()) {
            return false;
        }
        var merged = blockEntity.saveWithoutMetadata(level.registryAccess());
        var extra = data.copyTag();
        extra.getAllKeys().forEach(key -> merged.put(key, extra.get(key)));
        blockEntity.loadWithComponents(merged, level.registryAccess());
        blockEntity.setChanged();
        return true;
    }

    @Override
    public String getDescriptionId() {
        return block.getDescriptionId();
    }
}
