// Stand-in for Synaxis' state listener handle: closing it stops the listener.
package com.brabefen.synaxis.foundation.state;

@FunctionalInterface
public interface StateSubscription extends AutoCloseable {
    @Override
    void close();
}
