/*
 * Sends the client's set of view scope ids to the server. write emits a var-int count and each
 * scope's ResourceLocation. read rebuilds ViewScopeId values into an ordered set and passes them
 * to ViewScopes.of.
 */
package com.brabefen.taov.arcade.infrastructure.network;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.runtime.view.ViewScopeId;
import com.brabefen.taov.arcade.runtime.view.ViewScopes;

import java.util.LinkedHashSet;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record ServerboundArcadeViewScopesPayload(ViewScopes scopes) implements CustomPacketPayload {

    public static final Type<ServerboundArcadeViewScopesPayload> TYPE =
            new Type<>(TaovArcade.id("v4/view_scopes"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ServerboundArcadeViewScopesPayload> STREAM_CODEC =
            StreamCodec.ofMember(
                    ServerboundArcadeViewScopesPayload::write,
                    ServerboundArcadeViewScopesPayload::read
            );

    /**
     * Upper bound checked only in read: a count below 0 or above 128 throws before any id is read.
     */
    private static final int MAX_SCOPES = 128;

    public ServerboundArcadeViewScopesPayload {
        Objects.requireNonNull(scopes, "scopes");
    }

    private void write(RegistryFriendlyByteBuf buffer) {
        // The count comes from scopes.values().size(), which matches the number of ids written on
        // the next line.
        buffer.writeVarInt(scopes.values().size());
        scopes.values().forEach(scope -> buffer.writeResourceLocation(scope.value()));
    }

    private static ServerboundArcadeViewScopesPayload read(RegistryFriendlyByteBuf buffer) {
        int count = buffer.readVarInt();
        if (count < 0 || count > MAX_SCOPES) {
            throw new IllegalArgumentException("invalid view scope count " + count);
        }
        // LinkedHashSet keeps wire order and drops repeats, so a count of 4 with one duplicate
        // yields three scopes.
        LinkedHashSet<ViewScopeId> scopes = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            scopes.add(new ViewScopeId(buffer.readResourceLocation()));
        }
        return new ServerboundArcadeViewScopesPayload(ViewScopes.of(scopes));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
