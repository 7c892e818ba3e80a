// Stand-in for Shaolib Munitions' ShrapnelShellState: the server state of a shrapnel shell in flight.
package com.brabefen.shaolib.munitions.projectile.shrapnel;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class ShrapnelShellState extends FuzedShellState {
}
