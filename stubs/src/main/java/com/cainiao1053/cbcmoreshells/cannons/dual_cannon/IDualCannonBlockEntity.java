// Stand-in for CBC More Shells' IDualCannonBlockEntity: a dual cannon part whose cell can hold a loaded shell.
package com.cainiao1053.cbcmoreshells.cannons.dual_cannon;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;

public interface IDualCannonBlockEntity {
    BigCannonBehavior cannonBehavior();
}
