// Stand-in for Synaxis' ControlChairRawInputAction: what a raw key did.
package com.brabefen.synaxis.api.controlchair.raw;

public enum ControlChairRawInputAction {
    PRESS,
    REPEAT,
    RELEASE
}
