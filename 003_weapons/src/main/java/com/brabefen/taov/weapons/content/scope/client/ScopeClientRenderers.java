/*
 * Holds the client-side map from scope render style ids to renderers, and accepts only ids already
 * declared through ScopeRenderStyles. resolve falls back to the SIMPLE renderer for ids without
 * their own renderer. registerDefaults installs that SIMPLE renderer, which draws the scope body
 * model at the context offset. Until SIMPLE is registered, resolve returns null for any id that
 * has no renderer of its own.
 */
package com.brabefen.taov.weapons.content.scope.client;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.brabefen.taov.weapons.content.scope.ScopeRenderStyles;
import com.brabefen.taov.weapons.registry.TaovWeaponPartialModels;

import java.util.HashMap;
import java.util.Map;

import net.createmod.catnip.render.CachedBuffers;
import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public final class ScopeClientRenderers {
    private static final Map<ResourceLocation, ScopeStyleRenderer> RENDERERS = new HashMap<>();

    private ScopeClientRenderers() {
    }

    public static synchronized void register(@NotNull ResourceLocation id, @NotNull ScopeStyleRenderer renderer) {
        // The style id must already exist on the common side, so client code can't add a renderer
        // for a style that ScopeRenderStyles doesn't know.
        if (!ScopeRenderStyles.contains(id)) {
            throw new IllegalArgumentException("Scope style must be declared on the common side first: " + id);
        }
        if (RENDERERS.putIfAbsent(id, renderer) != null) {
            throw new IllegalArgumentException("Duplicate client scope renderer " + id);
        }
    }

    public static synchronized ScopeStyleRenderer resolve(ResourceLocation id) {
        // The fallback is looked up on every call, even when the id is found; if SIMPLE itself is
        // missing, unknown ids yield null.
        return RENDERERS.getOrDefault(id, RENDERERS.get(ScopeRenderStyles.SIMPLE));
    }

    public static void registerDefaults() {
        // Returns early once SIMPLE is present, so repeated calls register nothing.
        if (RENDERERS.containsKey(ScopeRenderStyles.SIMPLE)) {
            return;
        }
        register(ScopeRenderStyles.SIMPLE, context -> {
            VertexConsumer solid = context.buffers().getBuffer(RenderType.solid());
            SuperByteBuffer model = CachedBuffers.partialFacing(TaovWeaponPartialModels.SCOPE_BODY, context.blockEntity().getBlockState());
            // Only the context offset is applied as a translation; light and overlay come from the
            // context, and the vertices go into the solid render type buffer.
            model.translate(context.offset().x(), context.offset().y(), context.offset().z())
                    .light(context.light())
                    .overlay(context.overlay())
                    .renderInto(context.poseStack(), solid);
        });
    }
}
