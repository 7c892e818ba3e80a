/*
 * Solves a projectile intercept in two passes, where the coarse solver's aim direction and time to
 * impact become the starting point for the fine solver. An invalid query is rejected before either
 * solver runs. An unusable coarse result ends the solve at stage NONE. A failed fine pass falls
 * back to the coarse result. Every outcome is packed into a SolveResult that keeps the selected
 * solution next to both stage results, so callers can see why a stage was chosen.
 */
package com.brabefen.taov.core.math.ballistics;

import com.brabefen.taov.core.math.numeric.SolveStatus;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

import java.util.Locale;

/**
 * 组合粗网格与 fine 阶段的两阶段 intercept 求解器。
 *
 * <p>fine 阶段以 coarse 结果的瞄准方向与飞行时间作为初值；fine 失败时回退 coarse 结果。</p>
 */
public final class TwoStageProjectileInterceptSolver {
    /**
     * Both solvers are created once per instance and reused by every solve call.
     */
    private final ProjectileCoarseInterceptSolver coarseSolver = new ProjectileCoarseInterceptSolver();
    private final ProjectileFineInterceptSolver fineSolver = new ProjectileFineInterceptSolver();

    /**
     * 使用标准两阶段配置求解。
     *
     * @param query 拦截查询。
     * @return 两阶段结果；fine 成功时 selected 为 fine，否则回退 coarse。
     */
    public @NotNull SolveResult solve(@NotNull ProjectileInterceptQuery query) {
        return solve(query, Config.standard());
    }

    /**
     * 使用给定两阶段配置求解。
     *
     * @param query 拦截查询。
     * @param config 粗网格和 fine 配置。
     * @return 粗网格与 fine 的详细结果；selected 是最终采用的解。
     */
    public @NotNull SolveResult solve(@NotNull ProjectileInterceptQuery query, @NotNull Config config) {
        // An invalid query reaches neither solver, and all three result slots hold the same empty
        // INVALID solution.
        if (!query.isValid()) {
            return SolveResult.none("invalid_query");
        }
        ProjectileInterceptSolution coarse = coarseSolver.solve(query, config.coarse());
        // This placeholder keeps the fine slot non-null even when the fine pass is skipped.
        ProjectileInterceptSolution fine = ProjectileInterceptSolution.empty(SolveStatus.INVALID, "fine_not_attempted");
        // Coarse is reported as both selected and coarse with stage NONE, and its own reason is
        // passed through unchanged.
        if (!coarse.usable()) {
            return new SolveResult(coarse, coarse, fine, SolveStage.NONE, coarse.reason());
        }
        // A coarse aim with squared length below 1e-8 carries no usable direction, so the query's
        // default guess is used instead; otherwise the fine solver gets a fresh copy rather than
        // the coarse solution's vector.
        Vector3d initialGuess = coarse.aimDirectionWorld().lengthSquared() >= 1.0e-8
                ? new Vector3d(coarse.aimDirectionWorld())
                : query.defaultInitialGuess();
        fine = fineSolver.solve(query, initialGuess, coarse.timeToImpact(), config.fine());
        if (fine.usable()) {
            return new SolveResult(fine, coarse, fine, SolveStage.FINE, "fine_solved");
        }
        // The fallback reason keeps the fine solver's reason after the prefix, so a fine reason
        // "x" becomes "fine_failed:x".
        return new SolveResult(coarse, coarse, fine, SolveStage.COARSE, "fine_failed:" + fine.reason());
    }

    /**
     * 两阶段求解配置。
     */
    public record Config(ProjectileCoarseInterceptSolver.Config coarse, ProjectileFineInterceptSolver.Config fine) {

        /**
         * Null sub-configs are replaced by the STANDARD ones, so new Config(null, null) behaves
         * like standard().
         */
        public Config {
            coarse = coarse == null ? ProjectileCoarseInterceptSolver.STANDARD : coarse;
            fine = fine == null ? ProjectileFineInterceptSolver.STANDARD : fine;
        }

        /**
         * 标准粗网格与 fine 配置。
         */
        public static @NotNull Config standard() {
            return new Config(ProjectileCoarseInterceptSolver.STANDARD, ProjectileFineInterceptSolver.STANDARD);
        }
    }

    /**
     * 两阶段结果。
     */
    public record SolveResult(
            @NotNull ProjectileInterceptSolution selectedSolution,
            @NotNull ProjectileInterceptSolution coarseSolution,
            @NotNull ProjectileInterceptSolution fineSolution,
            @NotNull SolveStage stage,
            @NotNull String reason
    ) {

        /**
         * Null solutions throw IllegalArgumentException, while a null stage or blank reason is
         * repaired instead of rejected.
         */
        public SolveResult(
                @NotNull ProjectileInterceptSolution selectedSolution,
                @NotNull ProjectileInterceptSolution coarseSolution,
                @NotNull ProjectileInterceptSolution fineSolution,
                @NotNull SolveStage stage,
                @NotNull String reason
        ) {
            if (selectedSolution == null || coarseSolution == null || fineSolution == null) {
                throw new IllegalArgumentException("two-stage intercept solutions must not be null");
            }
            stage = stage == null ? SolveStage.NONE : stage;
            // A blank reason becomes the lowercased stage name, such as "coarse" for COARSE;
            // Locale.ROOT keeps this independent of the default locale.
            reason = reason == null || reason.isBlank() ? stage.name().toLowerCase(Locale.ROOT) : reason;
            this.selectedSolution = selectedSolution;
            this.coarseSolution = coarseSolution;
            this.fineSolution = fineSolution;
            this.stage = stage;
            this.reason = reason;
        }

        /**
         * 构造两阶段无候选结果。
         */
        public static @NotNull SolveResult none(@NotNull String reason) {
            // A single empty instance fills all three slots.
            ProjectileInterceptSolution empty = ProjectileInterceptSolution.empty(SolveStatus.INVALID, reason);
            return new SolveResult(empty, empty, empty, SolveStage.NONE, reason);
        }
    }

    /**
     * 两阶段最终采用的阶段。
     */
    public enum SolveStage {
        /**
         * The query was invalid or the coarse pass gave nothing usable.
         */
        NONE,
        /**
         * The fine pass failed and the coarse result was kept.
         */
        COARSE,
        FINE
    }
}
