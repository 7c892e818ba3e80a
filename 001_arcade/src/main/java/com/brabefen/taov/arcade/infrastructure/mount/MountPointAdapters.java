/*
 * Maps each mount kind to one shared adapter; a new kind won't compile until the switch gets a
 * case.
 */
package com.brabefen.taov.arcade.infrastructure.mount;

final class MountPointAdapters {
	private static final MountPointAdapter CONTROL_CHAIR = new ControlChairMountPointAdapter();

	private MountPointAdapters() {
	}

	static MountPointAdapter adapter(MountPointKind kind) {
		return switch (kind) {
			case CONTROL_CHAIR -> CONTROL_CHAIR;
		};
	}
}
