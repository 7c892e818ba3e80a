// Stand-in for the Sable schematic tool's client preview step, run on a saved blueprint's bytes. It would
// attach an image rendered on the client; the stand-in renders nothing, so the bytes pass through.
package dev.rew1nd.sableschematicapi.tool.client.preview;

public final class BlueprintToolClientPreviewPostProcessor {
    private BlueprintToolClientPreviewPostProcessor() {
    }

    public static byte[] attachClientPreview(byte[] data) {
        return data;
    }
}
