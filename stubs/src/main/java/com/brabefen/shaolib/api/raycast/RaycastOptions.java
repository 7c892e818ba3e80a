// Stand-in for Shaolib's RaycastOptions: what a raycast targets, how it samples and what it ignores.
package com.brabefen.shaolib.api.raycast;

import com.brabefen.shaolib.api.block.BlockBodyResolver;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record RaycastOptions(
        RaycastTargetMode targetMode,
        @Nullable BlockBodyResolver bodyResolver,
        RaycastBlockSources.Source blockSource,
        RaycastSamplingMethod samplingMethod,
        double sparseStep,
        int maxSteps,
        boolean includeFluids,
        Set<UUID> ignoredBodies
) {
    public static Builder builder() {
        return new Builder();
    }

    public static Builder builder(RaycastOptions base) {
        Builder builder = new Builder();
        builder.targetMode = base.targetMode;
        builder.bodyResolver = base.bodyResolver;
        builder.blockSource = base.blockSource;
        builder.samplingMethod = base.samplingMethod;
        builder.sparseStep = base.sparseStep;
        builder.maxSteps = base.maxSteps;
        builder.includeFluids = base.includeFluids;
        builder.ignoredBodies.addAll(base.ignoredBodies);
        return builder;
    }

    public static final class Builder {
        private RaycastTargetMode targetMode = RaycastTargetMode.WORLD_AND_BODY;
        private @Nullable BlockBodyResolver bodyResolver;
        private RaycastBlockSources.Source blockSource = RaycastBlockSources.Source.LIVE_ONLY;
        private RaycastSamplingMethod samplingMethod = RaycastSamplingMethod.EXACT;
        private double sparseStep = 1.0D;
        private int maxSteps = Integer.MAX_VALUE;
        private boolean includeFluids = true;
        private final Set<UUID> ignoredBodies = new LinkedHashSet<>();

        private Builder() {
        }

        public Builder targetMode(RaycastTargetMode targetMode) {
            this.targetMode = targetMode;
            return this;
        }

        /** Without a resolver every block counts as world and no body is traced. */
        public Builder bodyResolver(BlockBodyResolver bodyResolver) {
            this.bodyResolver = bodyResolver;
            return this;
        }

        public Builder blockSource(RaycastBlockSources.Source blockSource) {
            this.blockSource = blockSource;
            return this;
        }

        public Builder samplingMethod(RaycastSamplingMethod samplingMethod) {
            this.samplingMethod = samplingMethod;
            return this;
        }

        public Builder sparseStep(double sparseStep) {
            this.sparseStep = sparseStep;
            return this;
        }

        public Builder maxSteps(int maxSteps) {
            this.maxSteps = maxSteps;
            return this;
        }

        public Builder includeFluids(boolean includeFluids) {
            this.includeFluids = includeFluids;
            return this;
        }

        public Builder ignoreBody(UUID bodyId) {
            ignoredBodies.add(bodyId);
            return this;
        }

        public Builder ignoreBodies(Collection<UUID> bodyIds) {
            ignoredBodies.addAll(bodyIds);
            return this;
        }

        public RaycastOptions build() {
            return new RaycastOptions(targetMode, bodyResolver, blockSource, samplingMethod, sparseStep, maxSteps,
                    includeFluids, Set.copyOf(ignoredBodies));
        }
    }
}
