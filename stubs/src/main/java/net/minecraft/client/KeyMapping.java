// Stand-in for Minecraft's KeyMapping: a named key binding whose pressed state is set by whoever feeds input.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int keyCode;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.type = type;
        this.keyCode = keyCode;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return new InputConstants.Key(type, keyCode);
    }

    /** A key-symbol binding compares the key code, a scan-code binding the scan code; an unbound one matches no key. */
    public boolean matches(int keysym, int scancode) {
        return keyCode != InputConstants.UNKNOWN.getValue() && switch (type) {
            case KEYSYM -> keysym == keyCode;
            case SCANCODE -> scancode == keyCode;
            case MOUSE -> false;
        };
    }

    public boolean isDown() {
        return down;
    }

    /** Each change from released to pressed counts one click for consumeClick. */
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
}
