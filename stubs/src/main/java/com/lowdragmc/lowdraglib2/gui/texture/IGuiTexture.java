// Stand-in for LowDragLib2's IGuiTexture: something a UI can draw (nothing is drawn here).
package com.lowdragmc.lowdraglib2.gui.texture;

public interface IGuiTexture {
    IGuiTexture copy();
}
