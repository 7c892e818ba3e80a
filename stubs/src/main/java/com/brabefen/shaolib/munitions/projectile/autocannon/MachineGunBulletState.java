// Stand-in for Shaolib Munitions' MachineGunBulletState: the server state of a machine-gun bullet in flight.
package com.brabefen.shaolib.munitions.projectile.autocannon;

import com.brabefen.shaolib.munitions.projectile.shell.FuzedShellState;

public class MachineGunBulletState extends FuzedShellState {
}
