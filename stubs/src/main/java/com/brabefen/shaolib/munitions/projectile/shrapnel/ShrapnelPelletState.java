// Stand-in for Shaolib Munitions' ShrapnelPelletState: the server state of one shrapnel pellet in flight.
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class ShrapnelPelletState extends FuzedShellState {
}
