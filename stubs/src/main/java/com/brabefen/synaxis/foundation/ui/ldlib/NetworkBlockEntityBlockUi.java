// Stand-in for Synaxis' NetworkBlockEntityBlockUi: marks a block whose block entity opens a Synaxis settings screen.
package com.brabefen.synaxis.foundation.ui.ldlib;

public interface NetworkBlockEntityBlockUi {
}
