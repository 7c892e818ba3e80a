// Stand-in for Minecraft's InputConstants: the GLFW key codes and input kinds that key mappings name.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_C = 67;
    public static final int KEY_X = 88;
    public static final int KEY_LALT = 342;
    /** No key: GLFW's unknown key code -1. */
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    private InputConstants() {
    }

    /** What a key mapping's code refers to: a key symbol, a physical scan code or a mouse button. */
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE
    }

    /** One key or button of a kind. */
    public record Key(Type type, int value) {
        public int getValue() {
            return value;
        }
    }
}
