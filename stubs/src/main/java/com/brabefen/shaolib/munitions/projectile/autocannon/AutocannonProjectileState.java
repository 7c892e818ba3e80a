// Stand-in for Shaolib Munitions' AutocannonProjectileState: the server state of an autocannon round in flight.
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class AutocannonProjectileState extends FuzedShellState {
}
