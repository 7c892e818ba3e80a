/*
 * Holds an acoustic profile: a list of sound layers plus a distance curve and tuning numbers for
 * volume, mounting, Doppler, smoothing and source limits. The compact constructor throws
 * IllegalArgumentException for invalid gains and clamps the remaining numbers into range, so every
 * instance built already meets those bounds. Each Layer gets its volume and pitch either from a
 * constant or by sampling a curve at a named control value read through ControlValues.
 */
package com.brabefen.taov.arcade.acoustic.client;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public record AcousticProfile(
        List<Layer> layers,
        AcousticCurve distanceCurve,
        double masterVolume,
        double mountedVolumeMultiplier,
        double mountedPitchMultiplier,
        double dopplerStrength,
        double dopplerPitchMin,
        double dopplerPitchMax,
        int volumeAttackTicks,
        int volumeReleaseTicks,
        int pitchTicks,
        int dopplerVelocityTicks,
        int definitionRemovalFadeTicks,
        int unresolvedSourceFadeTicks,
        double minimumRotorOmega,
        double multiSourceNormalization,
        int maxConcurrentJets,
        int maxConcurrentMotors
) {

    public AcousticProfile {
        // A null list becomes empty; List.copyOf makes an immutable copy, so later changes to the
        // caller's list don't reach the profile, and it throws on null elements.
        layers = List.copyOf(layers == null ? List.of() : layers);
        Objects.requireNonNull(distanceCurve, "distanceCurve");
        masterVolume = nonNegative(masterVolume, "masterVolume");
        mountedVolumeMultiplier = nonNegative(mountedVolumeMultiplier, "mountedVolumeMultiplier");
        mountedPitchMultiplier = positive(mountedPitchMultiplier, "mountedPitchMultiplier");
        // Strength is clamped rather than rejected: 3.0 becomes 2.0 and a non-finite value becomes
        // 0.
        dopplerStrength = clamp(dopplerStrength, 0.0, 2.0);
        dopplerPitchMin = positive(dopplerPitchMin, "dopplerPitchMin");
        // Max is raised to at least min, so a clamp given as [1.2, 1.0] becomes [1.2, 1.2] instead
        // of an empty range.
        dopplerPitchMax = Math.max(dopplerPitchMin, positive(dopplerPitchMax, "dopplerPitchMax"));
        volumeAttackTicks = ticks(volumeAttackTicks);
        volumeReleaseTicks = ticks(volumeReleaseTicks);
        pitchTicks = ticks(pitchTicks);
        dopplerVelocityTicks = ticks(dopplerVelocityTicks);
        definitionRemovalFadeTicks = ticks(definitionRemovalFadeTicks);
        unresolvedSourceFadeTicks = ticks(unresolvedSourceFadeTicks);
        minimumRotorOmega = nonNegative(minimumRotorOmega, "minimumRotorOmega");
        multiSourceNormalization = clamp(multiSourceNormalization, 0.0, 1.0);
        // At least one source of each kind is allowed; 0 or a negative limit becomes 1.
        maxConcurrentJets = Math.max(1, maxConcurrentJets);
        maxConcurrentMotors = Math.max(1, maxConcurrentMotors);
    }

    /**
     * One sound per source of kind sourceKind; whether volume and pitch come from a constant or a
     * curve is decided by whether the matching control name is null.
     */
    public record Layer(
            String id,
            String sourceKind,
            ResourceLocation sound,
            String volumeControl,
            AcousticCurve volumeCurve,
            double volumeConstant,
            String pitchControl,
            AcousticCurve pitchCurve,
            double pitchConstant
    ) {

        public Layer {
            id = requireText(id, "id");
            sourceKind = requireText(sourceKind, "sourceKind");
            Objects.requireNonNull(sound, "sound");
            volumeConstant = nonNegative(volumeConstant, "volumeConstant");
            pitchConstant = positive(pitchConstant, "pitchConstant");
            // A named control without a curve is rejected because volume() would have nothing to
            // sample; a curve without a control is accepted and simply never used.
            if (volumeControl != null && volumeCurve == null) {
                throw new IllegalArgumentException("volumeControl requires volumeCurve");
            }
            if (pitchControl != null && pitchCurve == null) {
                throw new IllegalArgumentException("pitchControl requires pitchCurve");
            }
        }

        public double volume(ControlValues controls) {
            // With no control the constant is returned and any curve is ignored; otherwise the
            // constant is unused and the curve is sampled at the control's current value.
            return volumeControl == null ? volumeConstant : volumeCurve.sample(controls.value(volumeControl));
        }

        public double pitch(ControlValues controls) {
            return pitchControl == null ? pitchConstant : pitchCurve.sample(controls.value(pitchControl));
        }
    }

    public interface ControlValues {

        double value(String control);
    }

    private static String requireText(String value, String field) {
        // Trims before checking, so "  " counts as blank and " a " is stored as "a"; null throws
        // NullPointerException carrying the field name.
        value = Objects.requireNonNull(value, field).trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException(field + " cannot be blank");
        }
        return value;
    }

    private static int ticks(int value) {
        // Tick counts are kept within 1–200, so 0 or a negative becomes 1 and 500 becomes 200; a
        // duration is never zero.
        return Math.min(200, Math.max(1, value));
    }

    private static double nonNegative(double value, String field) {
        // NaN and infinities are rejected along with negatives; zero is allowed.
        if (!Double.isFinite(value) || value < 0.0) {
            throw new IllegalArgumentException(field + " must be non-negative and finite");
        }
        return value;
    }

    private static double positive(double value, String field) {
        // Unlike nonNegative, zero is rejected here as well.
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IllegalArgumentException(field + " must be positive and finite");
        }
        return value;
    }

    private static double clamp(double value, double min, double max) {
        // Non-finite input falls back to the lower bound instead of throwing, so a NaN
        // multiSourceNormalization becomes 0.0.
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
