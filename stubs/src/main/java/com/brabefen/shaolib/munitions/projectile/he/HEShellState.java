// Stand-in for Shaolib Munitions' HEShellState: the server state of a high-explosive shell in flight.
package com.brabefen.shaolib.munitions.projectile.he;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class HEShellState extends FuzedShellState {
}
