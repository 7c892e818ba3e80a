/*
 * Converts the projectile library's hit and explosion events into BodyHitFact values and publishes
 * them to the server's arcade host. A projectile hit gives at most one fact; an explosion gives
 * one per damaged body. Both kinds need the attacker body UUID, stored as a string under
 * TAG_SOURCE_BODY in the projectile's transient data. Both also use destroyed block mass as the
 * damage amount. The package-visible conversion methods keep no state and never publish;
 * publishing is left to the two listeners, which register adds once.
 */
package com.brabefen.taov.arcade.infrastructure.shaolib;

import com.brabefen.shaolib.api.block.BlockMassSnapshot;
import com.brabefen.shaolib.api.explosion.ExplosionBodyDamage;
import com.brabefen.shaolib.api.explosion.ExplosionEvent;
import com.brabefen.shaolib.api.projectile.event.ProjectileHitEvent;
import com.brabefen.shaolib.api.projectile.trace.ProjectileTraceSnapshot;
import com.brabefen.shaolib.api.projectile.transientdata.ProjectileTransients;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.fact.BodyHitFact;
import com.brabefen.taov.arcade.runtime.fact.BodyHitSourceHint;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

public final class ShaolibProjectileHitFactSource {
    /**
     * Transient-data key whose string value is the UUID of the firing body.
     */
    private static final String TAG_SOURCE_BODY = "TaovAirWeaponSourceBody";
    private static boolean registered;

    private ShaolibProjectileHitFactSource() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        NeoForge.EVENT_BUS.addListener(ShaolibProjectileHitFactSource::onProjectileHit);
        NeoForge.EVENT_BUS.addListener(ShaolibProjectileHitFactSource::onExplosion);
    }

    private static void onProjectileHit(ProjectileHitEvent event) {
        fact(event).ifPresent(fact ->
                ArcadeServerHosts.find(event.level().getServer()).ifPresent(host -> host.publish(fact))
        );
    }

    private static void onExplosion(ExplosionEvent event) {
        List<BodyHitFact> facts = facts(event);
        // An empty result skips the host lookup entirely.
        if (facts.isEmpty()) {
            return;
        }
        ArcadeServerHosts.find(event.level().getServer()).ifPresent(host ->
                facts.forEach(host::publish)
        );
    }

    /**
     * Only a definite BODY_BLOCK hit counts, and impacts reported as UNCERTAIN are dropped.
     */
    static Optional<BodyHitFact> fact(ProjectileHitEvent event) {
        if (event == null
                || event.kind() != ProjectileHitEvent.Kind.BODY_BLOCK
                || event.impactResult() == ProjectileHitEvent.ImpactResult.UNCERTAIN) {
            return Optional.empty();
        }
        UUID targetBodyId = event.bodyId().orElse(null);
        if (targetBodyId == null) {
            return Optional.empty();
        }
        // A projectile without the tag, or with malformed UUID text, produces no fact.
        UUID attackerBodyId = sourceBodyId(ProjectileTransients.tagCopy(event.projectileId())).orElse(null);
        if (attackerBodyId == null) {
            return Optional.empty();
        }
        // Damage is the mass of the destroyed block. No destroyed block, a NaN or infinite mass,
        // or a mass of zero or less all become 0.0, which returns empty.
        double damage = event.destroyedBlock()
                .map(BlockMassSnapshot::massOrZero)
                .filter(value -> Double.isFinite(value) && value > 0.0D)
                .orElse(0.0D);
        if (damage <= 0.0D) {
            return Optional.empty();
        }
        return Optional.of(new BodyHitFact(
                targetBodyId,
                Optional.empty(),
                Optional.of(attackerBodyId),
                damage,
                sourceHint(event.impactVelocity())
        ));
    }

    /**
     * Packs the velocity components into a hint, and returns empty for a null velocity or when the
     * hint's hasAny reports false.
     */
    static Optional<BodyHitSourceHint> sourceHint(Vec3 impactVelocity) {
        if (impactVelocity == null) {
            return Optional.empty();
        }
        return Optional.of(BodyHitSourceHint.impactVelocity(
                        impactVelocity.x,
                        impactVelocity.y,
                        impactVelocity.z
                ))
                .filter(BodyHitSourceHint::hasAny);
    }

    static List<BodyHitFact> facts(ExplosionEvent event) {
        if (event == null) {
            return List.of();
        }
        // Explosions with no projectile trace give no facts, because the attacker tag is read from
        // the trace's transient data.
        return event.projectileTrace()
                .map(ProjectileTraceSnapshot::transientData)
                .map(sourceTag -> explosionFacts(sourceTag, event.bodyDamages()))
                .orElse(List.of());
    }

    static List<BodyHitFact> explosionFacts(CompoundTag sourceTag, List<ExplosionBodyDamage> bodyDamages) {
        UUID attackerBodyId = sourceBodyId(sourceTag).orElse(null);
        // Without an attacker, or with no body damages, the result is an immutable empty list.
        if (attackerBodyId == null || bodyDamages == null || bodyDamages.isEmpty()) {
            return List.of();
        }
        // Null entries and non-finite or non-positive destroyed masses are dropped. Each remaining
        // entry becomes one fact for its body, with its mass as the damage, in the original order.
        return bodyDamages.stream()
                .filter(Objects::nonNull)
                .filter(damage -> Double.isFinite(damage.destroyedBlockMass())
                        && damage.destroyedBlockMass() > 0.0D)
                .map(damage -> new BodyHitFact(
                        damage.bodyId(),
                        Optional.empty(),
                        Optional.of(attackerBodyId),
                        damage.destroyedBlockMass()
                ))
                .toList();
    }

    static Optional<UUID> sourceBodyId(CompoundTag tag) {
        // A missing tag or key gives empty. So does text that UUID.fromString rejects with
        // IllegalArgumentException.
        if (tag == null || !tag.contains(TAG_SOURCE_BODY)) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(tag.getString(TAG_SOURCE_BODY)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
