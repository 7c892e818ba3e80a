// Stand-in for Synaxis' Unit: the payload of commands that carry no value.
package com.brabefen.synaxis.foundation.ui;

public enum Unit {
    INSTANCE
}
