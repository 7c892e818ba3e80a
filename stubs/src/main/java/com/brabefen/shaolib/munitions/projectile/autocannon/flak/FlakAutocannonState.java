// Stand-in for Shaolib Munitions' FlakAutocannonState: the server state of a flak round in flight.
package com.brabefen.shaolib.munitions.projectile.autocannon.flak;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class FlakAutocannonState extends FuzedShellState {
}
