/*
 * Lists the fuze kinds by string id and turns each one, together with a fuze config, into a mapped
 * fuze from the shared mapper. Only the delayed-impact, timed and proximity kinds read a value
 * from the config.
 */
package com.brabefen.taov.weapons.content.creativemunition;

import com.brabefen.taov.weapons.air.shaolib.TaovShaolibFuzeMapper;

import org.jetbrains.annotations.NotNull;

public enum CreativeMunitionFuzeType {
    NONE("none"),
    IMPACT("impact"),
    DELAYED_IMPACT("delayed_impact"),
    TIMED("timed"),
    PROXIMITY("proximity");

    private final String id;

    CreativeMunitionFuzeType(String id) {
        this.id = id;
    }

    public @NotNull String id() {
        return id;
    }

    public @NotNull String translationKey() {
        return "gui.taov_weapons.creative_munition.fuze." + id;
    }

    /**
     * True exactly for the three kinds whose mappedFuze case reads a value from the config.
     */
    public boolean hasParameters() {
        return switch (this) {
            case DELAYED_IMPACT, TIMED, PROXIMITY -> true;
            default -> false;
        };
    }

    public @NotNull TaovShaolibFuzeMapper.MappedFuze mappedFuze(@NotNull CreativeMunitionFuzeConfig config) {
        return switch (this) {
            case NONE -> TaovShaolibFuzeMapper.MappedFuze.EMPTY;
            // A plain impact fuze is built as an impact-delay fuze with zero delay.
            case IMPACT -> TaovShaolibFuzeMapper.impactDelayFuze(0);
            case DELAYED_IMPACT -> TaovShaolibFuzeMapper.impactDelayFuze(config.delayedImpactTicks());
            case TIMED -> TaovShaolibFuzeMapper.timedImpactDelayFuze(config.timedTicks());
            case PROXIMITY -> TaovShaolibFuzeMapper.bodyOnlyProximityFuze(config.proximityRadius());
        };
    }

    public static @NotNull CreativeMunitionFuzeType byId(@NotNull String id) {
        for (CreativeMunitionFuzeType fuzeType : values()) {
            if (fuzeType.id.equals(id)) {
                return fuzeType;
            }
        }
        // Unknown ids fall back to NONE, which mappedFuze turns into the empty fuze.
        return NONE;
    }
}
