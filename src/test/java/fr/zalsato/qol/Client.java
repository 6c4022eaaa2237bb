package fr.zalsato.qol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;

/** Runs the stand-in client on console lines, as the program starts it, and gives back what it printed. */
final class Client {
    private Client() {
    }

    /** A run on a new config dir. */
    static String run(String... lines) throws Exception {
        return run(dir(), lines);
    }

    /** A new config dir, {@code config} in a new game folder (options.txt, resourcepacks) of its own. */
    static Path dir() throws IOException {
        return Files.createDirectories(Files.createTempDirectory("zalsato_qol").resolve("config"));
    }

    /** A run on the given config dir (a second run on the same dir is a restart). */
    static synchronized String run(Path configDir, String... lines) throws Exception {
        // The client reads its config dir from this property, so it must be set before Main.run
        // starts.
        System.setProperty("zalsato_qol.configDir", configDir.toString());
        PrintStream before = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush plus UTF-8 on both ends keeps the accented French text intact when the bytes
        // are turned back into a string.
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            // Each argument becomes one console line; the client runs them in order.
            Main.run(new StringReader(String.join("\n", lines)));
        } finally {
            // Restored in finally so a failing run neither swallows later output nor leaves its
            // dir to the next run.
            System.setOut(before);
            System.clearProperty("zalsato_qol.configDir");
        }
        String out = bytes.toString(StandardCharsets.UTF_8);
        return out;
    }

    static String read(Path configDir, String file) throws IOException {
        return Files.readString(configDir.resolve(file));
    }
}
