// Stand-in for LowDragLib2's Button: a text element that runs its click handler on a left press while active.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextStyle;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Button extends Label {
    private UIEventListener onClick = event -> { };
    protected final ButtonStyle buttonStyle = new ButtonStyle();

    @Override
    public Button setText(Component text) {
        super.setText(text);
        return this;
    }

    public final java.util.List<IGuiTexture> preIcons = new java.util.ArrayList<>();

    /** Drops the button's text, leaving only its textures and icons. */
    public Button noText() {
        super.setText(Component.empty());
        return this;
    }

    public Button addPreIcon(IGuiTexture icon) {
        preIcons.add(icon);
        return this;
    }

    public Button setOnClick(UIEventListener onClick) {
        this.onClick = onClick;
        return this;
    }

    public Button buttonStyle(Consumer<ButtonStyle> edit) {
        edit.accept(buttonStyle);
        return this;
    }

    @Override
    public Button textStyle(Consumer<TextStyle> edit) {
        super.textStyle(edit);
        return this;
    }

    @Override
    protected void onMouseDown(UIEvent event) {
        if (event.button == 0 && isActive()) {
            onClick.onEvent(event);
            event.hasHandler = true;
        }
    }

    /** The textures a button shows in its three states. */
    public static class ButtonStyle {
        public IGuiTexture baseTexture, hoverTexture, pressedTexture;

        public ButtonStyle baseTexture(IGuiTexture v) { baseTexture = v; return this; }
        public ButtonStyle hoverTexture(IGuiTexture v) { hoverTexture = v; return this; }
        public ButtonStyle pressedTexture(IGuiTexture v) { pressedTexture = v; return this; }
    }
}
