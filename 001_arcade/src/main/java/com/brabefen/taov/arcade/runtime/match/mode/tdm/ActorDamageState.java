/*
 * Accumulates the damage one actor takes during a match and decides when that actor counts as
 * destroyed. Credited hits and structural damage both add to effectiveDamage, which is compared
 * with initialMass times an explode ratio to set destroyedTick. Credited hits are also tallied per
 * player, team and disposition, and source-actor damage is kept separately. Destruction freezes
 * the most recently remembered DestroyAttribution, and later phases are stamped once by
 * markDestroySettled and markDestroyCleaned. After destruction, destroyScorePool turns the
 * weighted credits into a score capped by the actor's mass.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.identity.ActorId;
import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public final class ActorDamageState {
    private final ActorId actorId;
    /**
     * Holds one entry per distinct player, team and disposition; repeat hits with the same triple
     * are summed, and insertion order is kept.
     */
    private final LinkedHashMap<DamageCreditKey, DamageCredit> damageCreditsByKey = new LinkedHashMap<>();
    private final LinkedHashMap<ActorId, Double> damageBySourceActor = new LinkedHashMap<>();
    /**
     * Stays zero until rememberInitialMass accepts a value; while it is zero the destroy threshold
     * is zero, so damage alone never destroys the actor.
     */
    private double initialMass;
    private double effectiveDamage;
    private double creditedHitDamage;
    private double hostileHitDamage;
    private double mixedHitDamage;
    private double friendlyHitDamage;
    private double neutralHitDamage;
    private double structuralDamage;
    /**
     * -1 means the tick has not happened; the setters clamp real ticks to at least 0, so the >= 0
     * checks in destroyed() and its siblings are reliable.
     */
    private long lastHitTick = -1L;
    private long destroyedTick = -1L;
    private long destroySettledTick = -1L;
    private long destroyCleanedTick = -1L;
    /**
     * lastDamageAttribution follows the latest remembered hit; destroyAttribution is copied from
     * it once destruction happens and then stays fixed.
     */
    private DestroyAttribution lastDamageAttribution;
    private DestroyAttribution destroyAttribution;

    public ActorDamageState(ActorId actorId) {
        this.actorId = Objects.requireNonNull(actorId, "actorId");
    }

    public ActorId actorId() {
        return actorId;
    }

    public double initialMass() {
        return initialMass;
    }

    public double effectiveDamage() {
        return effectiveDamage;
    }

    public double totalDamage() {
        return effectiveDamage;
    }

    public double creditedHitDamage() {
        return creditedHitDamage;
    }

    public double hostileHitDamage() {
        return hostileHitDamage;
    }

    public double mixedHitDamage() {
        return mixedHitDamage;
    }

    public double friendlyHitDamage() {
        return friendlyHitDamage;
    }

    public double neutralHitDamage() {
        return neutralHitDamage;
    }

    public double structuralDamage() {
        return structuralDamage;
    }

    /**
     * Merges the per-key credits into one per player: damage is summed, the first entry's team is
     * kept, and differing dispositions collapse to MIXED. For example, HOSTILE 30 and FRIENDLY 10
     * for one player give MIXED 40.
     */
    public Map<UUID, DamageCredit> damageCreditsByPlayer() {
        LinkedHashMap<UUID, DamageCredit> byPlayer = new LinkedHashMap<>();
        damageCreditsByKey.values().forEach(credit -> byPlayer.merge(
                credit.playerId(),
                credit,
                (previous, next) -> new DamageCredit(
                        previous.playerId(),
                        previous.teamId(),
                        previous.disposition() == next.disposition() ? previous.disposition() : TdmDamageDisposition.MIXED,
                        previous.damage() + next.damage()
                )
        ));
        return Collections.unmodifiableMap(byPlayer);
    }

    public List<DamageCredit> damageCredits() {
        return List.copyOf(damageCreditsByKey.values());
    }

    public long lastHitTick() {
        return lastHitTick;
    }

    public long wreckedTick() {
        return destroyedTick;
    }

    public boolean wrecked() {
        return destroyed();
    }

    public long destroyedTick() {
        return destroyedTick;
    }

    public boolean destroyed() {
        return destroyedTick >= 0L;
    }

    public long destroySettledTick() {
        return destroySettledTick;
    }

    public boolean destroySettled() {
        return destroySettledTick >= 0L;
    }

    public long destroyCleanedTick() {
        return destroyCleanedTick;
    }

    public boolean destroyCleaned() {
        return destroyCleanedTick >= 0L;
    }

    /**
     * Returns a read-only view over the live map, so later recordSourceActorDamage calls show
     * through it.
     */
    public Map<ActorId, Double> damageBySourceActor() {
        return Collections.unmodifiableMap(damageBySourceActor);
    }

    /**
     * Sums damage per source actor and ignores null sources and invalid amounts; this total feeds
     * neither effectiveDamage nor destruction.
     */
    public void recordSourceActorDamage(ActorId sourceActorId, double damage) {
        if (sourceActorId == null || !validDamage(damage)) {
            return;
        }
        damageBySourceActor.merge(sourceActorId, damage, Double::sum);
    }

    public Optional<DestroyAttribution> destroyAttribution() {
        return Optional.ofNullable(destroyAttribution);
    }

    /**
     * Remember the attribution before recording the damage of the same hit. If that hit destroys
     * the actor, the attribution remembered at that moment is frozen, and a later call is then
     * ignored. If the actor was destroyed before any attribution existed, this call fills it in.
     */
    public void rememberLastDamageAttribution(DestroyAttribution attribution) {
        if (attribution == null || destroyed() && destroyAttribution != null) {
            return;
        }
        lastDamageAttribution = attribution;
        freezeDestroyAttribution();
    }

    /**
     * Only the first finite positive mass is kept, so the destroy threshold cannot move once it is
     * set.
     */
    public void rememberInitialMass(double initialMass) {
        if (this.initialMass > 0.0D || !Double.isFinite(initialMass) || initialMass <= 0.0D) {
            return;
        }
        this.initialMass = initialMass;
    }

    public void recordDamage(
            double damage,
            long gameTick,
            double actorExplodeDamageMassRatio
    ) {
        recordStructuralDamage(damage, gameTick, actorExplodeDamageMassRatio);
    }

    public void recordCreditedHit(
            UUID playerId,
            TeamId teamId,
            TdmDamageDisposition disposition,
            double damage,
            long gameTick,
            double actorExplodeDamageMassRatio
    ) {
        // Invalid damage or a missing player or team drops the whole hit, leaving every total and
        // effectiveDamage unchanged.
        if (!validDamage(damage) || playerId == null || teamId == null) {
            return;
        }
        // A null disposition counts as NEUTRAL, which the credit key requires because it rejects
        // null.
        TdmDamageDisposition normalizedDisposition = disposition == null ? TdmDamageDisposition.NEUTRAL : disposition;
        creditedHitDamage += damage;
        switch (normalizedDisposition) {
            case HOSTILE -> hostileHitDamage += damage;
            case MIXED -> mixedHitDamage += damage;
            case FRIENDLY -> friendlyHitDamage += damage;
            case NEUTRAL -> neutralHitDamage += damage;
        }
        damageCreditsByKey.merge(
                new DamageCreditKey(playerId, teamId, normalizedDisposition),
                new DamageCredit(playerId, teamId, normalizedDisposition, damage),
                (previous, next) -> new DamageCredit(
                        playerId,
                        teamId,
                        normalizedDisposition,
                        previous.damage() + next.damage()
                )
        );
        recordEffectiveDamage(damage, gameTick, actorExplodeDamageMassRatio);
    }

    public void recordStructuralDamage(
            double damage,
            long gameTick,
            double actorExplodeDamageMassRatio
    ) {
        if (!validDamage(damage)) {
            return;
        }
        // Structural damage has no player credit, but it still counts toward destruction and is
        // added in full to the score pool before capping.
        structuralDamage += damage;
        recordEffectiveDamage(damage, gameTick, actorExplodeDamageMassRatio);
    }

    /**
     * Only the first call takes effect, and a negative tick is stored as 0 so that
     * destroySettled() still turns true; markDestroyCleaned follows the same rule.
     */
    public void markDestroySettled(long gameTick) {
        if (destroySettledTick < 0L) {
            destroySettledTick = Math.max(0L, gameTick);
        }
    }

    public void markDestroyCleaned(long gameTick) {
        if (destroyCleanedTick < 0L) {
            destroyCleanedTick = Math.max(0L, gameTick);
        }
    }

    /**
     * With multiplier 0.5, credits of HOSTILE 40, MIXED 30 and FRIENDLY 20 sum to 40 + 15 + 0 =
     * 55.
     */
    public double weightedDestroyCreditDamage(double mixedDestroyCreditMultiplier) {
        double total = 0.0D;
        for (DamageCredit credit : damageCreditsByKey.values()) {
            double weight = destroyCreditWeight(credit.disposition(), mixedDestroyCreditMultiplier);
            if (weight > 0.0D && credit.damage() > 0.0D) {
                total += credit.damage() * weight;
            }
        }
        return total;
    }

    /**
     * The base is weighted credit plus structural damage, capped by initialMass, or by
     * effectiveDamage when the mass is unknown. With initialMass 100, weighted credit 55 and
     * structural damage 20, the base is 75, and multiplier 2 gives 150. With structural damage 60
     * the sum of 115 is capped at 100, giving 200.
     */
    public double destroyScorePool(double destroyScoreMultiplier, double mixedDestroyCreditMultiplier) {
        if (!destroyed() || !Double.isFinite(destroyScoreMultiplier) || destroyScoreMultiplier <= 0.0D) {
            return 0.0D;
        }
        double weightedCreditDamage = weightedDestroyCreditDamage(mixedDestroyCreditMultiplier);
        if (weightedCreditDamage <= 0.0D) {
            return 0.0D;
        }
        double cap = initialMass > 0.0D ? initialMass : effectiveDamage;
        double base = Math.min(cap, weightedCreditDamage + structuralDamage);
        return Math.max(0.0D, base * destroyScoreMultiplier);
    }

    /**
     * HOSTILE counts fully, MIXED counts at the multiplier only if it is finite and positive, and
     * FRIENDLY, NEUTRAL and null never count.
     */
    public static double destroyCreditWeight(TdmDamageDisposition disposition, double mixedDestroyCreditMultiplier) {
        return switch (disposition == null ? TdmDamageDisposition.NEUTRAL : disposition) {
            case HOSTILE -> 1.0D;
            case MIXED -> Double.isFinite(mixedDestroyCreditMultiplier) && mixedDestroyCreditMultiplier > 0.0D
                    ? mixedDestroyCreditMultiplier
                    : 0.0D;
            case FRIENDLY, NEUTRAL -> 0.0D;
        };
    }

    /**
     * With initialMass 200 and ratio 0.5 the threshold is 100: hits of 60 and then 50 bring
     * effectiveDamage to 110, and destroyedTick becomes the second hit's tick. A zero mass or a
     * NaN or non-positive ratio gives no positive threshold, so nothing is destroyed.
     */
    private void recordEffectiveDamage(
            double damage,
            long gameTick,
            double actorExplodeDamageMassRatio
    ) {
        if (!Double.isFinite(damage) || damage <= 0.0D) {
            return;
        }
        effectiveDamage += damage;
        lastHitTick = Math.max(0L, gameTick);
        double threshold = initialMass * actorExplodeDamageMassRatio;
        if (!destroyed() && threshold > 0.0D && effectiveDamage >= threshold) {
            destroyedTick = lastHitTick;
            freezeDestroyAttribution();
        }
    }

    /**
     * Re-checks the threshold for the case where initialMass became known only after damage was
     * taken. It needs at least one hit and uses the last hit's tick, not the current tick.
     */
    public void refreshDestroyedFromEffectiveDamage(double actorExplodeDamageMassRatio) {
        if (destroyed() || lastHitTick < 0L || initialMass <= 0.0D
                || !Double.isFinite(actorExplodeDamageMassRatio)
                || actorExplodeDamageMassRatio <= 0.0D) {
            return;
        }
        double threshold = initialMass * actorExplodeDamageMassRatio;
        if (threshold > 0.0D && effectiveDamage >= threshold) {
            destroyedTick = lastHitTick;
            freezeDestroyAttribution();
        }
    }

    /**
     * Forces destruction regardless of damage and returns false without changes if the actor is
     * already destroyed. A given attribution is used as is; otherwise the last remembered one is
     * frozen.
     */
    public boolean markDestroyed(long gameTick, DestroyAttribution attribution) {
        if (destroyed()) {
            return false;
        }
        destroyedTick = Math.max(0L, gameTick);
        if (attribution != null) {
            destroyAttribution = attribution;
        } else {
            freezeDestroyAttribution();
        }
        return true;
    }

    /**
     * Credits the whole initialMass, or 1 when the mass is unknown. It raises creditedHitDamage,
     * the disposition total and weightedDestroyCreditDamage, but it leaves effectiveDamage,
     * lastHitTick and destruction untouched.
     */
    public void recordExternalDestroyCredit(UUID playerId, TeamId teamId, TdmDamageDisposition disposition) {
        if (playerId == null || teamId == null) {
            return;
        }
        TdmDamageDisposition normalizedDisposition = disposition == null ? TdmDamageDisposition.NEUTRAL : disposition;
        double credit = initialMass > 0.0D ? initialMass : 1.0D;
        damageCreditsByKey.merge(
                new DamageCreditKey(playerId, teamId, normalizedDisposition),
                new DamageCredit(playerId, teamId, normalizedDisposition, credit),
                (previous, next) -> new DamageCredit(
                        playerId,
                        teamId,
                        normalizedDisposition,
                        previous.damage() + next.damage()
                )
        );
        creditedHitDamage += credit;
        switch (normalizedDisposition) {
            case HOSTILE -> hostileHitDamage += credit;
            case MIXED -> mixedHitDamage += credit;
            case FRIENDLY -> friendlyHitDamage += credit;
            case NEUTRAL -> neutralHitDamage += credit;
        }
    }

    private void freezeDestroyAttribution() {
        if (destroyed() && destroyAttribution == null && lastDamageAttribution != null) {
            destroyAttribution = lastDamageAttribution;
        }
    }

    private static boolean validDamage(double damage) {
        return Double.isFinite(damage) && damage > 0.0D;
    }

    /**
     * Player and team are required; a non-finite or non-positive damage becomes 0 and a null
     * disposition becomes NEUTRAL.
     */
    public record DamageCredit(
            UUID playerId,
            TeamId teamId,
            TdmDamageDisposition disposition,
            double damage
    ) {
        public DamageCredit {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(teamId, "teamId");
            disposition = disposition == null ? TdmDamageDisposition.NEUTRAL : disposition;
            damage = Double.isFinite(damage) && damage > 0.0D ? damage : 0.0D;
        }
    }

    /**
     * A null source becomes empty and a null player list becomes an empty list; players is always
     * an immutable copy.
     */
    public record DestroyAttribution(
            Optional<ActorId> sourceActorId,
            List<DestroyPlayerCredit> players
    ) {
        public DestroyAttribution {
            sourceActorId = sourceActorId == null ? Optional.empty() : sourceActorId;
            players = players == null ? List.of() : List.copyOf(players);
        }

        public DestroyAttribution(ActorId sourceActorId, List<DestroyPlayerCredit> players) {
            this(Optional.ofNullable(sourceActorId), players);
        }
    }

    public record DestroyPlayerCredit(UUID playerId, TeamId teamId, TdmDamageDisposition disposition) {
        public DestroyPlayerCredit {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(teamId, "teamId");
            disposition = disposition == null ? TdmDamageDisposition.NEUTRAL : disposition;
        }
    }

    private record DamageCreditKey(UUID playerId, TeamId teamId, TdmDamageDisposition disposition) {
        private DamageCreditKey {
            Objects.requireNonNull(playerId, "playerId");
            Objects.requireNonNull(teamId, "teamId");
            Objects.requireNonNull(disposition, "disposition");
        }
    }
}
