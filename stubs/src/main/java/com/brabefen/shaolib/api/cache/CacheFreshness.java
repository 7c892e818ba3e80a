// Stand-in for Shaolib's CacheFreshness: whether block data a query used was current.
package com.brabefen.shaolib.api.cache;

public enum CacheFreshness {
    FRESH,
    DIRTY
}
