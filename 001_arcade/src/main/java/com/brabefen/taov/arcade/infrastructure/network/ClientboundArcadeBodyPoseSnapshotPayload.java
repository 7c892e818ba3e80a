/*
 * Sends a batch of body poses to the client, along with the ids of bodies to treat as missing.
 * Each pose entry couples a body UUID with a BodyTransformSnapshot that holds a level id, a world
 * position and a full 4x4 model-to-world matrix. write sends the pose list and then the missing
 * set, and read consumes them in that order, rebuilding each snapshot field by field. readCount
 * applies one shared limit of 1024 to both counts. The compact constructors copy both collections,
 * so the payload does not change after it is built.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.match.state.BodyTransformSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.joml.Matrix4d;
import org.joml.Vector3d;

public record ClientboundArcadeBodyPoseSnapshotPayload(
        List<ClientboundArcadeBodyPoseSnapshotPayload.Entry> transforms,
        Set<UUID> missingBodyIds
) implements CustomPacketPayload {
    public static final Type<ClientboundArcadeBodyPoseSnapshotPayload> TYPE =
            new Type<>(TaovArcade.id("v4/body_pose_snapshot"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundArcadeBodyPoseSnapshotPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    (payload, buffer) -> payload.write(buffer),
                    buffer -> read(buffer)
            );

    /**
     * read rejects more than 1024 entries in either list, and level ids are limited to 256
     * characters when writing and when reading.
     */
    private static final int MAX_BODY_IDS = 1024;
    private static final int MAX_LEVEL_ID_LENGTH = 256;

    public ClientboundArcadeBodyPoseSnapshotPayload {
        transforms = transforms == null ? List.of() : List.copyOf(transforms);
        transforms.forEach(entry -> Objects.requireNonNull(entry, "entry"));
        // Set.copyOf has no defined iteration order and keeps one copy of any repeated id, so
        // write may send missing ids in a different order from the one read collected them in.
        missingBodyIds = missingBodyIds == null ? Set.of() : Set.copyOf(missingBodyIds);
        missingBodyIds.forEach(id -> Objects.requireNonNull(id, "missingBodyId"));
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(transforms.size());
        for (Entry entry : transforms) {
            BodyTransformSnapshot transform = entry.transform();
            // Each entry costs 16 bytes of UUID, 24 bytes of position and 128 bytes of matrix, so
            // 168 bytes plus the length-prefixed level id.
            var position = transform.positionWorld();
            var matrix = transform.modelToWorld();
            buffer.writeUUID(entry.bodyId());
            buffer.writeUtf(transform.levelId(), MAX_LEVEL_ID_LENGTH);
            buffer.writeDouble(position.x());
            buffer.writeDouble(position.y());
            buffer.writeDouble(position.z());
            writeMatrix(buffer, matrix);
        }
        buffer.writeVarInt(missingBodyIds.size());
        missingBodyIds.forEach(buffer::writeUUID);
    }

    private static ClientboundArcadeBodyPoseSnapshotPayload read(RegistryFriendlyByteBuf buffer) {
        int transformCount = readCount(buffer, "transform");
        ArrayList<Entry> transforms = new ArrayList<>(transformCount);
        for (int index = 0; index < transformCount; index++) {
            UUID bodyId = buffer.readUUID();
            // Java evaluates arguments left to right, so the level id, the three coordinates and
            // the matrix are read in the order write sent them.
            BodyTransformSnapshot transform = new BodyTransformSnapshot(
                    buffer.readUtf(MAX_LEVEL_ID_LENGTH),
                    new Vector3d(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                    readMatrix(buffer)
            );
            transforms.add(new Entry(bodyId, transform));
        }
        int missingCount = readCount(buffer, "missing");
        LinkedHashSet<UUID> missing = new LinkedHashSet<>();
        // Repeated ids collapse in the LinkedHashSet without error, whereas every transform entry
        // is kept even if a body id repeats.
        for (int index = 0; index < missingCount; index++) missing.add(buffer.readUUID());
        return new ClientboundArcadeBodyPoseSnapshotPayload(transforms, missing);
    }

    private static void writeMatrix(RegistryFriendlyByteBuf buffer, Matrix4d matrix) {
        // Elements are sent in the order m00, m01 through m33, and readMatrix must set them in
        // exactly this sequence or the matrix comes back transposed or scrambled.
        buffer.writeDouble(matrix.m00());
        buffer.writeDouble(matrix.m01());
        buffer.writeDouble(matrix.m02());
        buffer.writeDouble(matrix.m03());
        buffer.writeDouble(matrix.m10());
        buffer.writeDouble(matrix.m11());
        buffer.writeDouble(matrix.m12());
        buffer.writeDouble(matrix.m13());
        buffer.writeDouble(matrix.m20());
        buffer.writeDouble(matrix.m21());
        buffer.writeDouble(matrix.m22());
        buffer.writeDouble(matrix.m23());
        buffer.writeDouble(matrix.m30());
        buffer.writeDouble(matrix.m31());
        buffer.writeDouble(matrix.m32());
        buffer.writeDouble(matrix.m33());
    }

    private static Matrix4d readMatrix(RegistryFriendlyByteBuf buffer) {
        // The matrix starts as the identity, but all sixteen elements are overwritten below.
        Matrix4d matrix = new Matrix4d();
        matrix.m00(buffer.readDouble());
        matrix.m01(buffer.readDouble());
        matrix.m02(buffer.readDouble());
        matrix.m03(buffer.readDouble());
        matrix.m10(buffer.readDouble());
        matrix.m11(buffer.readDouble());
        matrix.m12(buffer.readDouble());
        matrix.m13(buffer.readDouble());
        matrix.m20(buffer.readDouble());
        matrix.m21(buffer.readDouble());
        matrix.m22(buffer.readDouble());
        matrix.m23(buffer.readDouble());
        matrix.m30(buffer.readDouble());
        matrix.m31(buffer.readDouble());
        matrix.m32(buffer.readDouble());
        matrix.m33(buffer.readDouble());
        return matrix;
    }

    private static int readCount(RegistryFriendlyByteBuf buffer, String name) {
        int count = buffer.readVarInt();
        // The count is checked before read allocates the transform list, so a corrupt count cannot
        // size it beyond 1024.
        if (count < 0 || count > MAX_BODY_IDS)
            throw new IllegalArgumentException("invalid body pose " + name + " count " + count);
        return count;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Entry(UUID bodyId, BodyTransformSnapshot transform) {
        public Entry {
            // Both parts are required, so a null in either fails at construction, including during
            // read.
            Objects.requireNonNull(bodyId, "bodyId");
            Objects.requireNonNull(transform, "transform");
        }
    }
}
