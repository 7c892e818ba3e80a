/*
 * Predicts a target's future path from its recent observations, choosing between straight-line
 * motion and a turn at a constant rate. predict handles empty or short histories first, then calls
 * fit. fit estimates one angular velocity from consecutive velocity pairs and scores it with
 * residualRatio and the Config thresholds. A track that is already a HELIX only has to keep the
 * lower exit confidence, which gives the model choice hysteresis. Observations carry per-tick
 * velocities and tick stamps; the fit works in seconds and per-second velocities, and the returned
 * PredictedTrack converts back to ticks.
 */
package com.brabefen.taov.core.firecontrol;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

/**
 * Fits target samples to a constant-velocity or constant-turn-rate model.
 * The helix acceleration uses {@code omega x velocity}; speed therefore remains invariant.
 */
public final class DogfightTrackPredictor {

    private static final double EPSILON = 1e-8;

    /**
     * Thresholds for trusting a turn fit: angles in degrees, angular speed in degrees per second,
     * the residual as a fraction of acceleration, and two confidence levels in [0, 1].
     */
    public record Config(
        int minimumSamples,
        double minimumTurnDegrees,
        double minimumAngularSpeedDegreesPerSecond,
        double maximumResidualRatio,
        double helixEnterConfidence,
        double helixExitConfidence
    ) {
        public Config {
            // At least two samples are needed to form one velocity pair.
            minimumSamples = Math.max(2, minimumSamples);
            minimumTurnDegrees = Math.max(0.0, minimumTurnDegrees);
            minimumAngularSpeedDegreesPerSecond = Math.max(0.0, minimumAngularSpeedDegreesPerSecond);
            maximumResidualRatio = Math.max(0.0001, maximumResidualRatio);
            helixEnterConfidence = clamp01(helixEnterConfidence);
            // Exit confidence is capped at the enter level, so keeping a helix is never harder
            // than starting one.
            helixExitConfidence = Math.min(helixEnterConfidence, clamp01(helixExitConfidence));
        }

        public static @NotNull Config defaults() {
            // Five samples, at least 12° of total turn, at least 8°/s turn rate, a residual of at
            // most 75%, and helix entry at 0.20 with exit below 0.12.
            return new Config(5, 12.0, 8.0, 0.75, 0.20, 0.12);
        }
    }

    public @NotNull FireControlPrediction predict(
        @NotNull List<TargetObservation> history,
        @NotNull Config config,
        @NotNull FireControlPrediction.Model previousModel,
        boolean dogfightEnabled
    ) {
        // An empty history gives a stationary linear track at the origin with zero confidence.
        if (history.isEmpty()) {
            Vector3d zero = new Vector3d();
            return linear(zero, zero, 0.0);
        }
        TargetObservation latest = history.getLast();
        // With dogfighting disabled the linear track gets full confidence; with too few samples it
        // gets zero.
        if (!dogfightEnabled || history.size() < Math.max(2, config.minimumSamples())) {
            return linear(latest.position(), latest.velocity(), dogfightEnabled ? 0.0 : 1.0);
        }

        Fit fit = fit(history, config);
        // Hysteresis: a target already tracked as a helix stays one down to helixExitConfidence,
        // so a fit hovering near the enter level does not flip models on every call.
        double required = previousModel == FireControlPrediction.Model.HELIX
            ? config.helixExitConfidence()
            : config.helixEnterConfidence();
        if (!fit.valid() || fit.confidence() < required) {
            return linear(latest.position(), latest.velocity(), fit.confidence());
        }
        Vector3d p0 = new Vector3d(latest.position());
        // Velocity is scaled by 20 ticks to blocks per second because helixTrack works in seconds,
        // matching omega in radians per second.
        Vector3d v0 = new Vector3d(latest.velocity()).mul(20.0);
        Vector3d omega = new Vector3d(fit.omega());
        return new FireControlPrediction(
            FireControlPrediction.Model.HELIX,
            fit.confidence(),
            fit.residualRatio(),
            helixTrack(p0, v0, omega),
            latest.position(),
            latest.velocity()
        );
    }

    /**
     * Velocity stays per tick here because linearTrack advances in ticks.
     */
    private static @NotNull FireControlPrediction linear(Vector3d position, Vector3d velocity, double confidence) {
        Vector3d p0 = new Vector3d(position);
        Vector3d velocityPerTick = new Vector3d(velocity);
        return new FireControlPrediction(
            FireControlPrediction.Model.LINEAR,
            confidence,
            0.0,
            linearTrack(p0, velocityPerTick),
            p0,
            velocityPerTick
        );
    }

