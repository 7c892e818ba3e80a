// Stand-in for Minecraft's Options: the client settings the code reads, held in memory (no options.txt).
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    public boolean smoothCamera;
    /** Every registered key mapping; key-mapping registration appends here. */
    public KeyMapping[] keyMappings = new KeyMapping[0];
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private final OptionInstance<Double> sensitivity = new OptionInstance<>(0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> sensitivity() {
        return sensitivity;
    }

    public CameraType getCameraType() {
        return cameraType;
    }
}
