package garveto.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the program once for all tests of a run, as its start does, on a config of its own in a
 * fresh folder.
 */
public final class TestServer {
    private static Main main;

    private TestServer() {
    }

    public static synchronized Main start() throws IOException {
        if (main == null) {
            Path folder = Files.createTempDirectory("garveto-test");
            Path config = folder.resolve("garveto.json");
            Files.writeString(config, "{\"debug\": false, \"data_folder\": \"" + folder.resolve("data") + "\","
                    + " \"garveto\": {\"core\": {\"users\": ["
                    + "{\"username\": \"root\", \"password\": \"rootpass\", \"admin\": true},"
                    + "{\"username\": \"alice\", \"password\": \"alicepass\", \"metas\": {\"ssh_enabled\": true}}"
                    + "]}}}");
            main = new Main(config);
            main.start();
        }
        return main;
    }
}
