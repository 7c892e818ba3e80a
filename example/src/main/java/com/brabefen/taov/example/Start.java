/*
 * A command-line driver: starts a HostLauncher with the core, arcade and both weapons mod classes
 * in the game directory from the first argument, then runs one command per line read from standard
 * input. Each line is trimmed, split on whitespace and dispatched on its first word. Most actions
 * go to the host or to its server player, and results are printed as "word: value" lines. A
 * RuntimeException from parsing or from the call is printed as a failed line, so a bad command
 * does not end the loop. "quit" or the end of input stops the host.
 */
package com.brabefen.taov.example;

import com.brabefen.taov.arcade.TaovArcade;
import com.brabefen.taov.core.TaovCore;
import com.brabefen.taov.weapons.TaovWeapons;
import com.brabefen.taov.weapons.TaovWeaponsClient;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.HostLauncher;

/**
 * The host's part: loads the mods as a single-player client with its integrated server, then reads
 * commands and the player's actions from standard input, one a line (see the README).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException {
        // With no argument the directory is "game", resolved against the working directory.
        Path gameDirectory = Path.of(args.length > 0 ? args[0] : "game").toAbsolutePath();
        HostLauncher host = HostLauncher.start(gameDirectory, TaovCore.class, TaovArcade.class, TaovWeapons.class,
                TaovWeaponsClient.class);
        ServerPlayer player = host.player();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Reads until end of input, so input piped from a file ends the session when the file runs
        // out.
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // A blank line splits into a single empty word, which the "" case ignores.
            String[] words = line.trim().split("\\s+");
            try {
                switch (words[0]) {
                    case "" -> { }
                    // "tick" with no count runs one tick.
                    case "tick" -> host.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                    case "give" -> {
                        player.setItemInHand(InteractionHand.MAIN_HAND,
                                registered(BuiltInRegistries.ITEM, "item", words[1]).getDefaultInstance());
                        // The held item is set on the server, and syncClientPlayer follows so that
                        // the client side sees it too.
                        host.syncClientPlayer();
                    }
                    // Coordinates are words 2 to 4 and the optional facing is word 5, e.g. "place
                    // taov_weapons:gun 0 80 0 north".
                    case "place" -> System.out.println("placed: " + player.placeBlock(
                            registered(BuiltInRegistries.BLOCK, "block", words[1]), blockPos(words, 2),
                            words.length > 5 ? Direction.byName(words[5]) : null));
                    // With three coordinates the held item is used on that block; without them it
                    // is used in the air.
                    case "use" -> System.out.println("use: "
                            + (words.length > 3 ? player.useItemOn(blockPos(words, 1)) : player.useItem()));
                    // "power x y z level": the level comes from word 4.
                    case "power" -> player.level().setSignal(blockPos(words, 1), Integer.parseInt(words[4]));
                    case "look" -> {
                        player.lookAt(new Vec3(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                                Double.parseDouble(words[3])));
                        host.syncClientPlayer();
                    }
                    // Only the word "on" means true; any other word releases the sneak.
                    case "sneak" -> host.sneak(words[1].equals("on"));
                    case "attack" -> System.out.println("attack: " + player.attackBlock(blockPos(words, 1)));
                    case "break" -> System.out.println("break: dropped " + host.mine(blockPos(words, 1)));
                    case "hold" -> System.out.println("hold: " + host.hold(Integer.parseInt(words[1])));
                    case "key" -> host.pressKey(words[1]);
                    case "scroll" -> host.scroll(Double.parseDouble(words[1]));
                    case "mouse" -> host.mouse(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    case "walk" -> System.out.println("walk: " + host.walk(Double.parseDouble(words[1]),
                            Double.parseDouble(words[2]), Double.parseDouble(words[3])));
                    case "slot" -> System.out.println("slot: " + host.putInSlot(Integer.parseInt(words[1])));
                    // The argument is the rest of the trimmed line after the command word, so text
                    // with spaces survives, e.g. "press Fire All" passes "Fire All".
                    case "press" -> host.press(line.trim().substring(words[0].length()).trim());
                    case "click" -> host.click(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    case "field" -> host.enter(line.trim().substring(words[0].length()).trim());
                    case "escape" -> host.escape();
                    case "assemble" -> {
                        // Corners are words 1 to 3 and 4 to 6; the assembled body's plot center is
                        // printed, or null when assembly returned nothing.
                        ServerSubLevel body = host.assemble(blockPos(words, 1), blockPos(words, 4));
                        System.out.println("assembled: " + (body == null ? null : body.getPlot().getCenterBlock()));
                    }
                    case "plant" -> {
                        // With an input name and a value, the input is set; otherwise the block's
                        // current outputs are printed.
                        if (words.length > 5) {
                            host.plant(blockPos(words, 1), words[4], words[5]);
                        } else {
                            System.out.println("plant: " + host.plantOutputs(blockPos(words, 1)));
                        }
                    }
                    case "logout" -> host.logout();
                    case "login" -> host.login();
                    case "quit" -> {
                        host.stop();
                        // Returns right after stopping, so the stop after the loop does not run a
                        // second time.
                        return;
                    }
                    default -> {
                        // A line starting with "/" goes to the host as a server command.
                        if (line.trim().startsWith("/")) {
                            host.command(line.trim());
                        } else {
                            System.out.println("unknown: " + line);
                        }
                    }
                }
            } catch (RuntimeException e) {
                System.out.println("failed: " + line + " (" + e + ")");
            }
        }
        // Reached when input ends without "quit".
        host.stop();
    }

    /** The registry's entry of that id; an id it doesn't hold is said to be unknown (the registry answers null). */
    private static <T> T registered(Registry<T> registry, String kind, String id) {
        // ResourceLocation.parse throws a runtime exception on a malformed id, which the loop
        // reports as a failed line.
        return registry.getOptional(ResourceLocation.parse(id))
                .orElseThrow(() -> new IllegalArgumentException("unknown " + kind + " " + id));
    }

    /**
     * Reads three integer words starting at index from; e.g. "power 1 2 3 15" with from = 1 gives
     * (1, 2, 3).
     */
    private static BlockPos blockPos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }
}
