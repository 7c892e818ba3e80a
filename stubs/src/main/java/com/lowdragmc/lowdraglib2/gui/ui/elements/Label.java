// Stand-in for LowDragLib2's Label: an element holding a text component and its text style.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.TextStyle;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Label extends UIElement {
    private Component text = Component.empty();
    protected final TextStyle textStyle = new TextStyle();

    public Label setText(Component text) {
        this.text = text;
        return this;
    }

    public Component getText() {
        return text;
    }

    public Label textStyle(Consumer<TextStyle> edit) {
        edit.accept(textStyle);
        return this;
    }
}
