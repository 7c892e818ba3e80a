// Stand-in for Taffy's position type: in the flex flow, or placed by left/top.
package dev.vfyjxf.taffy.style;

public enum TaffyPosition { RELATIVE, ABSOLUTE }
