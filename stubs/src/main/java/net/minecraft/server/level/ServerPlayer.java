// Stand-in for Minecraft's ServerPlayer: a player on the server whose chat prints to standard output.
package net.minecraft.server.level;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetContentPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    /** Single player: the player is an operator. */
    private static final int PERMISSION_LEVEL = 4;

    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(this);
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private @Nullable BlockPos respawnPosition;
    private float respawnAngle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(level, name);
        this.server = server;
        inventoryMenu.setSynchronizer(menu -> connection.send(new ClientboundContainerSetContentPacket(
                menu.containerId, menu.incrementStateId(), menu.getItems(), menu.getCarried())));
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[actionbar] " : "[chat] ") + message.getString());
    }

    public boolean hasPermissions(int level) {
        return PERMISSION_LEVEL >= level;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), position(), this, PERMISSION_LEVEL, getName().getString());
    }

    @Override
    public void tick() {
        super.tick();
        containerMenu.broadcastChanges();
    }

    // ---- position, death and respawn

    /** Gets off any vehicle, moves to the level (changing dimension if needed) and turns to the given rotation. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addFreshEntity(this);
        }
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos == null ? null : pos.immutable();
        respawnAngle = angle;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public @Nullable BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    /** A dead player respawns at once, as a single-player client pressing "Respawn" would. */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (isDeadOrDying()) {
            server.getPlayerList().respawn(this);
        }
    }

    // ---- the player's own actions (called by the start)

    /**
     * Places the block at pos as a right-click with its block item would (getStateForPlacement,
     * block entity data, setPlacedBy); a block without an item is set from getStateForPlacement
     * and gets setPlacedBy. A facing makes the player look the opposite way while placing, which is
     * how a player picks a block's facing.
     */
    public boolean placeBlock(Block block, BlockPos pos, @Nullable Direction facing) {
        float yRot = getYRot();
        float xRot = getXRot();
        if (facing != null) {
            Direction look = facing.getOpposite();
            setXRot(look == Direction.UP ? -90.0F : look == Direction.DOWN ? 90.0F : 0.0F);
            if (look.getAxis().isHorizontal()) {
                setYRot(look.toYRot());
            }
        }
        try {
            BlockHitResult hit = new BlockHitResult(pos.getCenter(), facing != null ? facing : Direction.UP, pos, false);
            ItemStack stack = block.asItem() instanceof BlockItem item ? new ItemStack(item) : ItemStack.EMPTY;
            BlockPlaceContext context = new BlockPlaceContext(level(), this, InteractionHand.MAIN_HAND, stack, hit);
            if (stack.getItem() instanceof BlockItem item) {
                return item.place(context).consumesAction();
            }
            BlockState state = block.getStateForPlacement(context);
            if (state == null || !level().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL)) {
                return false;
            }
            block.setPlacedBy(level(), context.getClickedPos(), level().getBlockState(context.getClickedPos()), this, stack);
            return true;
        } finally {
            setYRot(yRot);
            setXRot(xRot);
        }
    }

    /**
     * Right-clicks the top face of pos as Minecraft does: the block's useItemOn with the held
     * stack, then (if it passes to the default) the block's useWithoutItem, then the held item's
     * useOn, and finally the item's use in the air.
     */
    public InteractionResult useItemOn(BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(pos.getCenter(), Direction.UP, pos, false);
        InteractionHand hand = InteractionHand.MAIN_HAND;
        ItemStack stack = getItemInHand(hand);
        BlockState state = level().getBlockState(pos);
        if (!isShiftKeyDown() || stack.isEmpty()) {
            ItemInteractionResult itemResult = state.useItemOn(stack, level(), this, hand, hit);
            if (itemResult.consumesAction()) {
                return itemResult.result();
            }
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult blockResult = state.useWithoutItem(level(), this, hit);
                if (blockResult.consumesAction()) {
                    return blockResult;
                }
            }
        }
        if (!stack.isEmpty()) {
            InteractionResult result = stack.useOn(new UseOnContext(this, hand, hit));
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return useItem();
    }

    /**
     * Left-clicks the block as Minecraft starts breaking it: NeoForge's LeftClickBlock first (a
     * listener that cancels it takes the click), then a block of no hardness breaks at once.
     * Whether the click did either.
     */
    public boolean attackBlock(BlockPos pos) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(this, pos)).isCanceled()) {
            return true;
        }
        BlockState state = level().getBlockState(pos);
        return !state.isAir() && state.getDestroySpeed(level(), pos) == 0.0F && level().destroyBlock(pos, true);
    }

    /**
     * Holds left click on the block until it is mined out: the click's LeftClickBlock (a listener
     * that cancels it stops the mining), then the block breaks and drops what it drops.
     */
    public void mineBlock(BlockPos pos) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(this, pos)).isCanceled()) {
            return;
        }
        level().destroyBlock(pos, true);
    }

    /** Right-clicks with the held item while targeting no block; the hand keeps what the item returns. */
    public InteractionResult useItem() {
        ItemStack stack = getMainHandItem();
        if (stack.isEmpty() || getCooldowns().isOnCooldown(stack.getItem())) {
            return InteractionResult.PASS;
        }
        InteractionResultHolder<ItemStack> result = stack.getItem().use(level(), this, InteractionHand.MAIN_HAND);
        setItemInHand(InteractionHand.MAIN_HAND, result.getObject());
        return result.getResult();
    }
}
