// Stand-in for Create's ArmBlockEntity: a mechanical arm moving items from its input points to its output points while it turns.
package com.simibubi.create.content.kinetics.mechanicalArm;

import java.util.ArrayList;
import java.util.List;

import com.simibubi.create.api.registry.CreateRegistries;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.createmod.catnip.nbt.NBTHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class ArmBlockEntity extends KineticBlockEntity {
    public enum Phase {
        SEARCH_INPUTS, MOVE_TO_INPUT, SEARCH_OUTPUTS, MOVE_TO_OUTPUT, DANCING
    }

    public final List<ArmInteractionPoint> inputs = new ArrayList<>();
    public final List<ArmInteractionPoint> outputs = new ArrayList<>();
    protected ItemStack heldItem = ItemStack.EMPTY;
    protected Phase phase = Phase.SEARCH_INPUTS;
    protected int chasedPointIndex = -1;
    protected float chasedPointProgress;
    /** Points read from a tag wait here until the level is known. */
    private @Nullable ListTag pendingPoints;

    public ArmBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Reach in blocks. */
    public static int getRange() {
        // Fixed here; Create reads the arm's reach from its server config.
        return 5;
    }

    @Override
    public void tick() {
        super.tick();
        // Nothing runs on the client here; Create's arm also ticks there to animate its joints.
        if (level == null || level.isClientSide()) {
            return;
        }
        if (pendingPoints != null) {
            restorePoints(pendingPoints);
            pendingPoints = null;
        }
        // Only a zero speed halts the arm here; Create's arm also stops while it receives a
        // redstone signal.
        if (speed == 0) {
            return;
        }
        switch (phase) {
            case SEARCH_INPUTS, DANCING -> searchForItem();
            case SEARCH_OUTPUTS -> searchForDestination();
            case MOVE_TO_INPUT, MOVE_TO_OUTPUT -> {
                // A full swing takes 512 / |rpm| ticks.
                chasedPointProgress += Math.abs(speed) / 512f;
                if (chasedPointProgress >= 1) {
                    if (phase == Phase.MOVE_TO_INPUT) {
                        collectItem();
                    } else {
                        depositItem();
                    }
                }
            }
        }
    }

    protected void searchForItem() {
        // The first usable input always wins here; Create's arm also offers round-robin selection
        // modes.
        for (int i = 0; i < inputs.size(); i++) {
            ArmInteractionPoint point = inputs.get(i);
            if (point.isValid()) {
                ItemStack available = point.extract(64, true);
                if (!available.isEmpty() && simulateInsertion(available)) {
                    chase(i, Phase.MOVE_TO_INPUT);
                    return;
                }
            }
        }
    }

    protected void searchForDestination() {
        for (int i = 0; i < outputs.size(); i++) {
            ArmInteractionPoint point = outputs.get(i);
            if (point.isValid() && point.insert(heldItem, true).getCount() < heldItem.getCount()) {
                chase(i, Phase.MOVE_TO_OUTPUT);
                return;
            }
        }
    }

    /** Some output would take at least one of the items. */
    protected boolean simulateInsertion(ItemStack stack) {
        for (ArmInteractionPoint point : outputs) {
            if (point.isValid() && point.insert(stack, true).getCount() < stack.getCount()) {
                return true;
            }
        }
        return false;
    }

    protected void collectItem() {
        ArmInteractionPoint point = chasedPointIndex < inputs.size() ? inputs.get(chasedPointIndex) : null;
        if (point != null && point.isValid()) {
            heldItem = point.extract(64, false);
        }
        chase(-1, heldItem.isEmpty() ? Phase.SEARCH_INPUTS : Phase.SEARCH_OUTPUTS);
    }

    protected void depositItem() {
        ArmInteractionPoint point = chasedPointIndex < outputs.size() ? outputs.get(chasedPointIndex) : null;
        if (point != null && point.isValid()) {
            heldItem = point.insert(heldItem, false);
        }
        chase(-1, heldItem.isEmpty() ? Phase.SEARCH_INPUTS : Phase.SEARCH_OUTPUTS);
    }

    private void chase(int index, Phase next) {
        chasedPointIndex = index;
        chasedPointProgress = 0;
        phase = next;
        setChanged();
    }

    @Override
    protected void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.write(tag, registries, clientPacket);
        ListTag points = new ListTag();
        Registry<ArmInteractionPointType> types = types();
        for (List<ArmInteractionPoint> list : List.of(inputs, outputs)) {
            for (ArmInteractionPoint point : list) {
                ResourceLocation typeId = types == null ? null : types.getKey(point.getType());
                if (typeId == null) {
                    continue;
                }
                CompoundTag pointTag = new CompoundTag();
                pointTag.putString("Type", typeId.toString());
                pointTag.put("Pos", NbtUtils.writeBlockPos(point.getPos().subtract(worldPosition)));
                pointTag.putBoolean("Output", list == outputs);
                points.add(pointTag);
            }
        }
        tag.put("InteractionPoints", pendingPoints != null ? pendingPoints : points);
        if (!heldItem.isEmpty()) {
            tag.put("HeldItem", heldItem.save(registries));
        }
        NBTHelper.writeEnum(tag, "Phase", phase);
        tag.putInt("TargetPointIndex", chasedPointIndex);
        tag.putFloat("MovementProgress", chasedPointProgress);
    }

    @Override
    protected void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        super.read(tag, registries, clientPacket);
        pendingPoints = tag.getList("InteractionPoints", Tag.TAG_COMPOUND);
        heldItem = ItemStack.parseOptional(registries, tag.getCompound("HeldItem"));
        phase = NBTHelper.readEnum(tag, "Phase", Phase.class);
        chasedPointIndex = tag.getInt("TargetPointIndex");
        chasedPointProgress = tag.getFloat("MovementProgress");
    }

    private void restorePoints(ListTag points) {
        inputs.clear();
        outputs.clear();
        Registry<ArmInteractionPointType> types = types();
        for (Tag element : points) {
            CompoundTag pointTag = (CompoundTag) element;
            ArmInteractionPointType type = types == null ? null : types.get(ResourceLocation.tryParse(pointTag.getString("Type")));
            BlockPos pos = NbtUtils.readBlockPos(pointTag, "Pos").map(worldPosition::offset).orElse(null);
            if (type == null || pos == null) {
                continue;
            }
            ArmInteractionPoint point = type.createPoint(level, pos, level.getBlockState(pos));
            if (point != null) {
                (pointTag.getBoolean("Output") ? outputs : inputs).add(point);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static @Nullable Registry<ArmInteractionPointType> types() {
        return (Registry<ArmInteractionPointType>) BuiltInRegistries.REGISTRY.get(CreateRegistries.ARM_INTERACTION_POINT_TYPE.location());
    }
}
