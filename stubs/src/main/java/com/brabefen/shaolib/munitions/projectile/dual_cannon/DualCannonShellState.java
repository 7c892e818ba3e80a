// Stand-in for Shaolib Munitions' DualCannonShellState: a cbcmoreshells dual-cannon shell in flight.
package com.brabefen.shaolib.munitions.projectile.dual_cannon;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class DualCannonShellState extends FuzedShellState {
}
