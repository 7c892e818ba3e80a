// Stand-in for the Sable schematic API's BlueprintSubLevelRef: a sub-level of a blueprint, by id and source UUID.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.UUID;

public record BlueprintSubLevelRef(int subLevelId, UUID sourceUuid) {
}
