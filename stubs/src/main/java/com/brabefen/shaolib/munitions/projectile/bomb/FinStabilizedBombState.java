// Stand-in for Shaolib Munitions' FinStabilizedBombState: the server state of a falling fin-stabilised bomb.
package com.brabefen.shaolib.munitions.projectile.bomb;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class FinStabilizedBombState extends FuzedShellState {
}
