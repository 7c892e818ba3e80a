/*
 * Registers client-only commands under taov_core smoke_renderer that show or switch how smoke
 * clouds are rendered. The bare command reports the current SmokeCloudRenderPath. Each sub-branch
 * sets a path through SmokeCloudClientService and then reports the result, so the reply always
 * shows the state after the change.
 */
package com.brabefen.taov.core.foundation.client.command;

import com.mojang.brigadier.CommandDispatcher;
import com.brabefen.taov.core.foundation.client.effect.SmokeCloudClientService;
import com.brabefen.taov.core.foundation.client.effect.SmokeCloudRenderPath;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.Locale;

public final class SmokeCloudClientCommands {
    private static boolean registered;

    private SmokeCloudClientCommands() {
    }

    public static void registerEvents() {
        // The listener is added once, and the dispatcher callback then runs on each client command
        // registration event.
        if (registered) {
            return;
        }

        registered = true;
        NeoForge.EVENT_BUS.addListener(SmokeCloudClientCommands::register);
    }

    private static void register(RegisterClientCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        dispatcher.register(Commands.literal("taov_core")
                .then(Commands.literal("smoke_renderer")
                        .executes(context -> report(context.getSource()))
                        .then(Commands.literal("volumetric")
                                .executes(context -> set(context.getSource(), SmokeCloudRenderPath.VOLUMETRIC)))
                        .then(Commands.literal("voxel")
                                .executes(context -> set(context.getSource(), SmokeCloudRenderPath.VOXEL)))
                        .then(Commands.literal("toggle")
                                .executes(context -> set(
                                        context.getSource(),
                                        SmokeCloudClientService.renderPath().toggled()
                                )))));
    }

    private static int set(CommandSourceStack source, SmokeCloudRenderPath path) {
        SmokeCloudClientService.setRenderPath(path);
        return report(source);
    }

    private static int report(CommandSourceStack source) {
        // Prints the lower-cased enum name, so VOXEL becomes voxel; false is the allowLogging
        // flag, so the message is not broadcast to operators.
        source.sendSuccess(
                () -> Component.literal(
                        "Smoke renderer: " + SmokeCloudClientService.renderPath().name().toLowerCase(Locale.ROOT)),
                false);
        // Returns 1 as Brigadier's success count.
        return 1;
    }
}
