// Stand-in for the Sable schematic API's SableBlueprint: saved sub-levels (pose relative to the first one,
// blocks at positions relative to each one's storage minimum, block entity data), extra data and a preview.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticReport;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticSeverity;
import dev.rew1nd.sableschematicapi.blueprint.preview.SableBlueprintPreview;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import org.jetbrains.annotations.Nullable;
import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * NBT: {sub_levels:[{id, source_uuid, position:{x,y,z}, orientation:{x,y,z,w}, pivot:{x,y,z},
 * blocks:[{pos:int[3], state:{Name,Properties}, nbt?:{..}}]}], global_extra_data:{<event id>:{..}},
 * preview?:{..}}.
 */
public final class SableBlueprint {
    private final List<SubLevelData> subLevels;
    private final CompoundTag globalExtraData;
    private final @Nullable SableBlueprintPreview preview;

    public SableBlueprint(List<SubLevelData> subLevels, CompoundTag globalExtraData, @Nullable SableBlueprintPreview preview) {
        this.subLevels = List.copyOf(subLevels);
        this.globalExtraData = globalExtraData;
        this.preview = preview;
    }

    public List<SubLevelData> subLevels() { return subLevels; }
    public CompoundTag globalExtraData() { return globalExtraData; }
    public @Nullable SableBlueprintPreview preview() { return preview; }

    /** One block; blockEntityTag is what the block entity (and its mapper) saved. */
    public record BlockData(BlockPos localPos, BlockState state, @Nullable CompoundTag blockEntityTag) {
    }

    /** position/orientation relative to the first sub-level; pivot is the rotation point in local coordinates. */
    public record SubLevelData(int id, UUID sourceUuid, Vector3d position, Quaterniond orientation, Vector3d pivot,
                               List<BlockData> blocks) {
    }

    public static SableBlueprint load(CompoundTag tag) {
        return loadWithDiagnostics(tag).blueprint();
    }

    public static SableBlueprintDecodeResult loadWithDiagnostics(CompoundTag tag) {
        List<BlueprintDiagnosticReport.Diagnostic> problems = new ArrayList<>();
        List<SubLevelData> subLevels = new ArrayList<>();
        for (Tag element : tag.getList("sub_levels", Tag.TAG_COMPOUND)) {
            CompoundTag s = (CompoundTag) element;
            List<BlockData> blocks = new ArrayList<>();
            for (Tag b : s.getList("blocks", Tag.TAG_COMPOUND)) {
                CompoundTag block = (CompoundTag) b;
                int[] pos = block.getIntArray("pos");
                BlockState state = BlockState.CODEC.parse(NbtOps.INSTANCE, (Tag) block.getCompound("state")).result().orElse(null);
                if (state == null || pos.length != 3) {
                    problems.add(new BlueprintDiagnosticReport.Diagnostic(BlueprintDiagnosticSeverity.WARNING,
                            "skipped unreadable block " + block.getCompound("state") + " in sub-level " + s.getInt("id")));
                    continue;
                }
                blocks.add(new BlockData(new BlockPos(pos[0], pos[1], pos[2]), state,
                        block.contains("nbt", Tag.TAG_COMPOUND) ? block.getCompound("nbt") : null));
            }
            CompoundTag p = s.getCompound("position"), o = s.getCompound("orientation"), v = s.getCompound("pivot");
            subLevels.add(new SubLevelData(s.getInt("id"), s.hasUUID("source_uuid") ? s.getUUID("source_uuid") : UUID.randomUUID(),
                    new Vector3d(p.getDouble("x"), p.getDouble("y"), p.getDouble("z")),
                    o.contains("w") ? new Quaterniond(o.getDouble("x"), o.getDouble("y"), o.getDouble("z"), o.getDouble("w")) : new Quaterniond(),
                    new Vector3d(v.getDouble("x"), v.getDouble("y"), v.getDouble("z")), List.copyOf(blocks)));
        }
        if (subLevels.isEmpty()) {
            problems.add(new BlueprintDiagnosticReport.Diagnostic(BlueprintDiagnosticSeverity.ERROR, "blueprint has no sub-levels"));
        }
        SableBlueprintPreview preview = tag.contains("preview", Tag.TAG_COMPOUND) ? SableBlueprintPreview.read(tag.getCompound("preview")) : null;
        return new SableBlueprintDecodeResult(new SableBlueprint(subLevels, tag.getCompound("global_extra_data"), preview),
                new BlueprintDiagnosticReport(List.copyOf(problems)));
    }

    public CompoundTag toTag() {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        for (SubLevelData s : subLevels) {
            CompoundTag t = new CompoundTag();
            t.putInt("id", s.id());
            t.putUUID("source_uuid", s.sourceUuid());
            t.put("position", xyz(s.position()));
            CompoundTag o = xyz(new Vector3d(s.orientation().x, s.orientation().y, s.orientation().z));
            o.putDouble("w", s.orientation().w);
            t.put("orientation", o);
            t.put("pivot", xyz(s.pivot()));
            ListTag blocks = new ListTag();
            for (BlockData b : s.blocks()) {
                CompoundTag block = new CompoundTag();
                block.putIntArray("pos", new int[]{b.localPos().getX(), b.localPos().getY(), b.localPos().getZ()});
                block.put("state", BlockState.CODEC.encodeStart(NbtOps.INSTANCE, b.state()).getOrThrow());
                if (b.blockEntityTag() != null) block.put("nbt", b.blockEntityTag());
                blocks.add(block);
            }
            t.put("blocks", blocks);
            list.add(t);
        }
        root.put("sub_levels", list);
        root.put("global_extra_data", globalExtraData);
        if (preview != null) root.put("preview", preview.write());
        return root;
    }

    private static CompoundTag xyz(Vector3d v) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", v.x);
        tag.putDouble("y", v.y);
        tag.putDouble("z", v.z);
        return tag;
    }
}
