package com.brabefen.taov.arcade.infrastructure.mount;

/**
 * Arcade 当前支持的 MountPoint 类型。
 */
public enum MountPointKind {
	/**
	 * Also used as the kind when a lease is built with a null kind.
	 */
	CONTROL_CHAIR
}
