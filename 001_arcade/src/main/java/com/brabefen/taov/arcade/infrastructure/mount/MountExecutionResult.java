/*
 * Outcome of one adapter mount attempt: whether the player ended up mounted, plus a message; a
 * null message is stored as an empty string.
 */
package com.brabefen.taov.arcade.infrastructure.mount;

record MountExecutionResult(boolean mounted, String message) {
	MountExecutionResult {
		message = message == null ? "" : message;
	}

	static MountExecutionResult success(String message) {
		return new MountExecutionResult(true, message);
	}

	static MountExecutionResult failure(String message) {
		return new MountExecutionResult(false, message);
	}
}