    private static @NotNull Fit fit(@NotNull List<TargetObservation> history, @NotNull Config config) {
        Vector3d omegaNumerator = new Vector3d();
        double omegaDenominator = 0.0;
        double totalTurn = 0.0;
        int intervals = 0;
        for (int i = 1; i < history.size(); i++) {
            TargetObservation previous = history.get(i - 1);
            TargetObservation current = history.get(i);
            double dt = (current.gameTick() - previous.gameTick()) / 20.0;
            // Pairs with equal or decreasing ticks are skipped, since they would divide by zero or
            // by a negative dt.
            if (dt <= EPSILON) continue;
            Vector3d vp = new Vector3d(previous.velocity()).mul(20.0);
            Vector3d vc = new Vector3d(current.velocity()).mul(20.0);
            Vector3d midpoint = vp.add(vc, new Vector3d()).mul(0.5);
            double midpointSq = midpoint.lengthSquared();
            // A near-stationary midpoint has no direction to turn about.
            if (midpointSq <= EPSILON) continue;
            Vector3d acceleration = vc.sub(vp, new Vector3d()).div(dt);
            // m × a / |m|² is the angular velocity perpendicular to m whose cross product with m
            // gives the part of a perpendicular to m; any acceleration along the track is dropped,
            // matching a turn that keeps its speed.
            Vector3d omega = midpoint.cross(acceleration, new Vector3d()).div(midpointSq);
            // Weighting by speed times dt, roughly the distance flown in the interval, favours
            // fast and long intervals.
            double weight = Math.sqrt(midpointSq) * dt;
            omegaNumerator.fma(weight, omega);
            omegaDenominator += weight;
            // totalTurn adds up the angle between each pair's velocities, in radians.
            totalTurn += angle(vp, vc);
            intervals++;
        }
        if (intervals == 0 || omegaDenominator <= EPSILON) return Fit.invalid();
        Vector3d omega = omegaNumerator.div(omegaDenominator);
        double angularSpeed = omega.length();
        TargetObservation latest = history.getLast();
        double residualRatio = residualRatio(history, omega);
        // With minimumSamples 5, five samples give 1/3, six give 2/3, and seven or more give 1.
        double sampleQuality = clamp01((history.size() - config.minimumSamples() + 1.0) / 3.0);
        double turnQuality = clamp01(Math.toDegrees(totalTurn)
            / Math.max(EPSILON, config.minimumTurnDegrees()));
        double angularQuality = clamp01(Math.toDegrees(angularSpeed)
            / Math.max(EPSILON, config.minimumAngularSpeedDegreesPerSecond()));
        double residualQuality = clamp01(1.0 - residualRatio
            / Math.max(EPSILON, config.maximumResidualRatio()));
        // Each factor lies in [0, 1] and they multiply. For example, six samples (2/3), full turn
        // and rate scores, and a residual of 0.15 against a 0.75 limit (0.8) give about 0.533.
        double confidence = sampleQuality * turnQuality * angularQuality * residualQuality;
        // Validity uses the hard thresholds, so an invalid fit can still carry nonzero confidence;
        // predict falls back to linear in either case.
        boolean valid = Math.toDegrees(totalTurn) >= config.minimumTurnDegrees()
            && Math.toDegrees(angularSpeed) >= config.minimumAngularSpeedDegreesPerSecond()
            && residualRatio <= config.maximumResidualRatio();
        return new Fit(omega, confidence, residualRatio, valid);
    }

    /**
     * Compares the acceleration omega × m predicted by the fit with each observed acceleration,
     * and divides the mean error by the mean acceleration.
     */
    private static double residualRatio(List<TargetObservation> history, Vector3d omega) {
        double residual = 0.0;
        double acceleration = 0.0;
        double averageSpeed = 0.0;
        int intervals = 0;
        for (int i = 1; i < history.size(); i++) {
            TargetObservation previous = history.get(i - 1);
            TargetObservation current = history.get(i);
            double dt = (current.gameTick() - previous.gameTick()) / 20.0;
            if (dt <= EPSILON) continue;
            Vector3d vp = new Vector3d(previous.velocity()).mul(20.0);
            Vector3d vc = new Vector3d(current.velocity()).mul(20.0);
            Vector3d midpoint = vp.add(vc, new Vector3d()).mul(0.5);
            // Unlike fit, this pass does not skip zero midpoints, so they count toward the mean
            // speed.
            averageSpeed += midpoint.length();
            intervals++;
        }
        // No usable interval gives an infinite ratio, which fails every maximumResidualRatio.
        if (intervals == 0) return Double.POSITIVE_INFINITY;
        averageSpeed /= intervals;
        double averageOmega = omega.length();
        for (int i = 1; i < history.size(); i++) {
            TargetObservation previous = history.get(i - 1);
            TargetObservation current = history.get(i);
            double dt = (current.gameTick() - previous.gameTick()) / 20.0;
            if (dt <= EPSILON) continue;
            Vector3d vp = new Vector3d(previous.velocity()).mul(20.0);
            Vector3d vc = new Vector3d(current.velocity()).mul(20.0);
            Vector3d midpoint = vp.add(vc, new Vector3d()).mul(0.5);
            Vector3d observed = vc.sub(vp, new Vector3d()).div(dt);
            Vector3d predicted = omega.cross(midpoint, new Vector3d());
            residual += predicted.distance(observed);
            // Each denominator term is at least mean speed times turn rate, the centripetal
            // acceleration of the fitted turn, so near-zero observed accelerations do not inflate
            // the ratio.
            acceleration += Math.max(observed.length(), averageSpeed * averageOmega);
        }
        residual /= intervals;
        acceleration /= intervals;
        // The 1e-3 floor avoids dividing by zero when the fitted rate and all accelerations are
        // zero.
        return residual / Math.max(acceleration, 1e-3);
    }

