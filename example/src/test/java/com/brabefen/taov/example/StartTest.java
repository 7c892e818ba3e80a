package com.brabefen.taov.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.Test;

/** The start driven by its input lines, as a player types them; its only test, since quitting stops the game. */
class StartTest {
    @Test
    void logoutThenQuitLogsThePlayerOutOnce() throws IOException {
        List<PlayerEvent.PlayerLoggedOutEvent> loggedOut = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, loggedOut::add);
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream("logout\nquit\n".getBytes(StandardCharsets.UTF_8)));
        try {
            Start.main(new String[] {Files.createTempDirectory("taov-start").toString()});
        } finally {
            System.setIn(stdin);
        }
        assertEquals(1, loggedOut.size());
    }
}
