/*
 * Network payload that carries a seat linker setup: the hand, the chosen seat tag, a linker mode
 * and edit step, an origin offset, a camera radius, a fallback direction and a flag for applying
 * the seat view. The compact constructor normalizes each field it touches, so values from the
 * two-argument convenience constructor and from the decoder are both usable. STREAM_CODEC pairs
 * write with read, and the two must handle the fields in the same order.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.content.mount.ArcadeSeatLinkerItem;
import com.brabefen.taov.arcade.content.mount.SeatTagRegistry;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;

import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;

public record ServerboundSeatLinkerConfigPayload(
    InteractionHand hand,
    ArcadeTag selectedSeatTag,
    ArcadeSeatLinkerItem.LinkerMode mode,
    ArcadeSeatLinkerItem.SeatViewEditStep editStep,
    double originOffsetX,
    double originOffsetY,
    double originOffsetZ,
    double cameraRadius,
    Direction fallbackDirection,
    boolean applySeatView
) implements CustomPacketPayload {
    public static final Type<ServerboundSeatLinkerConfigPayload> TYPE = new Type<>(TaovArcade.id("seat_linker/config"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundSeatLinkerConfigPayload> STREAM_CODEC = StreamCodec.ofMember(
        ServerboundSeatLinkerConfigPayload::write,
        ServerboundSeatLinkerConfigPayload::read
    );
    /**
     * Shared by writeUtf and readUtf, so the encoder and the decoder apply the same limit to the
     * tag string.
     */
    private static final int MAX_TAG_LENGTH = 128;

    /**
     * Keeps the hand and tag and fills every other field with the same defaults the compact
     * constructor falls back to, with applySeatView set to false.
     */
    public ServerboundSeatLinkerConfigPayload(InteractionHand hand, ArcadeTag selectedSeatTag) {
        this(
            hand,
            selectedSeatTag,
            ArcadeSeatLinkerItem.LinkerMode.SEAT_BIND,
            ArcadeSeatLinkerItem.SeatViewEditStep.MARKER,
            0.0D,
            0.0D,
            0.0D,
            4.0D,
            Direction.NORTH,
            false
        );
    }

    /**
     * Runs on every construction path, read included, so nulls become defaults and any offset that
     * is NaN or infinite becomes 0.0 before write can see it.
     */
    public ServerboundSeatLinkerConfigPayload {
        hand = hand == null ? InteractionHand.MAIN_HAND : hand;
        selectedSeatTag = SeatTagRegistry.sanitize(selectedSeatTag);
        mode = mode == null ? ArcadeSeatLinkerItem.LinkerMode.SEAT_BIND : mode;
        editStep = editStep == null ? ArcadeSeatLinkerItem.SeatViewEditStep.MARKER : editStep;
        originOffsetX = finiteOrZero(originOffsetX);
        originOffsetY = finiteOrZero(originOffsetY);
        originOffsetZ = finiteOrZero(originOffsetZ);
        // The radius must be finite and strictly positive: -2.0, 0.0 or NaN each become 4.0, while
        // 0.5 is kept.
        cameraRadius = Double.isFinite(cameraRadius) && cameraRadius > 0.0D ? cameraRadius : 4.0D;
        fallbackDirection = fallbackDirection == null ? Direction.NORTH : fallbackDirection;
    }

    /**
     * The order of these writes is the wire format, and read takes the fields back in the same
     * sequence, so adding or moving a field means changing both methods.
     */
    private void write(RegistryFriendlyByteBuf buffer) {
        buffer.writeEnum(hand);
        buffer.writeUtf(selectedSeatTag.value(), MAX_TAG_LENGTH);
        buffer.writeEnum(mode);
        buffer.writeEnum(editStep);
        buffer.writeDouble(originOffsetX);
        buffer.writeDouble(originOffsetY);
        buffer.writeDouble(originOffsetZ);
        buffer.writeDouble(cameraRadius);
        buffer.writeEnum(fallbackDirection);
        buffer.writeBoolean(applySeatView);
    }

    private static ServerboundSeatLinkerConfigPayload read(RegistryFriendlyByteBuf buffer) {
        // The decoded string is passed through sanitize here, and the compact constructor then
        // passes the result through sanitize again.
        return new ServerboundSeatLinkerConfigPayload(
            buffer.readEnum(InteractionHand.class),
            SeatTagRegistry.sanitize(buffer.readUtf(MAX_TAG_LENGTH)),
            buffer.readEnum(ArcadeSeatLinkerItem.LinkerMode.class),
            buffer.readEnum(ArcadeSeatLinkerItem.SeatViewEditStep.class),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readEnum(Direction.class),
            buffer.readBoolean()
        );
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Used only for the three offsets; unlike the radius, zero is a valid result for them.
     */
    private static double finiteOrZero(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }
}
