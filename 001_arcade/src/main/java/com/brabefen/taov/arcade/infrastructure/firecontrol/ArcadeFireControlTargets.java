/*
 * Exposes the active match's actors to the shared fire-control system and answers label and
 * relation questions about their bodies. register hooks three callbacks into the core resolvers
 * and providers. Each of them reaches the match through ArcadeServerHosts and the host's active
 * match, and yields an empty result when there is no host or no active match. discover builds one
 * candidate per live actor with a loaded body and leaves out the observer's own actor. Labels come
 * from normalized actor tags, and relations come from actor identity and deployment teams.
 */
package com.brabefen.taov.arcade.infrastructure.firecontrol;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.arcade.infrastructure.server.ArcadeServerHosts;
import com.brabefen.taov.arcade.runtime.match.MatchRuntime;
import com.brabefen.taov.arcade.runtime.match.state.ActorState;
import com.brabefen.taov.arcade.runtime.match.state.BodyLifecycle;
import com.brabefen.taov.arcade.runtime.match.state.BodyState;
import com.brabefen.taov.arcade.runtime.tag.ArcadeTag;
import com.brabefen.taov.core.firecontrol.FireControlResolvers;
import com.brabefen.taov.core.firecontrol.FireControlTargetCandidate;
import com.brabefen.taov.core.firecontrol.FireControlTargetProviders;
import com.brabefen.taov.core.firecontrol.TargetCandidateProvider;
import com.brabefen.taov.core.firecontrol.TargetLabel;
import com.brabefen.taov.core.firecontrol.TargetReference;
import com.brabefen.taov.core.firecontrol.TargetRelation;
import com.brabefen.taov.core.firecontrol.TargetRelationResolver;
import com.brabefen.taov.core.firecontrol.TargetTrackKey;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;
import org.joml.Vector3d;

public final class ArcadeFireControlTargets {
    private static final ResourceLocation SOURCE_ID = TaovArcade.id("actor");

    public static final ResourceLocation AIR_ONLY_PROFILE_ID = TaovArcade.id("air-only");

    public static final ResourceLocation SEA_ONLY_PROFILE_ID = TaovArcade.id("sea-only");

    public static final TargetLabel AIR_LABEL = new TargetLabel(ResourceLocation.fromNamespaceAndPath("arcade", "air"));

    public static final TargetLabel SEA_LABEL = new TargetLabel(ResourceLocation.fromNamespaceAndPath("arcade", "sea"));

    /**
     * A candidate expires this many ticks after the query tick: a query at tick 1000 gives an
     * expiry of 1040.
     */
    private static final long CANDIDATE_LEASE_TICKS = 40L;

    private static boolean registered;

