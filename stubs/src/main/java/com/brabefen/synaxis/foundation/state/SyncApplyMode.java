// Stand-in for Synaxis' SyncApplyMode: how a synced value is applied on the receiving side.
package com.brabefen.synaxis.foundation.state;

public enum SyncApplyMode {
    /** Applied through the field's setter. */
    APPLY,
    /** Only the replica value is kept; the field has no setter. */
    REPLICA_ONLY
}
