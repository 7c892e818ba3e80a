/*
 * Records the autonomy level a mount supports, the level it uses, and its capability flags. The
 * constructor defaults null levels to MANUAL_TRACK and caps the active level at the supported one
 * by ordinal. It then forces flags on from the capped level: AUTO_AIM sets tracking and lead,
 * AUTO_RELOAD adds loading, and AUTO_FIRE adds firing. Example: supported AUTO_RELOAD with active
 * AUTO_FIRE becomes AUTO_RELOAD, so canFireIndependently stays as passed.
 */
package com.brabefen.taov.core.cannon.mount;

public record CannonAutonomySnapshot(
        CannonAutonomyLevel supportedLevel,
        CannonAutonomyLevel activeLevel,
        boolean canTrackIndependently,
        boolean canLoadIndependently,
        boolean canSolveLeadIndependently,
        boolean canFireIndependently
) {
    public static final CannonAutonomySnapshot MANUAL = new CannonAutonomySnapshot(
            CannonAutonomyLevel.MANUAL_TRACK,
            CannonAutonomyLevel.MANUAL_TRACK,
            false,
            false,
            false,
            false
    );

    public CannonAutonomySnapshot {
        supportedLevel = supportedLevel == null ? CannonAutonomyLevel.MANUAL_TRACK : supportedLevel;
        activeLevel = activeLevel == null ? CannonAutonomyLevel.MANUAL_TRACK : activeLevel;

        if (activeLevel.ordinal() > supportedLevel.ordinal()) {
            activeLevel = supportedLevel;
        }

        canTrackIndependently = canTrackIndependently || activeLevel.ordinal() >= CannonAutonomyLevel.AUTO_AIM.ordinal();
        canLoadIndependently = canLoadIndependently || activeLevel.ordinal() >= CannonAutonomyLevel.AUTO_RELOAD.ordinal();
        canSolveLeadIndependently = canSolveLeadIndependently || activeLevel.ordinal() >= CannonAutonomyLevel.AUTO_AIM.ordinal();
        canFireIndependently = canFireIndependently || activeLevel.ordinal() >= CannonAutonomyLevel.AUTO_FIRE.ordinal();
    }
}
