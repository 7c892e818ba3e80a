// Stand-in for Synaxis' SyncTarget: which client side consumers a state field is synced to.
package com.brabefen.synaxis.foundation.state;

public enum SyncTarget {
    UI,
    RENDER
}
