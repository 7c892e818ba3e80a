// Stand-in for the Sable schematic API's decode result: the blueprint and what decoding reported.
package dev.rew1nd.sableschematicapi.blueprint;

import dev.rew1nd.sableschematicapi.api.blueprint.BlueprintDiagnosticReport;

public record SableBlueprintDecodeResult(SableBlueprint blueprint, BlueprintDiagnosticReport diagnostics) {
}
