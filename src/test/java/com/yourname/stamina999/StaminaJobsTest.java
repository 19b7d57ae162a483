package com.yourname.stamina999;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** One test a job, each through the plugin as the stand-in server loads and drives it. */
class StaminaJobsTest {

    @TempDir
    File folder;

    final ByteArrayOutputStream output = new ByteArrayOutputStream();

    StandInServer start() throws Exception {
        return new StandInServer(folder, new PrintStream(output, true));
    }

    @Test
    void enableCopiesTheDefaultFilesKeepsEditedOnesAndRegistersTheCommand() throws Exception {
        StandInServer server = start();
        Path data = folder.toPath().resolve("plugins/Stamina999");
        assertTrue(Files.exists(data.resolve("config.yml")));
        Path messages = data.resolve("messages.yml");
        assertNotNull(server.plugin.getCommand("stamina"));
        server.stop();

        String edited = "messages:\n  command_usage: edited\n";
        Files.writeString(messages, edited);
        Stamina999 plugin = (Stamina999) start().plugin;
        assertEquals("edited", plugin.getCommandUsage());
        assertEquals(edited, Files.readString(messages));
    }
}
