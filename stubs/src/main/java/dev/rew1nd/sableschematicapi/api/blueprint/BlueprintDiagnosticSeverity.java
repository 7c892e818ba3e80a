// Stand-in for the Sable schematic API's diagnostic severity.
package dev.rew1nd.sableschematicapi.api.blueprint;

public enum BlueprintDiagnosticSeverity { INFO, WARNING, ERROR }
