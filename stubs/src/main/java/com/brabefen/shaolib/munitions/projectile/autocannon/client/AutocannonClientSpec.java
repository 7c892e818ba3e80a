// Stand-in for Shaolib Munitions' AutocannonClientSpec: how a small-calibre round looks as a tracer streak.
package com.brabefen.shaolib.munitions.projectile.autocannon.client;

/** Length and width in blocks; the tracer colour is 0xRRGGBB. */
public record AutocannonClientSpec(double length, double width, int tracerColor) {
    public static AutocannonClientSpec machineGun() {
        return new AutocannonClientSpec(1.5D, 0.05D, 0xFFD27F);
    }

    public static AutocannonClientSpec autocannon() {
        return new AutocannonClientSpec(2.5D, 0.1D, 0xFFB347);
    }
}
