/*
 * Describes a destroyed actor and the actors credited for it, each as a display name with an
 * optional player and team.
 */
package com.brabefen.taov.arcade.runtime.match.mode.tdm;

import com.brabefen.taov.arcade.runtime.identity.TeamId;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

public record TdmActorDestroyNotice(
    ActorMention destroyed,
    List<ActorMention> contributors
) {
    public TdmActorDestroyNotice {
        // A null contributor list becomes empty; otherwise List.copyOf makes an unmodifiable copy
        // and throws on null elements.
        contributors = contributors == null ? List.of() : List.copyOf(contributors);
    }

    public record ActorMention(
        String blueprintDisplayName,
        Optional<UUID> representativePlayerId,
        Optional<TeamId> representativeTeamId
    ) {
        public ActorMention {
            // A null or blank name such as "  " becomes the literal "unknown"; null Optionals
            // become empty.
            blueprintDisplayName = blueprintDisplayName == null || blueprintDisplayName.isBlank()
                ? "unknown"
                : blueprintDisplayName;
            representativePlayerId = representativePlayerId == null ? Optional.empty() : representativePlayerId;
            representativeTeamId = representativeTeamId == null ? Optional.empty() : representativeTeamId;
        }
    }
}
