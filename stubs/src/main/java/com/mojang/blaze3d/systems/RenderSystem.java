// Stand-in for Minecraft's RenderSystem: keeps the matrices and depth/cull flags the code sets; issues no GL calls.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.ArrayDeque;

import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final ArrayDeque<Matrix4f> SAVED_PROJECTIONS = new ArrayDeque<>();
    private static final Matrix4f MODEL_VIEW = new Matrix4f();
    private static Matrix4f projection = new Matrix4f();
    private static VertexSorting vertexSorting = VertexSorting.DISTANCE_TO_ORIGIN;
    private static boolean depthTest;
    private static boolean depthMask = true;
    private static boolean cull = true;

    private RenderSystem() {
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    /** Copies the stack's current top into the model-view matrix that drawing would use. */
    public static void applyModelViewMatrix() {
        MODEL_VIEW.set(MODEL_VIEW_STACK);
    }

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projection = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static void backupProjectionMatrix() {
        SAVED_PROJECTIONS.push(new Matrix4f(projection));
    }

    /**
     * Backups nest here and the sorting is not restored, while Minecraft keeps one saved
     * projection and restores its sorting too.
     */
    public static void restoreProjectionMatrix() {
        if (!SAVED_PROJECTIONS.isEmpty()) projection = SAVED_PROJECTIONS.pop();
    }

    /**
     * Only the depth and cull flags are copied, unlike NeoForge, which also saves blend and other
     * GL state.
     */
    public static void backupGlState(GlStateBackup state) {
        state.depthEnabled = depthTest;
        state.depthMask = depthMask;
        state.cullEnabled = cull;
    }

    public static void restoreGlState(GlStateBackup state) {
        depthTest = state.depthEnabled;
        depthMask = state.depthMask;
        cull = state.cullEnabled;
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void depthMask(boolean enabled) {
        depthMask = enabled;
    }

    public static void disableCull() {
        cull = false;
    }
}
