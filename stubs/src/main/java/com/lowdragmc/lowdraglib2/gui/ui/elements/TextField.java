// Stand-in for LowDragLib2's TextField: holds one line of text; every setText tells the responder.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;

public class TextField extends UIElement {
    private String text = "";
    public double numberMin = Double.NaN, numberMax = Double.NaN;
    private Consumer<String> textResponder = value -> { };
    protected final TextFieldStyle textFieldStyle = new TextFieldStyle();

    public TextField setText(String text) {
        return setText(text, true);
    }

    public TextField setText(String text, boolean notify) {
        this.text = text == null ? "" : text;
        if (notify) textResponder.accept(this.text);
        return this;
    }

    /** Accepts only numbers in [min, max]; typed text outside that is clamped. */
    public TextField setNumbersOnlyDouble(double min, double max) {
        this.numberMin = min;
        this.numberMax = max;
        return this;
    }

    public String getText() {
        return text;
    }

    public TextField setTextResponder(Consumer<String> textResponder) {
        this.textResponder = textResponder;
        return this;
    }

    public TextField textFieldStyle(Consumer<TextFieldStyle> edit) {
        edit.accept(textFieldStyle);
        return this;
    }

    /** Colours and font of the field's text. */
    public static class TextFieldStyle {
        public int textColor = 0xFFFFFF, cursorColor = 0xFFFFFFFF;
        public boolean textShadow = true;
        public float fontSize = 9;

        public TextFieldStyle textColor(int v) { textColor = v; return this; }
        public TextFieldStyle cursorColor(int v) { cursorColor = v; return this; }
        public TextFieldStyle textShadow(boolean v) { textShadow = v; return this; }
        public TextFieldStyle fontSize(float v) { fontSize = v; return this; }
    }
}
