// Stand-in for Shaolib Munitions' APShellState: the server state of an armour-piercing shell in flight.
package com.brabefen.shaolib.munitions.projectile.ap;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class APShellState extends FuzedShellState {
}