    private static @NotNull PredictedTrack linearTrack(Vector3d p0, Vector3d velocityPerTick) {
        Vector3d position = new Vector3d(p0);
        Vector3d velocity = new Vector3d(velocityPerTick);
        return new PredictedTrack() {
            @Override
            public @NotNull Vector3d positionAt(double timeTicks) {
                // Negative times hold the start position.
                return new Vector3d(position).fma(Math.max(0.0, timeTicks), velocity);
            }

            @Override
            public @NotNull Vector3d velocityAt(double timeTicks) {
                return new Vector3d(velocity);
            }

            @Override
            public @NotNull Vector3d accelerationAt(double timeTicks) {
                return new Vector3d();
            }
        };
    }

    private static @NotNull PredictedTrack helixTrack(Vector3d p0, Vector3d v0, Vector3d omega) {
        Vector3d startPosition = new Vector3d(p0);
        Vector3d startVelocity = new Vector3d(v0);
        Vector3d angularVelocity = new Vector3d(omega);
        return new PredictedTrack() {
            @Override
            public @NotNull Vector3d positionAt(double timeTicks) {
                // Ticks become seconds for the helix formulas, and velocity is divided by 20 to
                // return to blocks per tick.
                return helixPosition(startPosition, startVelocity, angularVelocity,
                    Math.max(0.0, timeTicks) / 20.0);
            }

            @Override
            public @NotNull Vector3d velocityAt(double timeTicks) {
                return helixVelocity(startVelocity, angularVelocity, Math.max(0.0, timeTicks) / 20.0)
                    .div(20.0);
            }

            @Override
            public @NotNull Vector3d accelerationAt(double timeTicks) {
                Vector3d velocityPerSecond = helixVelocity(startVelocity, angularVelocity,
                    Math.max(0.0, timeTicks) / 20.0);
                // omega × v is in blocks per second²; dividing by 20² = 400 gives blocks per
                // tick².
                return angularVelocity.cross(velocityPerSecond, new Vector3d()).div(400.0);
            }
        };
    }

    /**
     * Integrates the rotation of the velocity about omega: the component along the axis advances
     * linearly, while the perpendicular component traces a circle of radius |perpendicular| /
     * |omega|.
     */
    private static @NotNull Vector3d helixPosition(
        Vector3d p0,
        Vector3d v0,
        Vector3d omega,
        double seconds
    ) {
        double angularSpeed = omega.length();
        // A zero rate reduces to straight-line motion, since the sin/ω terms would divide by zero.
        if (angularSpeed <= EPSILON) return new Vector3d(p0).fma(seconds, v0);
        Vector3d unit = omega.div(angularSpeed, new Vector3d());
        Vector3d parallel = unit.mul(v0.dot(unit), new Vector3d());
        Vector3d perpendicular = v0.sub(parallel, new Vector3d());
        Vector3d crossVelocity = unit.cross(perpendicular, new Vector3d());
        double angle = angularSpeed * seconds;
        // After a quarter turn (angle π/2), the position has gained perpendicular/ω and (axis ×
        // perpendicular)/ω, one radius along each.
        return new Vector3d(p0)
            .fma(seconds, parallel)
            .fma(Math.sin(angle) / angularSpeed, perpendicular)
            .fma((1.0 - Math.cos(angle)) / angularSpeed, crossVelocity);
    }

    /**
     * Rotates the perpendicular velocity by the angle about the axis and keeps the parallel part,
     * so the speed stays |v0|.
     */
    private static @NotNull Vector3d helixVelocity(Vector3d v0, Vector3d omega, double seconds) {
        double angularSpeed = omega.length();
        if (angularSpeed <= EPSILON) return new Vector3d(v0);
        Vector3d unit = omega.div(angularSpeed, new Vector3d());
        Vector3d parallel = unit.mul(v0.dot(unit), new Vector3d());
        Vector3d perpendicular = v0.sub(parallel, new Vector3d());
        Vector3d crossVelocity = unit.cross(perpendicular, new Vector3d());
        double angle = angularSpeed * seconds;
        return parallel.fma(Math.cos(angle), perpendicular).fma(Math.sin(angle), crossVelocity);
    }

    private static double angle(Vector3d a, Vector3d b) {
        // Near-zero vectors count as no turn instead of producing an undefined angle.
        if (a.lengthSquared() <= EPSILON || b.lengthSquared() <= EPSILON) return 0.0;
        return a.angle(b);
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    private record Fit(@NotNull Vector3d omega, double confidence, double residualRatio, boolean valid) {
        private static @NotNull Fit invalid() {
            // An invalid fit reports zero confidence and an infinite residual.
            return new Fit(new Vector3d(), 0.0, Double.POSITIVE_INFINITY, false);
        }

        @Override
        public @NotNull Vector3d omega() {
            return omega;
        }
    }
}
