// Stand-in for Taffy's AlignContent: main-axis placement (used for justify-content).
package dev.vfyjxf.taffy.style;

public enum AlignContent { START, END, CENTER, SPACE_BETWEEN }
