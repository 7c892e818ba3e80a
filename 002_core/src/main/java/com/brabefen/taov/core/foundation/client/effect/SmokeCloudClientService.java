/*
 * Keeps a client-side table of smoke and negative-smoke clouds sent by the server and draws them
 * each frame in one of two ways. Add and remove payloads update the shared static maps. clientTick
 * and the render callbacks prune expired clouds, then turn the post-processing pipeline on or off
 * depending on whether any cloud remains. The volumetric pass culls, scores and picks a stable,
 * capped set of clouds per kind and writes them as camera-space uniforms. The voxel pass builds
 * block meshes split into 16-cell sections, carves out negative clouds, caches sections by a
 * signature of the carving clouds, and draws them as opaque quads. registerEvents must run before
 * anything is drawn.
 */
package com.brabefen.taov.core.foundation.client.effect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.core.foundation.network.ClientboundSmokeCloudAddPayload;
import com.brabefen.taov.core.foundation.network.ClientboundSmokeCloudRemovePayload;
import com.brabefen.taov.core.foundation.runtime.effect.SmokeCloudKind;

import foundry.veil.api.client.render.MatrixStack;
import foundry.veil.api.client.render.VeilRenderSystem;
import foundry.veil.api.client.render.post.PostPipeline;
import foundry.veil.api.event.VeilRenderLevelStageEvent;
import foundry.veil.platform.VeilEventPlatform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class SmokeCloudClientService {
    /**
     * Id of the post pipeline that is added, removed and fed uniforms; the same id is used for
     * lookup in prepareSmokePass and for add/remove in syncPipelineState.
     */
    private static final ResourceLocation SMOKE_PIPELINE = TaovCore.id("smoke_cloud");
    /**
     * Stage at which prepareSmokePass writes uniforms; both callbacks receive every stage and
     * return early on any other.
     */
    private static final VeilRenderLevelStageEvent.Stage RENDER_STAGE = VeilRenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS;
    /**
     * Stage at which renderVoxelPass draws geometry, so voxel quads go in after the whole level
     * has been rendered.
     */
    private static final VeilRenderLevelStageEvent.Stage VOXEL_RENDER_STAGE = VeilRenderLevelStageEvent.Stage.AFTER_LEVEL;
    /**
     * Priority handed to the post-processing manager when the pipeline is added.
     */
    private static final int POST_PRIORITY_AFTER_BODY_OUTLINE = 700;
    /**
     * Cap on smoke clouds kept by selectStableClouds and on smoke uniforms written per frame.
     */
    private static final int MAX_RENDERED_SMOKES = 24;
    /**
     * Cap on negative clouds, applied the same way as the smoke cap.
     */
    private static final int MAX_RENDERED_NEGATIVE_SMOKES = 8;
    /**
     * Upper bound on how many selected smoke clouds setSmokeUniforms walks while filling its view
     * list.
     */
    private static final int MAX_SMOKE_UNIFORMS = 32;
    /**
     * Fade and radius ramps are in ticks: alpha rises over 3 ticks of age and falls over the last
     * 40 ticks before expiry, and the radius does the same.
     */
    private static final int FADE_IN_TICKS = 3;
    private static final int FADE_OUT_TICKS = 40;
    private static final int RADIUS_EXPAND_TICKS = 3;
    private static final int RADIUS_SHRINK_TICKS = 40;
    /**
     * Scales a smoke radius for culling and for the overlap test with negatives, so the drawn
     * wobble outside the nominal sphere is not clipped early.
     */
    private static final double WOBBLE_MARGIN = 1.25;
    /**
     * Extra scale on the cull box of the volumetric pass, so a cloud near the screen edge is kept
     * slightly longer.
     */
    private static final double FRUSTUM_GUARD_SCALE = 1.15;
    /**
     * Clouds whose angular radius on screen is below this are dropped as too small to matter.
     */
    private static final double MIN_ANGULAR_RADIUS = Math.toRadians(0.35);
    /**
     * Slack subtracted from an occluder's angular radius, so a candidate counts as hidden only
     * when it sits clearly inside the occluder's disc.
     */
    private static final double COVERAGE_MARGIN = Math.toRadians(0.25);
    /**
     * Only clouds whose opacity times fade reaches this may hide other clouds.
     */
    private static final float MIN_OCCLUDER_ALPHA = 0.75F;
    /**
     * A selected cloud must have been held this many ticks before a stronger newcomer can displace
     * it.
     */
    private static final int MIN_SELECTION_RESIDENCY_TICKS = 12;
    /**
     * A newcomer must score at least 1.2 times the weakest replaceable incumbent to take its slot.
     */
    private static final double REPLACEMENT_SCORE_RATIO = 1.20;
    /**
     * Edge length of a voxel in blocks; cell indices are world coordinates divided by this.
     */
    private static final double VOXEL_CELL_SIZE = 1.0;
    /**
     * Noise lattice spacing in world units, so the shape changes over a few blocks rather than per
     * cell.
     */
    private static final double VOXEL_SHAPE_NOISE_SCALE = 4.0;
    /**
     * Noise in [-1, 1) times this is added to the radius, so a voxel surface can reach 0.8 beyond
     * or inside the floored radius.
     */
    private static final double VOXEL_SHAPE_NOISE_AMPLITUDE = 0.80;
    /**
     * Scale and hold ticks for whole-cloud culling on the voxel path; a cloud keeps being drawn
     * for 20 ticks after it leaves the guarded frustum.
     */
    private static final double VOXEL_FRUSTUM_GUARD_SCALE = 1.50;
    private static final long VOXEL_VISIBILITY_HOLD_TICKS = 20;
    /**
     * Sections are 16 cells per side; section culling adds a 2-block guard and holds a section for
     * 12 ticks after it leaves the view.
     */
    private static final int VOXEL_SECTION_SIZE = 16;
    private static final double VOXEL_SECTION_FRUSTUM_GUARD_BLOCKS = 2.0;
    private static final long VOXEL_SECTION_VISIBILITY_HOLD_TICKS = 12;

    /**
     * All known clouds by id, in insertion order; a repeated id replaces the value but keeps its
     * place in iteration order.
     */
    private static final LinkedHashMap<UUID, SmokeCloud> CLOUDS = new LinkedHashMap<>();
    /**
     * One RenderSelection per kind; the map itself is immutable, and only the selections inside it
     * change.
     */
    private static final Map<SmokeCloudKind, RenderSelection> SELECTIONS = Map.of(
            SmokeCloudKind.SMOKE, new RenderSelection(),
            SmokeCloudKind.NEGATIVE_SMOKE, new RenderSelection()
    );
    /**
     * Per-cloud game tick until which a voxel cloud is still drawn after leaving the guarded
     * frustum.
     */
    private static final Map<UUID, Long> VOXEL_VISIBLE_UNTIL_TICKS = new LinkedHashMap<>();
    /**
     * The same hold, kept per section of each cloud's mesh.
     */
    private static final Map<VoxelSectionIdentity, Long> VOXEL_SECTION_VISIBLE_UNTIL_TICKS = new LinkedHashMap<>();
    /**
     * Cached voxel meshes by cloud id, dropped when a cloud is re-added or removed.
     */
    private static final Map<UUID, VoxelCloudMesh> VOXEL_MESHES = new LinkedHashMap<>();
    /**
     * Set once so the two stage listeners are registered a single time.
     */
    private static boolean eventsRegistered;
    /**
     * Last requested pipeline state, kept so it can be re-applied once the renderer exists.
     */
    private static boolean pipelineWanted;
    /**
     * Long.MIN_VALUE marks that no animation epoch has been taken yet.
     */
    private static long animationEpochTick = Long.MIN_VALUE;
    private static SmokeCloudRenderPath renderPath = SmokeCloudRenderPath.VOLUMETRIC;

    private SmokeCloudClientService() {
    }

    /**
     * Both listeners are registered on the same event and each filters for its own stage.
     */
    public static void registerEvents() {
        if (eventsRegistered) {
            return;
        }
        eventsRegistered = true;
        VeilEventPlatform.INSTANCE.onVeilRenderLevelStage(SmokeCloudClientService::prepareSmokePass);
        VeilEventPlatform.INSTANCE.onVeilRenderLevelStage(SmokeCloudClientService::renderVoxelPass);
    }

    public static SmokeCloudRenderPath renderPath() {
        return renderPath;
    }

    /**
     * Rejects null, so renderPath is never null when compared in the render callbacks.
     */
    public static void setRenderPath(SmokeCloudRenderPath path) {
        renderPath = Objects.requireNonNull(path, "path");
    }

    /**
     * Each entry is stamped with the current tick; an id that already exists has its cloud
     * replaced and its cached mesh discarded, because the centre or radius may differ. Its
     * selection and visibility holds are kept.
     */
    public static void acceptAdd(ClientboundSmokeCloudAddPayload payload) {
        long now = currentTick();
        for (ClientboundSmokeCloudAddPayload.Entry entry : payload.clouds()) {
            CLOUDS.put(entry.id(), SmokeCloud.from(entry, now));
            // Dropping the mesh forces buildVoxelCloudMesh on the next voxel frame for this id.
            VOXEL_MESHES.remove(entry.id());
        }
        setPipelineWanted(!CLOUDS.isEmpty());
    }

    /**
     * A clearAll payload empties everything through clear(); otherwise each listed id is removed
     * from every table, and ids not present are simply ignored.
     */
    public static void acceptRemove(ClientboundSmokeCloudRemovePayload payload) {
        if (payload.clearAll()) {
            clear();
            return;
        }
        payload.cloudIds().forEach(CLOUDS::remove);
        payload.cloudIds().forEach(SmokeCloudClientService::removeFromSelections);
        payload.cloudIds().forEach(VOXEL_VISIBLE_UNTIL_TICKS::remove);
        payload.cloudIds().forEach(VOXEL_MESHES::remove);
        payload.cloudIds().forEach(SmokeCloudClientService::removeVoxelSectionVisibility);
        setPipelineWanted(!CLOUDS.isEmpty());
    }

    /**
     * With no level loaded all state is cleared; otherwise expired clouds are pruned every client
     * tick, even when nothing renders.
     */
    public static void clientTick() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            clear();
            return;
        }
        prune(currentTick());
    }

    /**
     * Also resets the animation epoch, so animationTime restarts from zero for the next set of
     * clouds.
     */
    public static void clear() {
        CLOUDS.clear();
        SELECTIONS.values().forEach(RenderSelection::clear);
        VOXEL_VISIBLE_UNTIL_TICKS.clear();
        VOXEL_SECTION_VISIBLE_UNTIL_TICKS.clear();
        VOXEL_MESHES.clear();
        animationEpochTick = Long.MIN_VALUE;
        setPipelineWanted(false);
    }

    /**
     * Runs at every render stage; it computes the selected clouds and the voxel interior state and
     * writes them as uniforms on the smoke post pipeline.
     */
    private static void prepareSmokePass(
            VeilRenderLevelStageEvent.Stage stage,
            LevelRenderer levelRenderer,
            MultiBufferSource.BufferSource bufferSource,
            MatrixStack matrixStack,
            Matrix4fc frustumMatrix,
            Matrix4fc projectionMatrix,
            int renderTick,
            DeltaTracker deltaTracker,
            Camera camera,
            Frustum frustum
    ) {
        // Any other stage, or a missing camera or projection, leaves the uniforms from the
        // previous frame untouched.
        if (stage != RENDER_STAGE || camera == null || projectionMatrix == null) {
            return;
        }
        var minecraft = Minecraft.getInstance();
        var level = minecraft.level;
        if (level == null) {
            clear();
            return;
        }
        long now = currentTick();
        // A missing delta tracker is treated as partial tick 0, so sampling falls on whole ticks.
        float partialTick = deltaTracker == null ? 0.0F : deltaTracker.getGameTimeDeltaPartialTick(false);
        double sampleTick = now + partialTick;
        // Pruning first means the empty check below sees only clouds still alive at this tick.
        prune(now);
        if (CLOUDS.isEmpty()) {
            return;
        }
        // Re-applies the wanted state each frame, so a pipeline requested before the renderer
        // existed is added now.
        syncPipelineState();
        var pipeline = VeilRenderSystem.renderer() == null
                ? null
                : VeilRenderSystem.renderer().getPostProcessingManager().getPipeline(SMOKE_PIPELINE);
        // Without the pipeline there is nothing to write uniforms to, so the selection step is
        // skipped too.
        if (pipeline == null) {
            return;
        }

        // Smokes are chosen first because a negative cloud is kept only when it overlaps one of
        // the selected smokes passed in on the next line.
        List<SmokeCloud> activeSmokes = activeClouds(level, camera, frustum, sampleTick, SmokeCloudKind.SMOKE, MAX_RENDERED_SMOKES, List.of());
        List<SmokeCloud> activeNegativeSmokes = activeClouds(level, camera, frustum, sampleTick, SmokeCloudKind.NEGATIVE_SMOKE, MAX_RENDERED_NEGATIVE_SMOKES, activeSmokes);
        // The interior test runs only on the voxel path; on the volumetric path the interior
        // uniforms are written as zeros.
        VoxelInterior voxelInterior = renderPath == SmokeCloudRenderPath.VOXEL
                ? findVoxelInterior(level, camera.getPosition(), sampleTick)
                : null;
        setCameraUniforms(pipeline, projectionMatrix, camera, animationTime(now, partialTick));
        // Tells the post pipeline whether the voxel path is active, as 1 or 0.
        pipeline.getUniformSafe("VoxelMaskOnly").setInt(renderPath == SmokeCloudRenderPath.VOXEL ? 1 : 0);
        pipeline.getUniformSafe("VoxelInteriorActive").setInt(voxelInterior == null ? 0 : 1);
        pipeline.getUniformSafe("VoxelInteriorColor").setVector(
                voxelInterior == null ? 0.0F : voxelInterior.color().red(),
                voxelInterior == null ? 0.0F : voxelInterior.color().green(),
                voxelInterior == null ? 0.0F : voxelInterior.color().blue(),
                voxelInterior == null ? 0.0F : voxelInterior.color().alpha()
        );
        setSmokeUniforms(pipeline, camera, activeSmokes, activeNegativeSmokes, sampleTick);
    }

    /**
     * Collects unexpired negative clouds of this level, then tests the camera's own cell against
     * each unexpired smoke in CLOUDS order. The colour of the first smoke whose voxel there is
     * filled is returned. Example: camera x = -0.3 gives gridX = floor(-0.3) = -1.
     */
    private static VoxelInterior findVoxelInterior(ClientLevel level, Vec3 cameraPosition, double tick) {
        String levelId = level.dimension().location().toString();
        // Every negative cloud of the level counts here, with no frustum or selection filter, so
        // carving near the camera matches any cloud.
        ArrayList<SmokeCloud> negativeClouds = new ArrayList<>();
        for (SmokeCloud cloud : CLOUDS.values()) {
            if (cloud.kind() != SmokeCloudKind.NEGATIVE_SMOKE
                    || !cloud.levelId().equals(levelId)
                    || cloud.expiresAtTick() <= tick) {
                continue;
            }
            negativeClouds.add(cloud);
        }
        int gridX = (int) Math.floor(cameraPosition.x / VOXEL_CELL_SIZE);
        int gridY = (int) Math.floor(cameraPosition.y / VOXEL_CELL_SIZE);
        int gridZ = (int) Math.floor(cameraPosition.z / VOXEL_CELL_SIZE);
        for (SmokeCloud cloud : CLOUDS.values()) {
            if (cloud.kind() != SmokeCloudKind.SMOKE
                    || !cloud.levelId().equals(levelId)
                    || cloud.expiresAtTick() <= tick) {
                continue;
            }
            double radius = voxelRadius(cloud, tick);
            if (radius > 0.001 && isVoxelFilled(cloud, radius, gridX, gridY, gridZ, negativeClouds, tick)) {
                return new VoxelInterior(color(cloud.color()));
            }
        }
        return null;
    }

    /**
     * Draws voxel meshes only on the voxel path. When the camera is inside a filled voxel it draws
     * nothing, and the interior is passed to the post pipeline only through the VoxelInterior
     * uniforms.
     */
    private static void renderVoxelPass(
            VeilRenderLevelStageEvent.Stage stage,
            LevelRenderer levelRenderer,
            MultiBufferSource.BufferSource bufferSource,
            MatrixStack matrixStack,
            Matrix4fc frustumMatrix,
            Matrix4fc projectionMatrix,
            int renderTick,
            DeltaTracker deltaTracker,
            Camera camera,
            Frustum frustum
    ) {
        if (stage != VOXEL_RENDER_STAGE || renderPath != SmokeCloudRenderPath.VOXEL || camera == null) {
            return;
        }
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        long now = currentTick();
        float partialTick = deltaTracker == null ? 0.0F : deltaTracker.getGameTimeDeltaPartialTick(false);
        double sampleTick = now + partialTick;
        if (findVoxelInterior(level, camera.getPosition(), sampleTick) != null) {
            return;
        }
        // Smokes are culled first; negatives are then chosen by overlap with those smokes, with no
        // frustum test, so off-screen negatives still carve visible smoke.
        List<SmokeCloud> activeSmokes = activeVoxelClouds(level, camera, frustum, sampleTick, SmokeCloudKind.SMOKE, List.of());
        List<SmokeCloud> activeNegativeSmokes = activeVoxelNegativeClouds(level, activeSmokes, sampleTick);
        renderVoxelClouds(bufferSource, frustumMatrix, projectionMatrix, camera, frustum, activeSmokes, activeNegativeSmokes, sampleTick);
    }

    /**
     * Saves the GL state and projection, and puts the view matrix on the model-view stack with
     * identity model transforms. Vertices are given relative to the camera. It draws every cloud
     * into one opaque buffer, flushes it, and restores everything in finally even if drawing
     * throws.
     */
    private static void renderVoxelClouds(
            MultiBufferSource.BufferSource bufferSource,
            Matrix4fc frustumMatrix,
            Matrix4fc projectionMatrix,
            Camera camera,
            Frustum frustum,
            List<SmokeCloud> clouds,
            List<SmokeCloud> negativeClouds,
            double tick
    ) {
        if (clouds.isEmpty()) {
            return;
        }
        Matrix4f modelView = new Matrix4f(frustumMatrix);
        Matrix4f projection = new Matrix4f(projectionMatrix);
        Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
        GlStateBackup glState = new GlStateBackup();
        RenderSystem.backupGlState(glState);
        RenderSystem.backupProjectionMatrix();
        modelViewStack.pushMatrix();
        // The stack is reset to identity before multiplying, so whatever it held before has no
        // effect on these quads.
        modelViewStack.identity();
        modelViewStack.mul(modelView);
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        try {
            VertexConsumer consumer = bufferSource.getBuffer(VoxelRenderTypes.OPAQUE_VOXEL_CLOUD);
            Matrix4f pose = new Matrix4f();
            Vec3 cameraPosition = camera.getPosition();
            for (SmokeCloud cloud : clouds) {
                // Visibility holds are measured in whole game ticks from currentTick(), while
                // shape and radius use the partial-tick sample.
                renderVoxelCloud(consumer, pose, cameraPosition, frustum, cloud, negativeClouds, tick, currentTick());
            }
            // Flushed here, inside the try, so the draw happens while this pass's matrices and
            // depth state are still set.
            bufferSource.endBatch(VoxelRenderTypes.OPAQUE_VOXEL_CLOUD);
        } finally {
            modelViewStack.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            RenderSystem.restoreGlState(glState);
        }
    }

    /**
     * Draws one cloud from its cached mesh, rebuilding the mesh when the floored radius changes
     * and rebuilding a section when the negatives that touch it change. Sections outside the
     * guarded frustum whose hold has expired are skipped.
     */
    private static void renderVoxelCloud(
            VertexConsumer consumer,
            Matrix4f pose,
            Vec3 cameraPosition,
            Frustum frustum,
            SmokeCloud cloud,
            List<SmokeCloud> negativeClouds,
            double tick,
            long visibilityTick
    ) {
        double radius = voxelRadius(cloud, tick);
        if (radius <= 0.001) {
            return;
        }
        VoxelCloudMesh mesh = VOXEL_MESHES.get(cloud.id());
        // voxelRadius floors to whole cells, so a cloud whose visual radius grows from 3.2 to 3.9
        // keeps its 3.0 mesh and is rebuilt only when it reaches 4.0.
        if (mesh == null || mesh.radius() != radius) {
            mesh = buildVoxelCloudMesh(cloud, radius);
            VOXEL_MESHES.put(cloud.id(), mesh);
        }
        Color baseColor = color(cloud.color());
        // Narrows negatives once per cloud with a coarse sphere test; each section then narrows
        // this shorter list again by its own bounds.
        List<SmokeCloud> cloudNegatives = voxelNegativesAffectingCloud(cloud, radius, negativeClouds, tick);
        for (Map.Entry<VoxelSectionKey, VoxelSectionMesh> entry : mesh.sections().entrySet()) {
            VoxelSectionKey sectionKey = entry.getKey();
            VoxelSectionIdentity sectionIdentity = new VoxelSectionIdentity(cloud.id(), sectionKey);
            VoxelSectionMesh section = entry.getValue();
            boolean inGuardedFrustum = frustum == null
                    || frustum.isVisible(section.bounds().inflate(VOXEL_SECTION_FRUSTUM_GUARD_BLOCKS));
            // Each visible frame pushes the hold 12 ticks ahead, so a section that just left the
            // view stays drawn briefly.
            if (inGuardedFrustum) {
                VOXEL_SECTION_VISIBLE_UNTIL_TICKS.put(sectionIdentity, visibilityTick + VOXEL_SECTION_VISIBILITY_HOLD_TICKS);
            }
            // A section is skipped only when it is outside the guarded frustum and its hold has
            // run out.
            if (!inGuardedFrustum
                    && VOXEL_SECTION_VISIBLE_UNTIL_TICKS.getOrDefault(sectionIdentity, Long.MIN_VALUE) < visibilityTick) {
                continue;
            }
            List<SmokeCloud> sectionNegatives = voxelNegativesAffectingBounds(section.bounds(), cloudNegatives, tick);
            // Empty sections start with signature Long.MIN_VALUE, so the first visit always builds
            // faces; after that, faces are rebuilt only when the set or radii of touching
            // negatives change.
            long negativeSignature = voxelNegativeSignature(sectionNegatives, tick);
            if (section.negativeSignature() != negativeSignature) {
                section = buildVoxelSectionMesh(cloud, mesh, sectionKey, sectionNegatives, negativeSignature, tick);
                // Replacing the value of an existing key is not a structural change to the
                // LinkedHashMap, so this put does not disturb the entrySet iteration above.
                mesh.sections().put(sectionKey, section);
            }
            for (VoxelFace face : section.faces()) {
                addFace(
                        consumer,
                        pose,
                        face.minX() - cameraPosition.x,
                        face.minY() - cameraPosition.y,
                        face.minZ() - cameraPosition.z,
                        face.maxX() - cameraPosition.x,
                        face.maxY() - cameraPosition.y,
                        face.maxZ() - cameraPosition.z,
                        baseColor,
                        face.shade()
                );
            }
        }
    }

    /**
     * Computes the cell range the noisy shape can reach and creates an empty section for each
     * 16-cell block that overlaps it; faces are filled in lazily by renderVoxelCloud. Example:
     * centre x 10.5, radius 3 gives cells 6 (floor of 6.7) to 15 (ceil of 14.3), all in section 0.
     */
    private static VoxelCloudMesh buildVoxelCloudMesh(SmokeCloud cloud, double radius) {
        Vec3 center = cloud.center();
        // Padding by the noise amplitude covers voxels whose noisy boundary lies up to 0.8 beyond
        // the radius; the max values act as exclusive bounds.
        VoxelGridBounds gridBounds = new VoxelGridBounds(
                (int) Math.floor((center.x - radius - VOXEL_SHAPE_NOISE_AMPLITUDE) / VOXEL_CELL_SIZE),
                (int) Math.floor((center.y - radius - VOXEL_SHAPE_NOISE_AMPLITUDE) / VOXEL_CELL_SIZE),
                (int) Math.floor((center.z - radius - VOXEL_SHAPE_NOISE_AMPLITUDE) / VOXEL_CELL_SIZE),
                (int) Math.ceil((center.x + radius + VOXEL_SHAPE_NOISE_AMPLITUDE) / VOXEL_CELL_SIZE),
                (int) Math.ceil((center.y + radius + VOXEL_SHAPE_NOISE_AMPLITUDE) / VOXEL_CELL_SIZE),
                (int) Math.ceil((center.z + radius + VOXEL_SHAPE_NOISE_AMPLITUDE) / VOXEL_CELL_SIZE)
        );
        Map<VoxelSectionKey, VoxelSectionMesh> sections = new LinkedHashMap<>();
        int minSectionX = Math.floorDiv(gridBounds.minX(), VOXEL_SECTION_SIZE);
        int minSectionY = Math.floorDiv(gridBounds.minY(), VOXEL_SECTION_SIZE);
        int minSectionZ = Math.floorDiv(gridBounds.minZ(), VOXEL_SECTION_SIZE);
        // One is subtracted because the max cell index is exclusive; for max 16 the last cell is
        // 15, in section 0 rather than 1.
        int maxSectionX = Math.floorDiv(gridBounds.maxX() - 1, VOXEL_SECTION_SIZE);
        int maxSectionY = Math.floorDiv(gridBounds.maxY() - 1, VOXEL_SECTION_SIZE);
        int maxSectionZ = Math.floorDiv(gridBounds.maxZ() - 1, VOXEL_SECTION_SIZE);
        for (int sectionX = minSectionX; sectionX <= maxSectionX; sectionX++) {
            for (int sectionY = minSectionY; sectionY <= maxSectionY; sectionY++) {
                for (int sectionZ = minSectionZ; sectionZ <= maxSectionZ; sectionZ++) {
                    VoxelSectionKey sectionKey = new VoxelSectionKey(sectionX, sectionY, sectionZ);
                    sections.put(sectionKey, VoxelSectionMesh.empty(sectionBounds(sectionKey)));
                }
            }
        }
        return new VoxelCloudMesh(radius, gridBounds, sections);
    }

    /**
     * Fills one section with the exposed faces of its filled cells, limited to the overlap of the
     * cloud's grid bounds and the section. Each filled cell adds a face on every side whose
     * neighbour is empty, and the neighbour is tested directly even across section edges, so no
     * faces appear at seams.
     */
    private static VoxelSectionMesh buildVoxelSectionMesh(
            SmokeCloud cloud,
            VoxelCloudMesh cloudMesh,
            VoxelSectionKey sectionKey,
            List<SmokeCloud> negativeClouds,
            long negativeSignature,
            double tick
    ) {
        VoxelGridBounds bounds = cloudMesh.gridBounds();
        // Lower bounds are inclusive and upper bounds exclusive, matching the loop conditions
        // below.
        int minGridX = Math.max(bounds.minX(), sectionKey.x() * VOXEL_SECTION_SIZE);
        int minGridY = Math.max(bounds.minY(), sectionKey.y() * VOXEL_SECTION_SIZE);
        int minGridZ = Math.max(bounds.minZ(), sectionKey.z() * VOXEL_SECTION_SIZE);
        int maxGridX = Math.min(bounds.maxX(), (sectionKey.x() + 1) * VOXEL_SECTION_SIZE);
        int maxGridY = Math.min(bounds.maxY(), (sectionKey.y() + 1) * VOXEL_SECTION_SIZE);
        int maxGridZ = Math.min(bounds.maxZ(), (sectionKey.z() + 1) * VOXEL_SECTION_SIZE);
        ArrayList<VoxelFace> faces = new ArrayList<>();
        for (int x = minGridX; x < maxGridX; x++) {
            for (int y = minGridY; y < maxGridY; y++) {
                for (int z = minGridZ; z < maxGridZ; z++) {
                    if (!isVoxelFilled(cloud, cloudMesh.radius(), x, y, z, negativeClouds, tick)) {
                        continue;
                    }
                    double minX = x * VOXEL_CELL_SIZE;
                    double minY = y * VOXEL_CELL_SIZE;
                    double minZ = z * VOXEL_CELL_SIZE;
                    double maxX = minX + VOXEL_CELL_SIZE;
                    double maxY = minY + VOXEL_CELL_SIZE;
                    double maxZ = minZ + VOXEL_CELL_SIZE;
                    // Shades differ per side for simple directional lighting: bottom is darkest at
                    // 0.72, top is brightest at 1.08, and the four sides lie in between.
                    if (!isVoxelFilled(cloud, cloudMesh.radius(), x, y - 1, z, negativeClouds, tick)) {
                        faces.add(new VoxelFace(minX, minY, minZ, maxX, minY, maxZ, 0.72F));
                    }
                    if (!isVoxelFilled(cloud, cloudMesh.radius(), x, y + 1, z, negativeClouds, tick)) {
                        faces.add(new VoxelFace(minX, maxY, minZ, maxX, maxY, maxZ, 1.08F));
                    }
                    if (!isVoxelFilled(cloud, cloudMesh.radius(), x, y, z - 1, negativeClouds, tick)) {
                        faces.add(new VoxelFace(minX, minY, minZ, maxX, maxY, minZ, 0.87F));
                    }
                    if (!isVoxelFilled(cloud, cloudMesh.radius(), x, y, z + 1, negativeClouds, tick)) {
                        faces.add(new VoxelFace(maxX, minY, maxZ, minX, maxY, maxZ, 0.93F));
                    }
                    if (!isVoxelFilled(cloud, cloudMesh.radius(), x - 1, y, z, negativeClouds, tick)) {
                        faces.add(new VoxelFace(minX, minY, maxZ, minX, maxY, minZ, 0.82F));
                    }
                    if (!isVoxelFilled(cloud, cloudMesh.radius(), x + 1, y, z, negativeClouds, tick)) {
                        faces.add(new VoxelFace(maxX, minY, minZ, maxX, maxY, maxZ, 0.98F));
                    }
                }
            }
        }
        // The stored signature is the one computed for these negatives, so the section is not
        // rebuilt until they change.
        return new VoxelSectionMesh(sectionBounds(sectionKey), negativeSignature, List.copyOf(faces));
    }

    /**
     * Folds each negative's id hash and voxel radius into a 31-multiplier hash in list order. An
     * empty list gives 1, which differs from the Long.MIN_VALUE of an unbuilt section, so a
     * section with no carving is still built once.
     */
    private static long voxelNegativeSignature(List<SmokeCloud> negativeClouds, double tick) {
        long signature = 1L;
        for (SmokeCloud cloud : negativeClouds) {
            signature = 31L * signature + cloud.id().hashCode();
            signature = 31L * signature + Double.hashCode(voxelRadius(cloud, tick));
        }
        return signature;
    }

    /**
     * Keeps negatives with a voxel radius above zero whose sphere can reach this cloud's
     * noise-padded sphere, as a first filter before the per-section test.
     */
    private static List<SmokeCloud> voxelNegativesAffectingCloud(
            SmokeCloud cloud,
            double radius,
            List<SmokeCloud> negativeClouds,
            double tick
    ) {
        ArrayList<SmokeCloud> affecting = new ArrayList<>();
        for (SmokeCloud negativeCloud : negativeClouds) {
            double negativeRadius = voxelRadius(negativeCloud, tick);
            if (negativeRadius <= 0.001 || !voxelCloudsIntersect(cloud, radius, negativeCloud, negativeRadius)) {
                continue;
            }
            affecting.add(negativeCloud);
        }
        return List.copyOf(affecting);
    }

    /**
     * Inflates the section by 1.25 times the noise amplitude (1.0 block) before the sphere test,
     * so negatives just outside the section that affect the neighbour tests of its edge cells are
     * kept.
     */
    private static List<SmokeCloud> voxelNegativesAffectingBounds(AABB bounds, List<SmokeCloud> negativeClouds, double tick) {
        AABB expandedBounds = bounds.inflate(VOXEL_SHAPE_NOISE_AMPLITUDE * 1.25);
        ArrayList<SmokeCloud> affecting = new ArrayList<>();
        for (SmokeCloud negativeCloud : negativeClouds) {
            double radius = voxelRadius(negativeCloud, tick);
            if (radius <= 0.001 || !sphereIntersectsBounds(negativeCloud.center(), radius, expandedBounds)) {
                continue;
            }
            affecting.add(negativeCloud);
        }
        return List.copyOf(affecting);
    }

    /**
     * Spheres touch when the centre distance is at most the sum of radii plus the noise amplitude.
     * Example: radii 3 and 2 give 5.8, so centres 5.5 apart intersect.
     */
    private static boolean voxelCloudsIntersect(SmokeCloud cloud, double cloudRadius, SmokeCloud negativeCloud, double negativeRadius) {
        double combinedRadius = cloudRadius + VOXEL_SHAPE_NOISE_AMPLITUDE + negativeRadius;
        return cloud.center().distanceToSqr(negativeCloud.center()) <= combinedRadius * combinedRadius;
    }

    /**
     * Clamping the centre to the box gives the closest box point, and the sphere meets the box
     * when that point lies within the radius.
     */
    private static boolean sphereIntersectsBounds(Vec3 center, double radius, AABB bounds) {
        double closestX = Math.clamp(center.x, bounds.minX, bounds.maxX);
        double closestY = Math.clamp(center.y, bounds.minY, bounds.maxY);
        double closestZ = Math.clamp(center.z, bounds.minZ, bounds.maxZ);
        double deltaX = center.x - closestX;
        double deltaY = center.y - closestY;
        double deltaZ = center.z - closestZ;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= radius * radius;
    }

    /**
     * World-space box of a section, built from its index times the section size.
     */
    private static AABB sectionBounds(VoxelSectionKey sectionKey) {
        double minX = sectionKey.x() * (double) VOXEL_SECTION_SIZE * VOXEL_CELL_SIZE;
        double minY = sectionKey.y() * (double) VOXEL_SECTION_SIZE * VOXEL_CELL_SIZE;
        double minZ = sectionKey.z() * (double) VOXEL_SECTION_SIZE * VOXEL_CELL_SIZE;
        double maxX = minX + VOXEL_SECTION_SIZE;
        double maxY = minY + VOXEL_SECTION_SIZE;
        double maxZ = minZ + VOXEL_SECTION_SIZE;
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * A cell is filled when its centre lies inside the cloud's noisy boundary and outside every
     * negative sphere. Example: radius 3 and noise 0.5 give a boundary of 3 + 0.5 × 0.8 = 3.4.
     * Negatives use their plain voxel radius, and a centre exactly on it counts as carved.
     */
    private static boolean isVoxelFilled(
            SmokeCloud cloud,
            double radius,
            int x,
            int y,
            int z,
            List<SmokeCloud> negativeClouds,
            double tick
    ) {
        double worldX = (x + 0.5) * VOXEL_CELL_SIZE;
        double worldY = (y + 0.5) * VOXEL_CELL_SIZE;
        double worldZ = (z + 0.5) * VOXEL_CELL_SIZE;
        double localX = worldX - cloud.center().x;
        double localY = worldY - cloud.center().y;
        double localZ = worldZ - cloud.center().z;
        // The noise is sampled at the cell centre in world space, so neighbouring cells agree and
        // the shape is the same whenever a section is rebuilt.
        double boundary = radius + voxelShapeNoise(cloud.id(), worldX, worldY, worldZ) * VOXEL_SHAPE_NOISE_AMPLITUDE;
        if (localX * localX + localY * localY + localZ * localZ > boundary * boundary) {
            return false;
        }
        for (SmokeCloud negativeCloud : negativeClouds) {
            double negativeRadius = voxelRadius(negativeCloud, tick);
            if (negativeRadius <= 0.001) {
                continue;
            }
            double deltaX = worldX - negativeCloud.center().x;
            double deltaY = worldY - negativeCloud.center().y;
            double deltaZ = worldZ - negativeCloud.center().z;
            if (deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ <= negativeRadius * negativeRadius) {
                return false;
            }
        }
        return true;
    }

    /**
     * Floors the visual radius to a multiple of the cell size; for example 2.99 becomes 2.0, and
     * anything below 1.0 becomes 0, which the 0.001 checks treat as not drawn.
     */
    private static double voxelRadius(SmokeCloud cloud, double tick) {
        return Math.floor(cloud.visualRadius(tick) / VOXEL_CELL_SIZE) * VOXEL_CELL_SIZE;
    }

    /**
     * Value noise seeded by the cloud id: it hashes the eight lattice corners around the sample,
     * blends them with the smoothed fractions along x, then y, then z, and maps the [0, 1) result
     * to [-1, 1).
     */
    private static double voxelShapeNoise(UUID id, double x, double y, double z) {
        double sampleX = x / VOXEL_SHAPE_NOISE_SCALE;
        double sampleY = y / VOXEL_SHAPE_NOISE_SCALE;
        double sampleZ = z / VOXEL_SHAPE_NOISE_SCALE;
        int baseX = (int) Math.floor(sampleX);
        int baseY = (int) Math.floor(sampleY);
        int baseZ = (int) Math.floor(sampleZ);
        double blendX = smoothNoiseFraction(sampleX - baseX);
        double blendY = smoothNoiseFraction(sampleY - baseY);
        double blendZ = smoothNoiseFraction(sampleZ - baseZ);
        double lower = lerp(
                lerp(
                        voxelNoise(id, baseX, baseY, baseZ),
                        voxelNoise(id, baseX + 1, baseY, baseZ),
                        blendX
                ),
                lerp(
                        voxelNoise(id, baseX, baseY + 1, baseZ),
                        voxelNoise(id, baseX + 1, baseY + 1, baseZ),
                        blendX
                ),
                blendY
        );
        double upper = lerp(
                lerp(
                        voxelNoise(id, baseX, baseY, baseZ + 1),
                        voxelNoise(id, baseX + 1, baseY, baseZ + 1),
                        blendX
                ),
                lerp(
                        voxelNoise(id, baseX, baseY + 1, baseZ + 1),
                        voxelNoise(id, baseX + 1, baseY + 1, baseZ + 1),
                        blendX
                ),
                blendY
        );
        return lerp(lower, upper, blendZ) * 2.0 - 1.0;
    }

    /**
     * Smoothstep curve with zero slope at 0 and 1, so the blend has no creases at lattice lines;
     * 0.5 maps to 0.5.
     */
    private static double smoothNoiseFraction(double value) {
        return value * value * (3.0 - 2.0 * value);
    }

    private static double lerp(double from, double to, double amount) {
        return from + (to - from) * amount;
    }

    // Hashes the cloud id and lattice point into a value in [0, 1).
    private static double voxelNoise(UUID id, int x, int y, int z) {
        long value = id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 17);
        value ^= x * -7046029254386353131L;
        value ^= y * -4417276706812531889L;
        value ^= z * 1609587929392839161L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        // The top 53 bits times 2^-53 give a double that is at least 0 and below 1.
        return (value >>> 11) * 0x1.0p-53;
    }

    /**
     * Emits one quad for an axis-aligned face, scaling the base colour by the face shade. Each
     * channel is clamped, since shades above 1 can overflow; 0.9 × 1.08 × 255 rounds to 248. The
     * flat axis picks the vertex pattern, and the corner order stored in the face sets its
     * winding.
     */
    private static void addFace(
            VertexConsumer consumer,
            Matrix4f pose,
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            Color color,
            float shade
    ) {
        int red = Math.clamp(Math.round(color.red() * shade * 255.0F), 0, 255);
        int green = Math.clamp(Math.round(color.green() * shade * 255.0F), 0, 255);
        int blue = Math.clamp(Math.round(color.blue() * shade * 255.0F), 0, 255);
        // A horizontal face varies in x and z; a z-facing face varies in x and y; x-facing faces
        // fall through to the last pattern, whose swapped corners trace y and z.
        if (minY == maxY) {
            addVertex(consumer, pose, minX, minY, minZ, red, green, blue);
            addVertex(consumer, pose, minX, minY, maxZ, red, green, blue);
            addVertex(consumer, pose, maxX, maxY, maxZ, red, green, blue);
            addVertex(consumer, pose, maxX, maxY, minZ, red, green, blue);
            return;
        }
        if (minZ == maxZ) {
            addVertex(consumer, pose, minX, minY, minZ, red, green, blue);
            addVertex(consumer, pose, maxX, minY, minZ, red, green, blue);
            addVertex(consumer, pose, maxX, maxY, maxZ, red, green, blue);
            addVertex(consumer, pose, minX, maxY, maxZ, red, green, blue);
            return;
        }
        addVertex(consumer, pose, minX, minY, minZ, red, green, blue);
        addVertex(consumer, pose, minX, minY, maxZ, red, green, blue);
        addVertex(consumer, pose, maxX, maxY, maxZ, red, green, blue);
        addVertex(consumer, pose, maxX, maxY, minZ, red, green, blue);
    }

    private static void addVertex(VertexConsumer consumer, Matrix4f pose, double x, double y, double z, int red, int green, int blue) {
        // Alpha is always 255, because these quads are drawn with no transparency.
        consumer.addVertex(pose, (float) x, (float) y, (float) z).setColor(red, green, blue, 255);
    }

    /**
     * Keeps clouds of one kind that are alive in this level, non-empty, inside a guarded frustum
     * box and large enough on screen. Each is scored by its squared angular radius, a measure of
     * screen area. Clouds hidden behind larger opaque ones are removed, and the rest go through
     * the stable capped selection.
     */
    private static List<SmokeCloud> activeClouds(
            ClientLevel level,
            Camera camera,
            Frustum frustum,
            double tick,
            SmokeCloudKind kind,
            int limit,
            List<SmokeCloud> selectedSmokes
    ) {
        String levelId = level.dimension().location().toString();
        Vec3 cameraPosition = camera.getPosition();
        ArrayList<ScoredCloud> visible = new ArrayList<>();
        for (SmokeCloud cloud : CLOUDS.values()) {
            if (cloud.kind() != kind || !cloud.levelId().equals(levelId) || cloud.expiresAtTick() <= tick) {
                continue;
            }
            double radius = cloud.visualRadius(tick);
            if (radius <= 0.001) {
                continue;
            }
            // Only smoke gets the wobble margin; negative clouds use their plain visual radius.
            double cullRadius = radius * (kind == SmokeCloudKind.SMOKE ? WOBBLE_MARGIN : 1.0);
            if (kind == SmokeCloudKind.NEGATIVE_SMOKE && !intersectsSelectedSmoke(cloud, radius, selectedSmokes, tick)) {
                continue;
            }
            Vec3 center = cloud.center();
            AABB bounds = new AABB(
                    center.x - cullRadius * FRUSTUM_GUARD_SCALE,
                    center.y - cullRadius * FRUSTUM_GUARD_SCALE,
                    center.z - cullRadius * FRUSTUM_GUARD_SCALE,
                    center.x + cullRadius * FRUSTUM_GUARD_SCALE,
                    center.y + cullRadius * FRUSTUM_GUARD_SCALE,
                    center.z + cullRadius * FRUSTUM_GUARD_SCALE
            );
            if (frustum != null && !frustum.isVisible(bounds)) {
                continue;
            }
            Vec3 relative = center.subtract(cameraPosition);
            double distance = relative.length();
            // Inside the sphere the cloud spans half the view. Otherwise asin(r/d): for example r
            // 2 at d 10 gives about 0.20 rad, while r 1 at d 200 gives about 0.29 degrees and is
            // dropped.
            double angularRadius = distance <= cullRadius ? Math.PI / 2.0 : Math.asin(cullRadius / distance);
            if (angularRadius < MIN_ANGULAR_RADIUS) {
                continue;
            }
            // nearestDepth is the distance to the sphere surface, clamped to 0 when the camera is
            // inside.
            visible.add(new ScoredCloud(cloud, angularRadius * angularRadius, angularRadius, Math.max(0.0, distance - cullRadius)));
        }
        List<ScoredCloud> contributing = removeCoveredClouds(visible, cameraPosition, tick);
        return selectStableClouds(contributing, kind, limit, currentTick());
    }

    /**
     * Voxel-path filter with no scoring or cap. Clouds are padded by 1.5 times the voxel radius
     * plus the noise amplitude for the frustum test, and held for 20 ticks after leaving it.
     * Example: radius 4 gives a box half-size of 4 × 1.5 + 0.8 = 6.8.
     */
    private static List<SmokeCloud> activeVoxelClouds(
            ClientLevel level,
            Camera camera,
            Frustum frustum,
            double tick,
            SmokeCloudKind kind,
            List<SmokeCloud> selectedSmokes
    ) {
        String levelId = level.dimension().location().toString();
        long now = currentTick();
        ArrayList<SmokeCloud> visible = new ArrayList<>();
        for (SmokeCloud cloud : CLOUDS.values()) {
            if (cloud.kind() != kind || !cloud.levelId().equals(levelId) || cloud.expiresAtTick() <= tick) {
                continue;
            }
            double radius = voxelRadius(cloud, tick);
            if (radius <= 0.001) {
                continue;
            }
            if (kind == SmokeCloudKind.NEGATIVE_SMOKE) {
                if (!intersectsSelectedSmoke(cloud, radius, selectedSmokes, tick)) {
                    continue;
                }
            }
            Vec3 center = cloud.center();
            double cullRadius = radius * VOXEL_FRUSTUM_GUARD_SCALE + VOXEL_SHAPE_NOISE_AMPLITUDE;
            AABB bounds = new AABB(
                    center.x - cullRadius,
                    center.y - cullRadius,
                    center.z - cullRadius,
                    center.x + cullRadius,
                    center.y + cullRadius,
                    center.z + cullRadius
            );
            boolean inGuardedFrustum = frustum == null || frustum.isVisible(bounds);
            if (inGuardedFrustum) {
                VOXEL_VISIBLE_UNTIL_TICKS.put(cloud.id(), now + VOXEL_VISIBILITY_HOLD_TICKS);
            }
            if (!inGuardedFrustum && VOXEL_VISIBLE_UNTIL_TICKS.getOrDefault(cloud.id(), Long.MIN_VALUE) < now) {
                continue;
            }
            visible.add(cloud);
        }
        return List.copyOf(visible);
    }

    /**
     * Returns each live negative cloud of this level whose voxel sphere overlaps at least one
     * active smoke; the break adds each negative at most once.
     */
    private static List<SmokeCloud> activeVoxelNegativeClouds(ClientLevel level, List<SmokeCloud> activeSmokes, double tick) {
        if (activeSmokes.isEmpty()) {
            return List.of();
        }
        String levelId = level.dimension().location().toString();
        ArrayList<SmokeCloud> activeNegatives = new ArrayList<>();
        for (SmokeCloud negativeCloud : CLOUDS.values()) {
            if (negativeCloud.kind() != SmokeCloudKind.NEGATIVE_SMOKE
                    || !negativeCloud.levelId().equals(levelId)
                    || negativeCloud.expiresAtTick() <= tick) {
                continue;
            }
            double negativeRadius = voxelRadius(negativeCloud, tick);
            if (negativeRadius <= 0.001) {
                continue;
            }
            for (SmokeCloud smoke : activeSmokes) {
                if (voxelCloudsIntersect(smoke, voxelRadius(smoke, tick), negativeCloud, negativeRadius)) {
                    activeNegatives.add(negativeCloud);
                    break;
                }
            }
        }
        return List.copyOf(activeNegatives);
    }

    /**
     * Visits candidates from largest to smallest on screen, so possible occluders come before what
     * they may hide. A candidate is dropped when any already kept cloud fully covers it; dropped
     * clouds never act as occluders.
     */
    private static List<ScoredCloud> removeCoveredClouds(List<ScoredCloud> candidates, Vec3 cameraPosition, double tick) {
        ArrayList<ScoredCloud> sorted = new ArrayList<>(candidates);
        sorted.sort(Comparator.comparingDouble(ScoredCloud::angularRadius).reversed());
        ArrayList<ScoredCloud> retained = new ArrayList<>();
        for (ScoredCloud candidate : sorted) {
            if (retained.stream().anyMatch(occluder -> fullyCovers(occluder, candidate, cameraPosition, tick))) {
                continue;
            }
            retained.add(candidate);
        }
        return retained;
    }

    /**
     * The occluder must be no farther than 0.25 beyond the candidate's nearest depth, have opacity
     * times fade of at least 0.75, and contain the candidate's disc. Example: occluder 0.5 rad,
     * candidate 0.1 rad, centres 0.3 rad apart: 0.4 ≤ 0.5 − 0.0044, so it is covered.
     */
    private static boolean fullyCovers(ScoredCloud occluder, ScoredCloud candidate, Vec3 cameraPosition, double tick) {
        if (occluder.nearestDepth() > candidate.nearestDepth() + 0.25) {
            return false;
        }
        if (occluder.cloud().opacity() * occluder.cloud().fade(tick) < MIN_OCCLUDER_ALPHA) {
            return false;
        }
        Vec3 occluderDirection = occluder.cloud().center().subtract(cameraPosition).normalize();
        Vec3 candidateDirection = candidate.cloud().center().subtract(cameraPosition).normalize();
        // The dot product is clamped so that rounding slightly past ±1 cannot make acos return
        // NaN.
        double dot = Math.max(-1.0, Math.min(1.0, occluderDirection.dot(candidateDirection)));
        double centerAngle = Math.acos(dot);
        return centerAngle + candidate.angularRadius() <= occluder.angularRadius() - COVERAGE_MARGIN;
    }

    /**
     * Keeps the previous frame's choice where possible. Incumbents that are still candidates stay,
     * trimmed to the limit by score. Other candidates, best first, fill free slots, or replace the
     * weakest incumbent held at least 12 ticks when they score at least 1.2 times as much.
     * Example: weakest 0.010 needs a challenger of 0.012 or more.
     */
    private static List<SmokeCloud> selectStableClouds(List<ScoredCloud> candidates, SmokeCloudKind kind, int limit, long now) {
        RenderSelection selection = SELECTIONS.get(kind);
        Set<UUID> candidateIds = new HashSet<>();
        candidates.forEach(scored -> candidateIds.add(scored.cloud().id()));
        // Incumbents no longer visible or contributing lose their slot and their tick of entry.
        selection.retain(candidateIds);

        ArrayList<ScoredCloud> selected = new ArrayList<>();
        for (ScoredCloud candidate : candidates) {
            if (selection.contains(candidate.cloud().id())) {
                selected.add(candidate);
            }
        }
        selected.sort(Comparator.comparingDouble(ScoredCloud::score).reversed());
        while (selected.size() > limit) {
            ScoredCloud removed = selected.removeLast();
            selection.remove(removed.cloud().id());
        }

        ArrayList<ScoredCloud> ranked = new ArrayList<>(candidates);
        ranked.sort(Comparator.comparingDouble(ScoredCloud::score).reversed());
        for (ScoredCloud candidate : ranked) {
            if (selection.contains(candidate.cloud().id())) {
                continue;
            }
            if (selected.size() < limit) {
                selection.add(candidate.cloud().id(), now);
                selected.add(candidate);
                continue;
            }
            // Clouds added earlier in this same pass have age 0, so they cannot be replaced before
            // the pass ends.
            ScoredCloud weakest = selected.stream()
                    .filter(incumbent -> selection.age(incumbent.cloud().id(), now) >= MIN_SELECTION_RESIDENCY_TICKS)
                    .min(Comparator.comparingDouble(ScoredCloud::score))
                    .orElse(null);
            if (weakest != null && candidate.score() >= weakest.score() * REPLACEMENT_SCORE_RATIO) {
                selection.remove(weakest.cloud().id());
                selected.remove(weakest);
                selection.add(candidate.cloud().id(), now);
                selected.add(candidate);
            }
        }
        return selected.stream()
                .sorted(Comparator.comparingDouble(ScoredCloud::score).reversed())
                .map(ScoredCloud::cloud)
                .toList();
    }

    /**
     * True when the negative sphere overlaps any selected smoke sphere widened by the wobble
     * margin; visual radii are used here even on the voxel path.
     */
    private static boolean intersectsSelectedSmoke(
            SmokeCloud negativeSmoke,
            double negativeRadius,
            List<SmokeCloud> selectedSmokes,
            double tick
    ) {
        for (SmokeCloud smoke : selectedSmokes) {
            double combinedRadius = negativeRadius + smoke.visualRadius(tick) * WOBBLE_MARGIN;
            if (negativeSmoke.center().distanceToSqr(smoke.center()) <= combinedRadius * combinedRadius) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the inverse projection, the camera-to-world rotation and the animation time. The
     * rotation's columns are right, up and negated forward, in JOML's column-major argument order,
     * so camera-space directions map back to world axes.
     */
    private static void setCameraUniforms(PostPipeline pipeline, Matrix4fc projectionMatrix, Camera camera, float animationTime) {
        Matrix4f inverseProjection = new Matrix4f(projectionMatrix).invert();
        Vec3 forward = toVec3(camera.getLookVector()).normalize();
        // Right is taken as the negated left vector.
        Vec3 right = toVec3(camera.getLeftVector()).scale(-1.0).normalize();
        Vec3 up = toVec3(camera.getUpVector()).normalize();
        Matrix3f inverseViewRotation = new Matrix3f().set(
                (float) right.x,
                (float) right.y,
                (float) right.z,
                (float) up.x,
                (float) up.y,
                (float) up.z,
                (float) -forward.x,
                (float) -forward.y,
                (float) -forward.z
        );
        pipeline.getUniformSafe("InverseProjection").setMatrix(inverseProjection);
        pipeline.getUniformSafe("InverseViewRotation").setMatrix(inverseViewRotation);
        // Only the z component carries data, the animation time; the other three are 0.
        pipeline.getUniformSafe("ProjectionData").setVector(0.0F, 0.0F, animationTime, 0.0F);
    }

    /**
     * Converts the selected clouds to camera space and writes them to numbered uniforms starting
     * at 0, with the counts telling the shader how many slots are valid. Clouds that toViewSmoke
     * rejects are skipped without leaving gaps, and each list stops at its render cap.
     */
    private static void setSmokeUniforms(
            PostPipeline pipeline,
            Camera camera,
            List<SmokeCloud> clouds,
            List<SmokeCloud> negativeClouds,
            double tick
    ) {
        ArrayList<ViewSmoke> viewSmokes = new ArrayList<>();
        for (int index = 0; index < MAX_SMOKE_UNIFORMS && index < clouds.size(); index++) {
            toViewSmoke(camera, clouds.get(index), tick).ifPresent(viewSmokes::add);
            if (viewSmokes.size() >= MAX_RENDERED_SMOKES) {
                break;
            }
        }
        ArrayList<ViewSmoke> viewNegativeSmokes = new ArrayList<>();
        for (int index = 0; index < MAX_RENDERED_NEGATIVE_SMOKES && index < negativeClouds.size(); index++) {
            toViewSmoke(camera, negativeClouds.get(index), tick).ifPresent(viewNegativeSmokes::add);
            if (viewNegativeSmokes.size() >= MAX_RENDERED_NEGATIVE_SMOKES) {
                break;
            }
        }
        pipeline.getUniformSafe("SmokeCount").setInt(viewSmokes.size());
        pipeline.getUniformSafe("NegativeSmokeCount").setInt(viewNegativeSmokes.size());
        for (int index = 0; index < viewSmokes.size(); index++) {
            ViewSmoke smoke = viewSmokes.get(index);
            pipeline.getUniformSafe("Smoke" + index).setVector(smoke.centerX(), smoke.centerY(), smoke.centerZ(), smoke.radius());
            pipeline.getUniformSafe("SmokeStyle" + index).setVector(smoke.color().red(), smoke.color().green(), smoke.color().blue(), smoke.alpha());
            pipeline.getUniformSafe("SmokeSeed" + index).setFloat(smoke.seed());
        }
        for (int index = 0; index < viewNegativeSmokes.size(); index++) {
            ViewSmoke smoke = viewNegativeSmokes.get(index);
            pipeline.getUniformSafe("NegativeSmoke" + index).setVector(smoke.centerX(), smoke.centerY(), smoke.centerZ(), smoke.radius());
            // Negative clouds pass no colour, only their alpha in the fourth component.
            pipeline.getUniformSafe("NegativeSmokeStyle" + index).setVector(0.0F, 0.0F, 0.0F, smoke.alpha());
        }
    }

    /**
     * Expresses a cloud in camera space as x along right, y along up and z as negated depth. It
     * returns empty for a zero radius or a centre more than the cull radius behind the camera.
     * Example: depth −3 with smoke radius 2 (cull 2.5) is dropped. Alpha is opacity times colour
     * alpha times fade.
     */
    private static Optional<ViewSmoke> toViewSmoke(Camera camera, SmokeCloud cloud, double tick) {
        Vec3 cameraPosition = camera.getPosition();
        Vec3 forward = toVec3(camera.getLookVector()).normalize();
        Vec3 right = toVec3(camera.getLeftVector()).scale(-1.0).normalize();
        Vec3 up = toVec3(camera.getUpVector()).normalize();
        Vec3 relative = cloud.center().subtract(cameraPosition);
        double radius = cloud.visualRadius(tick);
        if (radius <= 0.001) {
            return Optional.empty();
        }
        double depth = relative.dot(forward);
        double cullRadius = radius * (cloud.kind() == SmokeCloudKind.SMOKE ? WOBBLE_MARGIN : 1.0);
        if (depth <= -cullRadius) {
            return Optional.empty();
        }
        Color color = color(cloud.color());
        float alpha = cloud.opacity() * color.alpha() * cloud.fade(tick);
        return Optional.of(new ViewSmoke(
                (float) relative.dot(right),
                (float) relative.dot(up),
                (float) -depth,
                (float) radius,
                color,
                alpha,
                seed(cloud.id())
        ));
    }

    /**
     * Folds the upper 16 hash bits into the lower ones, keeps 24 bits and scales by 2^-18, giving
     * a per-cloud seed in [0, 64).
     */
    private static float seed(UUID id) {
        int hash = id.hashCode();
        hash ^= hash >>> 16;
        return (hash & 0x00ffffff) * 0x1.0p-18F;
    }

    /**
     * Counts ticks from an epoch set on the first call, or when game time runs backwards, so the
     * float value stays small. Example: epoch 1000, tick 1005, partial 0.4 gives 5.4.
     */
    private static float animationTime(long tick, float partialTick) {
        if (animationEpochTick == Long.MIN_VALUE || tick < animationEpochTick) {
            animationEpochTick = tick;
        }
        return tick - animationEpochTick + partialTick;
    }

    /**
     * Removes clouds whose expiry tick has been reached, then trims every side table to the ids
     * still present. Section holds are also dropped once they are past. The pipeline stays wanted
     * only while clouds remain.
     */
    private static void prune(long tick) {
        var iterator = CLOUDS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().expiresAtTick() <= tick) {
                iterator.remove();
            }
        }
        // keySet is a live view of CLOUDS, used here only to test which ids survived.
        Set<UUID> activeCloudIds = CLOUDS.keySet();
        SELECTIONS.values().forEach(selection -> selection.retain(activeCloudIds));
        VOXEL_VISIBLE_UNTIL_TICKS.keySet().removeIf(cloudId -> !activeCloudIds.contains(cloudId));
        VOXEL_SECTION_VISIBLE_UNTIL_TICKS.entrySet().removeIf(entry -> !activeCloudIds.contains(entry.getKey().cloudId()) || entry.getValue() < tick);
        VOXEL_MESHES.keySet().removeIf(cloudId -> !activeCloudIds.contains(cloudId));
        setPipelineWanted(!CLOUDS.isEmpty());
    }

    private static void removeFromSelections(UUID cloudId) {
        SELECTIONS.values().forEach(selection -> selection.remove(cloudId));
    }

    private static void removeVoxelSectionVisibility(UUID cloudId) {
        VOXEL_SECTION_VISIBLE_UNTIL_TICKS.keySet().removeIf(section -> section.cloudId().equals(cloudId));
    }

    /**
     * The flag is kept even when the renderer is absent, so syncPipelineState can apply it later.
     */
    private static void setPipelineWanted(boolean wanted) {
        pipelineWanted = wanted;
        syncPipelineState();
    }

    /**
     * Adds or removes the pipeline to match pipelineWanted; it does nothing until the renderer
     * exists.
     */
    private static void syncPipelineState() {
        if (VeilRenderSystem.renderer() == null) {
            return;
        }
        if (pipelineWanted) {
            VeilRenderSystem.renderer().getPostProcessingManager().add(POST_PRIORITY_AFTER_BODY_OUTLINE, SMOKE_PIPELINE);
        } else {
            VeilRenderSystem.renderer().getPostProcessingManager().remove(SMOKE_PIPELINE);
        }
    }

    /**
     * Game time of the current level, or 0 with no level, so stamps taken with no level start from
     * zero.
     */
    private static long currentTick() {
        var level = Minecraft.getInstance().level;
        return level == null ? 0L : level.getGameTime();
    }

    private static Vec3 toVec3(Vector3f value) {
        return new Vec3(value.x(), value.y(), value.z());
    }

    /**
     * Unpacks ARGB into floats. An alpha of 0 is read as fully opaque, so a plain RGB value works;
     * for example 0x00FF8000 gives (1.0, 0.502, 0.0, 1.0).
     */
    private static Color color(int argb) {
        float alpha = ((argb >>> 24) & 0xFF) / 255.0F;
        if (alpha <= 0.0F) {
            alpha = 1.0F;
        }
        return new Color(
                ((argb >>> 16) & 0xFF) / 255.0F,
                ((argb >>> 8) & 0xFF) / 255.0F,
                (argb & 0xFF) / 255.0F,
                alpha
        );
    }

    /**
     * A cloud as received. Ages and times are in client game ticks, with receivedAtTick stamped on
     * arrival and expiresAtTick set to that tick plus the remaining ticks from the server.
     * ageAtReceiveTicks lets fade-in and expansion continue from the server's age instead of
     * restarting.
     */
    private record SmokeCloud(
            UUID id,
            SmokeCloudKind kind,
            String levelId,
            Vec3 center,
            float radius,
            int color,
            float opacity,
            int durationTicks,
            int ageAtReceiveTicks,
            long receivedAtTick,
            long expiresAtTick
    ) {
        static SmokeCloud from(ClientboundSmokeCloudAddPayload.Entry entry, long tick) {
            return new SmokeCloud(
                    entry.id(),
                    entry.kind(),
                    entry.levelId(),
                    new Vec3(entry.x(), entry.y(), entry.z()),
                    entry.radius(),
                    entry.color(),
                    entry.opacity(),
                    entry.durationTicks(),
                    entry.ageTicks(),
                    tick,
                    tick + entry.remainingTicks()
            );
        }

        /**
         * Alpha factor: the smaller of the fade-in ramp over age and the fade-out ramp over
         * remaining ticks. Example: age 1 gives 1/3, and 10 ticks left gives 0.25, so the result
         * is 0.25.
         */
        float fade(double tick) {
            double elapsed = Math.max(0.0, tick - receivedAtTick);
            double age = ageAtReceiveTicks + elapsed;
            double remaining = Math.max(0.0, expiresAtTick - tick);
            double fadeIn = Math.min(1.0, age / FADE_IN_TICKS);
            double fadeOut = Math.min(1.0, remaining / FADE_OUT_TICKS);
            return (float) Math.max(0.0, Math.min(fadeIn, fadeOut));
        }

        /**
         * Same ramp shape as fade, over RADIUS_EXPAND_TICKS and RADIUS_SHRINK_TICKS, so a cloud
         * grows on arrival and shrinks to zero at expiry.
         */
        float radiusScale(double tick) {
            double elapsed = Math.max(0.0, tick - receivedAtTick);
            double age = ageAtReceiveTicks + elapsed;
            double remaining = Math.max(0.0, expiresAtTick - tick);
            double expand = Math.min(1.0, age / RADIUS_EXPAND_TICKS);
            double shrink = Math.min(1.0, remaining / RADIUS_SHRINK_TICKS);
            return (float) Math.max(0.0, Math.min(expand, shrink));
        }

        double visualRadius(double tick) {
            return radius * radiusScale(tick);
        }
    }

    /**
     * score is the squared angular radius, and nearestDepth is the distance from the camera to the
     * sphere surface.
     */
    private record ScoredCloud(SmokeCloud cloud, double score, double angularRadius, double nearestDepth) {
    }

    /**
     * radius is the floored voxel radius the mesh was built for; the sections map is mutable and
     * renderVoxelCloud replaces entries in place.
     */
    private record VoxelCloudMesh(
            double radius,
            VoxelGridBounds gridBounds,
            Map<VoxelSectionKey, VoxelSectionMesh> sections
    ) {
    }

    /**
     * Cell index range of a mesh; the min values are inclusive and the max values exclusive.
     */
    private record VoxelGridBounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    private record VoxelSectionKey(int x, int y, int z) {
    }

    /**
     * Key for per-section visibility holds, so sections at the same index in different clouds are
     * tracked apart.
     */
    private record VoxelSectionIdentity(UUID cloudId, VoxelSectionKey sectionKey) {
    }

    private record VoxelSectionMesh(AABB bounds, long negativeSignature, List<VoxelFace> faces) {
        private static VoxelSectionMesh empty(AABB bounds) {
            // An empty section with signature Long.MIN_VALUE, which marks it as not built yet.
            return new VoxelSectionMesh(bounds, Long.MIN_VALUE, List.of());
        }
    }

    /**
     * Two opposite corners of a unit face with one axis flat; the corner order sets the winding
     * that addFace emits.
     */
    private record VoxelFace(
            double minX,
            double minY,
            double minZ,
            double maxX,
            double maxY,
            double maxZ,
            float shade
    ) {
    }

    private record VoxelInterior(Color color) {
    }

    /**
     * Subclasses RenderStateShard only to reach its protected state constants; the private
     * constructor is not called here.
     */
    private final static class VoxelRenderTypes extends RenderStateShard {
        /**
         * Opaque position-colour quads, with no texture, lightmap, overlay, culling or
         * transparency, a less-or-equal depth test, and writes to both colour and depth.
         */
        private static final RenderType OPAQUE_VOXEL_CLOUD = RenderType.create(
                "taov_core:opaque_voxel_smoke_cloud",
                DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS,
                256 * 1024,
                false,
                false,
                RenderType.CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTextureState(NO_TEXTURE)
                        .setTransparencyState(NO_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setLightmapState(NO_LIGHTMAP)
                        .setOverlayState(NO_OVERLAY)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_DEPTH_WRITE)
                        .createCompositeState(false)
        );

        private VoxelRenderTypes() {
            super(null, null, null);
        }
    }

    private record ViewSmoke(float centerX, float centerY, float centerZ, float radius, Color color, float alpha, float seed) {
    }

    private record Color(float red, float green, float blue, float alpha) {
    }

    /**
     * Ids currently chosen for one kind, with the tick each joined, used for the residency rule.
     */
    private static final class RenderSelection {
        private final Map<UUID, Long> selectedAtTicks = new LinkedHashMap<>();

        boolean contains(UUID cloudId) {
            return selectedAtTicks.containsKey(cloudId);
        }

        void add(UUID cloudId, long tick) {
            selectedAtTicks.put(cloudId, tick);
        }

        void remove(UUID cloudId) {
            selectedAtTicks.remove(cloudId);
        }

        /**
         * An id that is not selected has age 0, so it never qualifies as replaceable.
         */
        long age(UUID cloudId, long tick) {
            return Math.max(0L, tick - selectedAtTicks.getOrDefault(cloudId, tick));
        }

        void retain(Set<UUID> cloudIds) {
            selectedAtTicks.keySet().removeIf(cloudId -> !cloudIds.contains(cloudId));
        }

        void clear() {
            selectedAtTicks.clear();
        }
    }
}
