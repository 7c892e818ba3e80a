package com.brabefen.taov.arcade.runtime.match.mode.tutorial;

import java.util.Objects;

/**
 * The single process-wide tutorial construction vocabulary. Builtins are
 * registered once at class initialization; further actions and objectives
 * can be registered until {@link #freeze()} seals every registry.
 */
public final class TutorialCapabilities {
	/**
	 * Built with the builtins at class initialization and shared by every caller in the process.
	 */
	private static final TutorialBuiltins.Registries REGISTRIES =
			TutorialBuiltins.mutableRegistries();

	private TutorialCapabilities() {
	}

	public static void registerAction(String typeId,
			TutorialTypeRegistry.Decoder<? extends TutorialAction> decoder) {
		REGISTRIES.actions().register(typeId, Objects.requireNonNull(decoder, "decoder"));
	}

	public static void registerObjective(String typeId,
			TutorialTypeRegistry.Decoder<? extends TutorialObjective> decoder) {
		REGISTRIES.objectives().register(typeId, Objects.requireNonNull(decoder, "decoder"));
	}

	/**
	 * Freezes both registries and returns the shared instance.
	 */
	public static synchronized TutorialBuiltins.Registries freeze() {
		REGISTRIES.actions().freeze();
		REGISTRIES.objectives().freeze();
		return REGISTRIES;
	}

	/**
	 * True only once both the action and the objective registries are frozen.
	 */
	public static boolean frozen() {
		return REGISTRIES.actions().frozen() && REGISTRIES.objectives().frozen();
	}
}
