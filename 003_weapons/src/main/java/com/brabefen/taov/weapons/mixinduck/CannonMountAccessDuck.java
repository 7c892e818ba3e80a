/*
 * Cannon mount access extended with a hook for recording a successful shot.
 */
package com.brabefen.taov.weapons.mixinduck;

import com.brabefen.taov.core.cannon.mount.CannonMountAccess;

public interface CannonMountAccessDuck extends CannonMountAccess {

    void taov$recordSuccessfulShot();
}