    private ArcadeFireControlTargets() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        FireControlResolvers.registerBodyLabels(ArcadeFireControlTargets::labelsForBody);
        FireControlResolvers.registerRelation(ArcadeFireControlTargets::relation);
        FireControlTargetProviders.register(ArcadeFireControlTargets::discover);
    }

    private static @NotNull Collection<FireControlTargetCandidate> discover(
            @NotNull TargetCandidateProvider.Query query
    ) {
        MatchRuntime<?> match = ArcadeServerHosts.find(query.level().getServer())
                .flatMap(host -> host.runtime().activeMatch())
                .orElse(null);
        if (match == null) {
            return List.of();
        }
        return match.state().actors().actors().stream()
                .filter(actor -> !actor.isDeleted() && actor.hasLoadedBody())
                .filter(actor -> query.observerBodyId()
                        .map(observer -> actor.body(observer).isEmpty())
                        .orElse(true))
                .map(actor -> candidate(query, actor))
                .toList();
    }

    private static @NotNull FireControlTargetCandidate candidate(
            @NotNull TargetCandidateProvider.Query query,
            @NotNull ActorState actor
    ) {
        // Aims at the anchor body when it is LOADED, otherwise at the first LOADED body in
        // bodies(). orElseThrow throws NoSuchElementException if none is loaded, and discover's
        // hasLoadedBody filter is relied on to prevent that.
        UUID targetBodyId = actor.body(actor.anchorBodyId())
                .filter(body -> body.lifecycle() == BodyLifecycle.LOADED)
                .map(BodyState::bodyId)
                .orElseGet(() -> actor.bodies().stream()
                        .filter(body -> body.lifecycle() == BodyLifecycle.LOADED)
                        .findFirst()
                        .orElseThrow()
                        .bodyId());
        // The reference points at the body-local origin (zero offset) in the query's dimension.
        TargetReference reference = new TargetReference.BodyLocal(
                query.dimension().location(),
                targetBodyId,
                new Vector3d()
        );
        // Goes through the shared resolver registry, which includes relation below; NEUTRAL is
        // used when no answer comes back.
        TargetRelation relation = FireControlResolvers.relation(new TargetRelationResolver.Query(
                query.level(),
                query.observerBodyId(),
                reference,
                query.gameTick()
        )).orElse(TargetRelation.NEUTRAL);
        // Stable track id derived from the actor id
        long trackId = UUID.nameUUIDFromBytes(actor.actorId().value().getBytes(StandardCharsets.UTF_8))
                .getLeastSignificantBits();
        // The track id keeps only the low 64 bits of the name-based UUID hashed from the UTF-8
        // actor id, so repeated queries for one actor map to the same track.
        return new FireControlTargetCandidate(
                new TargetTrackKey(SOURCE_ID, trackId),
                query.dimension(),
                reference,
                labels(actor.tags()),
                relation,
                100.0D,
                query.gameTick() + CANDIDATE_LEASE_TICKS
        );
    }

    /**
     * Bodies owned by an actor of the active match get that actor's tag labels; any other body
     * gets an empty set.
     */
    private static @NotNull Set<TargetLabel> labelsForBody(
            @NotNull ServerLevel level,
            @NotNull UUID bodyId,
            long gameTick
    ) {
        return actorForBody(level, bodyId)
                .map(actor -> labels(actor.tags()))
                .orElse(Set.of());
    }

    /**
     * Rules are checked in order. A target that is not BodyLocal, or whose body has no actor, gets
     * no answer. A missing observer actor gives NEUTRAL, and the same actor gives ALLY. When both
     * actors have a deployment team, equal teams give ALLY and different teams give HOSTILE;
     * otherwise the result is NEUTRAL. Example: observer team red and target team blue give
     * HOSTILE, while a target with no team gives NEUTRAL.
     */
    private static @NotNull Optional<TargetRelation> relation(
            @NotNull TargetRelationResolver.Query query
    ) {
        if (!(query.target() instanceof TargetReference.BodyLocal targetRef)) {
            return Optional.empty();
        }
        ActorState targetActor = actorForBody(query.level(), targetRef.bodyId()).orElse(null);
        if (targetActor == null) {
            return Optional.empty();
        }
        ActorState observerActor = query.observerBodyId()
                .flatMap(bodyId -> actorForBody(query.level(), bodyId))
                .orElse(null);
        if (observerActor == null) {
            return Optional.of(TargetRelation.NEUTRAL);
        }
        if (observerActor.actorId().equals(targetActor.actorId())) {
            return Optional.of(TargetRelation.ALLY);
        }
        if (observerActor.deploymentTeamId().isPresent() && targetActor.deploymentTeamId().isPresent()) {
            return Optional.of(observerActor.deploymentTeamId().get().equals(targetActor.deploymentTeamId().get())
                    ? TargetRelation.ALLY
                    : TargetRelation.HOSTILE);
        }
        return Optional.of(TargetRelation.NEUTRAL);
    }

    private static @NotNull Optional<ActorState> actorForBody(
            ServerLevel level,
            UUID bodyId
    ) {
        return ArcadeServerHosts.find(level.getServer())
                .flatMap(host -> host.runtime().activeMatch())
                .flatMap(match -> match.state().actors().actorByBodyId(bodyId));
    }

    /**
     * Collected into an unmodifiable set, so two tags that normalize to the same id produce one
     * label.
     */
    private static @NotNull Set<TargetLabel> labels(Collection<ArcadeTag> tags) {
        return tags.stream()
                .map(ArcadeFireControlTargets::label)
                .collect(Collectors.toUnmodifiableSet());
    }

    private static @NotNull TargetLabel label(ArcadeTag tag) {
        // Example: the tag " Air Unit " trims and lowercases to "air unit", has no colon, and
        // becomes TaovArcade.id("air_unit"). The tag "arcade:air" is parsed as given and matches
        // AIR_LABEL's id.
        String value = tag.value().trim().toLowerCase(Locale.ROOT);
        ResourceLocation id = value.contains(":")
                ? ResourceLocation.tryParse(value)
                : TaovArcade.id(value.replaceAll("[^a-z0-9/._-]", "_"));
        // tryParse gives null for a colon form it cannot parse, such as "a:b:c", and that falls
        // back to the "invalid" label.
        return new TargetLabel(id == null ? TaovArcade.id("invalid") : id);
    }
}
