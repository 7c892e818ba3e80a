// Stand-in for the Sable schematic API's BlueprintDiagnosticReport: the messages from decoding or placing a blueprint.
package dev.rew1nd.sableschematicapi.api.blueprint;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public record BlueprintDiagnosticReport(List<Diagnostic> diagnostics) {
    public static BlueprintDiagnosticReport empty() {
        return new BlueprintDiagnosticReport(List.of());
    }

    public BlueprintDiagnosticReport merge(BlueprintDiagnosticReport other) {
        List<Diagnostic> all = new ArrayList<>(diagnostics);
        all.addAll(other.diagnostics);
        return new BlueprintDiagnosticReport(List.copyOf(all));
    }

    public boolean isEmpty() {
        return diagnostics.isEmpty();
    }

    public String summaryText() {
        return diagnostics.stream().map(d -> d.severity() + ": " + d.message()).collect(Collectors.joining("; "));
    }

    public record Diagnostic(BlueprintDiagnosticSeverity severity, String message) {
    }
}
