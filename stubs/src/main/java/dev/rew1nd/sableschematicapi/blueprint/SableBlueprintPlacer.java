// Stand-in for the Sable schematic API's placer: each saved sub-level becomes a new server sub-level whose
// blocks are set in the level around its plot's centre (then its mass is recounted); block entities load their
// saved data through the mappers.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintBlockPlaceContext;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticReport;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticSeverity;
import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintPlaceSession;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintBlockMapper;
import dev.rew1nd.sableschematicapi.api.blueprint.SableBlueprintMapperRegistry;
import dev.rew1nd.sableschematicapi.survival.BlueprintPlacementPlan;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class SableBlueprintPlacer {
    private SableBlueprintPlacer() {
    }

    public record Result(Map<UUID, UUID> subLevelUuidMap, BlueprintDiagnosticReport diagnostics) {
    }

    public static Result place(ServerLevel level, SableBlueprint blueprint, BlueprintPlacementPlan plan) {
        ServerSubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) {
            throw new IllegalStateException("no Sable sub-level container for " + level.dimension());
        }
        BlueprintPlaceSession session = new BlueprintPlaceSession(level);
        List<BlueprintDiagnosticReport.Diagnostic> problems = new ArrayList<>();
        List<BlockPos> origins = new ArrayList<>();
        for (SableBlueprint.SubLevelData data : blueprint.subLevels()) {
            SubLevel subLevel = container.allocateNewSubLevel(plan.poseFor(data, BlockPos.ZERO));
            BlockPos origin = subLevel.getPlot().getCenterBlock();
            subLevel.logicalPose().rotationPoint().set(plan.poseFor(data, origin).rotationPoint());
            session.addSubLevel(data.id(), data.sourceUuid(), subLevel.getUniqueId(), origin);
            origins.add(origin);
            for (SableBlueprint.BlockData block : data.blocks()) {
                BlockPos pos = origin.offset(block.localPos());
                subLevel.includeBlock(pos);
                level.setBlock(pos, block.state(), Block.UPDATE_ALL);
            }
            ((ServerSubLevel) subLevel).updateMergedMassData(1.0F);
        }
        // Block entities load only once every block is in place, so mappers can resolve refs to any of them.
        for (int i = 0; i < origins.size(); i++) {
            for (SableBlueprint.BlockData block : blueprint.subLevels().get(i).blocks()) {
                if (block.blockEntityTag() == null) continue;
                BlockPos pos = origins.get(i).offset(block.localPos());
                BlockEntity blockEntity = level.getBlockEntity(pos);
                if (blockEntity == null) {
                    problems.add(new BlueprintDiagnosticReport.Diagnostic(BlueprintDiagnosticSeverity.WARNING, "no block entity at " + pos + " for saved data"));
                    continue;
                }
                CompoundTag tag = block.blockEntityTag().copy();
                SableBlueprintBlockMapper mapper = SableBlueprintMapperRegistry.get(blockEntity.getType());
                BlueprintBlockPlaceContext context = new BlueprintBlockPlaceContext(session, pos);
                if (mapper != null) mapper.beforeLoadBlockEntity(context, tag);
                blockEntity.loadWithComponents(tag, level.registryAccess());
                if (mapper != null) mapper.afterLoadBlockEntity(context, blockEntity, tag);
            }
        }
        return new Result(session.subLevelUuidMap(), new BlueprintDiagnosticReport(List.copyOf(problems)));
    }
}
