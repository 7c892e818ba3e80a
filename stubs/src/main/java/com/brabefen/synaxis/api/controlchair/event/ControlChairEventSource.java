// Stand-in for Synaxis' ControlChairEventSource: which side posted a control-chair event.
package com.brabefen.synaxis.api.controlchair.event;

public enum ControlChairEventSource {
    SERVER,
    CLIENT
}
