// Stand-in for Veil's PostPipeline: a named post-processing pass holding the uniform values it is given; nothing is drawn.
package foundry.veil.api.client.render.post;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3f;
import org.joml.Matrix3fc;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector4f;

public final class PostPipeline {
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

    /**
     * "Safe" because an unknown name never fails: the uniform is created on first use.
     */
    public @NotNull Uniform getUniformSafe(@NotNull String name) {
        return uniforms.computeIfAbsent(name, ignored -> new Uniform());
    }

    /** One uniform slot; it keeps the last value set (a copy for vectors and matrices). */
    public static final class Uniform {
        private @Nullable Object value;

        public void setInt(int value) {
            this.value = value;
        }

        public void setFloat(float value) {
            this.value = value;
        }

        public void setVector(float x, float y, float z, float w) {
            this.value = new Vector4f(x, y, z, w);
        }

        public void setMatrix(@NotNull Matrix4fc value) {
            this.value = new Matrix4f(value);
        }

        public void setMatrix(@NotNull Matrix3fc value) {
            this.value = new Matrix3f(value);
        }

        public @Nullable Object value() {
            return value;
        }
    }
}
