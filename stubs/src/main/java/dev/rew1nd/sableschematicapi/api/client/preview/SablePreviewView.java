// Stand-in for the Sable schematic API's preview view: the direction a blueprint preview looks from.
package dev.rew1nd.sableschematicapi.api.client.preview;

public enum SablePreviewView { TOP_Y }
