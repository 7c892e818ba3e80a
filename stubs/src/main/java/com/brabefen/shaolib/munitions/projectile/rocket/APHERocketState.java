// Stand-in for Shaolib Munitions' APHERocketState: the server state of a rocket in flight.
package com.brabefen.shaolib.munitions.projectile.rocket;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class APHERocketState extends FuzedShellState {
}
