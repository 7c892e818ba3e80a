// Stand-in for LowDragLib2's TextArea: holds lines of text inside a content view; changes tell the responder.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollDisplay;
import com.lowdragmc.lowdraglib2.gui.ui.data.ScrollerMode;
import java.util.function.Consumer;

public class TextArea extends UIElement {
    public final UIElement contentView = new UIElement();
    private String[] lines = new String[0];
    private Consumer<String[]> linesResponder = value -> { };
    protected final TextAreaStyle textAreaStyle = new TextAreaStyle();

    public TextArea() {
        addChild(contentView);
    }

    public TextArea setValue(String[] lines, boolean notify) {
        this.lines = lines.clone();
        if (notify) linesResponder.accept(getValue());
        return this;
    }

    public String[] getValue() {
        return lines.clone();
    }

    public TextArea setLinesResponder(Consumer<String[]> linesResponder) {
        this.linesResponder = linesResponder;
        return this;
    }

    public TextArea textAreaStyle(Consumer<TextAreaStyle> edit) {
        edit.accept(textAreaStyle);
        return this;
    }

    /** Text colours, font and scrolling of the area. */
    public static class TextAreaStyle {
        public int textColor = 0xFFFFFF, cursorColor = 0xFFFFFFFF;
        public boolean textShadow = true;
        public float fontSize = 9, lineSpacing;
        public ScrollDisplay verticalScrollDisplay = ScrollDisplay.AUTO, horizontalScrollDisplay = ScrollDisplay.AUTO;
        public ScrollerMode viewMode = ScrollerMode.BOTH;

        public TextAreaStyle textColor(int v) { textColor = v; return this; }
        public TextAreaStyle cursorColor(int v) { cursorColor = v; return this; }
        public TextAreaStyle textShadow(boolean v) { textShadow = v; return this; }
        public TextAreaStyle fontSize(float v) { fontSize = v; return this; }
        public TextAreaStyle lineSpacing(float v) { lineSpacing = v; return this; }
        public TextAreaStyle verticalScrollDisplay(ScrollDisplay v) { verticalScrollDisplay = v; return this; }
        public TextAreaStyle horizontalScrollDisplay(ScrollDisplay v) { horizontalScrollDisplay = v; return this; }
        public TextAreaStyle viewMode(ScrollerMode v) { viewMode = v; return this; }
    }
}
