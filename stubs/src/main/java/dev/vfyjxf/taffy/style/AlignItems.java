// Stand-in for Taffy's AlignItems: cross-axis placement of a flex container's children.
package dev.vfyjxf.taffy.style;

public enum AlignItems { START, END, CENTER, STRETCH }
