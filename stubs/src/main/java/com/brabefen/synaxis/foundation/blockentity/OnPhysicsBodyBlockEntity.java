// Stand-in for Synaxis' OnPhysicsBodyBlockEntity: a block entity that may ride a physics body, with declared state fields, commands and a settings screen.
package com.brabefen.synaxis.foundation.blockentity;

import com.brabefen.synaxis.foundation.command.CommandContext;
import com.brabefen.synaxis.foundation.command.CommandKey;
import com.brabefen.synaxis.foundation.command.CommandRegistry;
import com.brabefen.synaxis.foundation.physics.BodyId;
import com.brabefen.synaxis.foundation.physics.PhysicsBodyView;
import com.brabefen.synaxis.foundation.physics.SynaxisPhysics;
import com.brabefen.synaxis.foundation.state.StateContainer;
import com.brabefen.synaxis.foundation.state.StateKey;
import com.brabefen.synaxis.foundation.state.StateSchema;
import com.brabefen.synaxis.foundation.state.SyncTarget;
import com.brabefen.synaxis.foundation.ui.UiSchema;
import com.brabefen.synaxis.foundation.ui.ldlib.LdLibSchemaScreen;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * The schema, commands and screen are declared by the subclass hooks and built on first use (the
 * hooks may read fields that subclass constructors set). Persistent fields are saved under
 * "synaxis_state" by key id. {@link #tick()} (run by the IBE block's ticker): on the server the
 * first tick runs serverInitialize, then every tick serverTick and every lazy tick (10 ticks)
 * serverLazyTick; on a client level clientTick.
 */
public abstract class OnPhysicsBodyBlockEntity extends SmartBlockEntity implements NetworkBlockEntityAccess {
    public static final StateKey<String> DEVICE_NAME =
        StateKey.string(ResourceLocation.fromNamespaceAndPath("synaxis", "device_name"), "");
    public static final CommandKey<String> SET_DEVICE_NAME =
        CommandKey.fromState(ResourceLocation.fromNamespaceAndPath("synaxis", "set_device_name"), DEVICE_NAME);

    private static final String STATE_TAG = "synaxis_state";
    private static final String FIELDS_TAG = "fields";
    private static final int STATE_VERSION = 1;
    /** The screen each player has open, by player id. */
    private static final Map<UUID, ModularUI> OPEN_SCREENS = new ConcurrentHashMap<>();

    private final StateContainer state = new StateContainer(this::schema);
    private @Nullable StateSchema schema;
    private @Nullable CommandRegistry commands;
    private @Nullable UiSchema ui;
    private @Nullable String deviceName;
    private boolean initialized;

    protected OnPhysicsBodyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected void defineBodyState(StateSchema.Builder builder) {
    }

    protected void defineBodyCommands(CommandRegistry commands) {
    }

    protected void defineUi(UiSchema.Builder ui) {
    }

    protected void serverInitialize() {
    }

    protected void serverTick() {
    }

    protected void serverLazyTick() {
    }

    protected void clientTick() {
    }

    /** Called after the block entity left the level (after remove()). */
    public void invalidate() {
    }

    public void onChunkUnloaded() {
    }

    public void saveToItem(ItemStack stack, HolderLookup.Provider registries) {
    }

    /** Builds the schema, commands and screen declaration once. */
    protected final void ensureNetworkInfrastructure() {
        if (schema != null) {
            return;
        }
        StateSchema.Builder builder = new StateSchema.Builder();
        // Blank means "the default name", so a default name is never saved as a chosen one.
        builder.field(DEVICE_NAME).persistent().editable().sync(SyncTarget.UI, SyncTarget.RENDER)
            .bind(() -> deviceName == null ? "" : deviceName, this::applyDeviceName);
        defineBodyState(builder);
        schema = builder.build();
        commands = new CommandRegistry(state);
        commands.registerSetField(SET_DEVICE_NAME, DEVICE_NAME);
        defineBodyCommands(commands);
        UiSchema.Builder uiBuilder = new UiSchema.Builder();
        defineUi(uiBuilder);
        ui = uiBuilder.build();
    }

    private StateSchema schema() {
        ensureNetworkInfrastructure();
        return schema;
    }

    @Override
    public StateContainer state() {
        return state;
    }

    public <T> T getState(StateKey<T> key) {
        return state.get(key);
    }

    /** Tells the key's listeners (the screen and renderers) that its value changed. */
    public <T> void markStateDirty(StateKey<T> key) {
        state.markDirty(key);
    }

    /** Marks the key dirty (listeners hear at once in this single-process host). */
    protected <T> void queueDirty(StateKey<T> key) {
        markStateDirty(key);
    }

    public UiSchema uiSchema() {
        ensureNetworkInfrastructure();
        return ui;
    }

    @Override
    public <T> boolean executeCommand(Player player, CommandKey<T> key, T payload) {
        ensureNetworkInfrastructure();
        boolean handled = commands.execute(key, new CommandContext(player), payload);
        if (handled) {
            setChanged();
        }
        return handled;
    }

    public String deviceName() {
        return deviceName == null || deviceName.isBlank() ? defaultDeviceName() : deviceName;
    }

    protected void applyDeviceName(String value) {
        deviceName = value == null || value.isBlank() ? null : value.trim();
    }

    protected String defaultDeviceName() {
        return uiTextPrefix();
    }

    /** Prefix of the screen's text keys: the block's id path. */
    public String uiTextPrefix() {
        return BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath();
    }

    /** The block's item storage, if it has one (subclasses narrow the type). */
    public @Nullable Object inventory() {
        return null;
    }

    /** What kind of launcher this block is, for launch tags: its block id path unless overridden. */
    protected String launcherKind() {
        return uiTextPrefix();
    }

    /** Persistent fields go into blueprints unless a subclass leaves them out. */
    protected boolean shouldWriteBlueprintState(StateKey<?> key) {
        StateSchema.Field<?> field = schema().field(key);
        return field != null && field.isPersistent();
    }

    /** The body this block sits on (the ground when on no sub-level); empty without a level. */
    public Optional<BodyId> physicsBodyId() {
        return level == null ? Optional.empty() : SynaxisPhysics.bodyAt(level, getBlockPos());
    }

    public BodyId physicsBodyOrGroundId() {
        return physicsBodyId().orElseGet(() -> BodyId.ground(level == null ? Level.OVERWORLD : level.dimension()));
    }

    /** The body this block rides; the ground's identity view on no body. */
    public PhysicsBodyView readSelfPhysics() {
        BodyId bodyId = physicsBodyOrGroundId();
        return SynaxisPhysics.body(bodyId).orElseGet(() -> PhysicsBodyView.ground(bodyId));
    }

    /** The block's centre in model (storage) space. */
    public Vector3d positionModel() {
        return new Vector3d(getBlockPos().getX() + 0.5, getBlockPos().getY() + 0.5, getBlockPos().getZ() + 0.5);
    }

    /** The block's facing: FACING, else HORIZONTAL_FACING, else north. */
    public Direction getDirection() {
        BlockState state = getBlockState();
        return state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING)
            : state.hasProperty(BlockStateProperties.HORIZONTAL_FACING) ? state.getValue(BlockStateProperties.HORIZONTAL_FACING)
            : Direction.NORTH;
    }

    /** Unit vector of the facing, in model space. */
    public Vector3d frontLocal() {
        Direction facing = getDirection();
        return new Vector3d(facing.getStepX(), facing.getStepY(), facing.getStepZ());
    }

    /** Model up (+Y); for a block facing up or down, north or south. */
    public Vector3d upLocal() {
        Direction facing = getDirection();
        return facing == Direction.UP ? new Vector3d(0.0, 0.0, -1.0)
            : facing == Direction.DOWN ? new Vector3d(0.0, 0.0, 1.0) : new Vector3d(0.0, 1.0, 0.0);
    }

    /** up x front: west for a block facing north. */
    public Vector3d leftLocal() {
        return upLocal().cross(frontLocal());
    }

    /** The block's centre in world space. */
    public Vector3d position() {
        return readSelfPhysics().modelToWorldPosition(positionModel());
    }

    /** The facing in world space. */
    public Vector3d front() {
        return readSelfPhysics().bodyToWorldDirection(frontLocal(), new Vector3d());
    }

    public ModularUI createModularUI(Player player) {
        ensureNetworkInfrastructure();
        return LdLibSchemaScreen.build(this, player);
    }

    /** The screen is built on the client with the client's player, as LDLib2's block UI does. */
    @Override
    public void openSettings(ServerPlayer player) {
        OPEN_SCREENS.put(player.getUUID(), createModularUI(Minecraft.getInstance().player));
        System.out.println("[screen] settings of " + getClass().getSimpleName() + " at " + getBlockPos().toShortString());
    }

    /** The settings screen the player last opened, if any. */
    public static Optional<ModularUI> openScreen(Player player) {
        return Optional.ofNullable(OPEN_SCREENS.get(player.getUUID()));
    }

    /** Closes the settings screen the player has open, if any. */
    public static void closeScreen(Player player) {
        ModularUI closed = OPEN_SCREENS.remove(player.getUUID());
        if (closed != null) {
            closed.onRemoved();
        }
    }

    @Override
    public void tick() {
        if (level == null) {
            return;
        }
        ensureNetworkInfrastructure();
        if (level.isClientSide()) {
            clientTick();
            return;
        }
        if (!initialized) {
            initialized = true;
            serverInitialize();
        }
        serverTick();
        super.tick();
    }

    @Override
    public void lazyTick() {
        if (level != null && !level.isClientSide()) {
            serverLazyTick();
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        invalidate();
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        CompoundTag saved = tag.getCompound(STATE_TAG).getCompound(FIELDS_TAG);
        for (StateSchema.Field<?> field : schema().fields()) {
            if (field.isPersistent() && saved.contains(field.key().id().toString())) {
                readField(field, saved.get(field.key().id().toString()));
            }
        }
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        CompoundTag saved = new CompoundTag();
        for (StateSchema.Field<?> field : schema().fields()) {
            if (field.isPersistent()) {
                writeField(field, saved);
            }
        }
        CompoundTag root = new CompoundTag();
        root.putInt("version", STATE_VERSION);
        root.put(FIELDS_TAG, saved);
        tag.put(STATE_TAG, root);
    }

    private static <T> void readField(StateSchema.Field<T> field, Tag value) {
        field.key().codec().parse(NbtOps.INSTANCE, value).result().ifPresent(field::set);
    }

    private static <T> void writeField(StateSchema.Field<T> field, CompoundTag saved) {
        T value = field.get();
        if (value != null) {
            field.key().codec().encodeStart(NbtOps.INSTANCE, value).result()
                .ifPresent(encoded -> saved.put(field.key().id().toString(), encoded));
        }
    }
}
