package com.cydenia.bubbu;

import com.ansca.corona.CoronaActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs a Lua script as the app's main.lua through CoronaLauncher's start and keeps what is printed. */
final class LuaRun {
    private static final PrintStream console = System.out;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final CoronaActivity activity;

    LuaRun(String lua) throws Exception {
        File file = File.createTempFile("main", ".lua");
        file.deleteOnExit();
        Files.writeString(file.toPath(), lua);
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }
        }, true));
        activity = (CoronaActivity) CoronaLauncher.start(file);
    }

    /** What was printed since the start, after the main looper ran until idle. */
    String output() {
        CoronaLauncher.idle();
        return printed.toString(StandardCharsets.UTF_8);
    }
}
