// Stand-in for LowDragLib2's basic element style: overflow, tooltips and background.
package com.lowdragmc.lowdraglib2.gui.ui.style;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Style {
    public boolean overflowVisible = true;
    public List<Component> tooltips = List.of();
    public IGuiTexture backgroundTexture;

    public Style overflowVisible(boolean v) { overflowVisible = v; return this; }
    public Style tooltips(Component... v) { tooltips = List.of(v); return this; }
    public Style backgroundTexture(IGuiTexture v) { backgroundTexture = v; return this; }
}
