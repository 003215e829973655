/*
 * Test helper that runs the program in one of two ways: inside this JVM as one lazily started
 * instance shared by every test, or as a separate java process. It also sends authenticated HTTP
 * requests to the program's API. writeConfig builds a JSON config whose data, file and SSH key
 * paths sit in the given folder and whose ports are picked free. start reads that config back so
 * that the port-less request can find the API port later. startProgram launches a process and
 * polls the API until it answers.
 */
package garveto.core;

import io.jsync.json.JsonArray;
import io.jsync.json.JsonObject;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Starts the program once for all tests of a run, as its start does, on a config of its own in a
 * fresh folder, and speaks HTTP to its API.
 */
public final class TestServer {
    /**
     * A single shared client sends every request, whether it goes to the in-process program or to
     * a separate process.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * The first start call sets both of these together; the port-less request relies on config to
     * reach the in-process program.
     */
    private static Main main;
    private static JsonObject config;

    private TestServer() {
    }

    /**
     * Writes a config for a program whose data, files and ports are all its own, in folder.
     */
    public static Path writeConfig(Path folder) throws IOException {
        Path file = folder.resolve("garveto.json");
        // Lists three users: root is admin, alice has the ssh_enabled meta, and bob has neither.
        // request derives each password as the name plus "pass", so these entries must keep that
        // pattern. Each freePort call probes on its own, so a port is only known free at the
        // moment the config is written.
        JsonObject core = new JsonObject()
                .putArray("users", new JsonObject("{\"list\": ["
                        + "{\"username\": \"root\", \"password\": \"rootpass\", \"admin\": true},"
                        + "{\"username\": \"alice\", \"password\": \"alicepass\", \"metas\": {\"ssh_enabled\": true}},"
                        + "{\"username\": \"bob\", \"password\": \"bobpass\"}]}").getArray("list"))
                .putObject("api", new JsonObject().putString("host", "127.0.0.1").putNumber("port", freePort()))
                .putObject("file", new JsonObject().putString("fs_path", folder.resolve("fs").toString()))
                .putObject("sshd", new JsonObject().putBoolean("sftp_enabled", true).putNumber("port", freePort())
                        .putString("host", "127.0.0.1").putString("host_key", folder.resolve("sshd.ser").toString()))
                .putObject("http", new JsonObject().putString("host", "127.0.0.1").putNumber("port", freePort())
                        .putArray("host_prefixes", new JsonArray().add("one.test").add("two.test")).putBoolean("host_validation_disabled", true)
                        .putString("dns_resolver", "127.0.0.1:" + freePort()).putNumber("request_timeout", 2000).putNumber("max_memory_body", 1024));
        Files.writeString(file, new JsonObject()
                .putBoolean("debug", false)
                .putString("data_folder", folder.resolve("data").toString())
                .putObject("garveto", new JsonObject().putObject("core", core)).encodePrettily());
        return file;
    }

    /**
     * Binding port 0 lets the operating system pick an unused port; the socket is closed again and
     * only the number is returned.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Synchronized so that concurrent callers cannot start two programs. The first call creates a
     * temporary folder, writes the config and starts Main. Later calls return that same instance.
     */
    public static synchronized Main start() throws IOException {
        if (main == null) {
            Path file = writeConfig(Files.createTempDirectory("garveto-test"));
            config = new JsonObject(Files.readString(file));
            main = new Main(file);
            main.start();
        }
        return main;
    }

    /**
     * Expects the garveto.core.api.port layout that writeConfig writes.
     */
    public static int apiPort(JsonObject config) {
        return config.getObject("garveto").getObject("core").getObject("api").getInteger("port");
    }

    /**
     * Sends a request to the API of the program on port; user may be null for no credentials.
     * headers are name, value pairs.
     */
    public static HttpResponse<byte[]> request(int port, String method, String path, String user, byte[] body, String... headers)
            throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // Sends Basic credentials with the password set to the user name plus "pass"; for example,
        // alice is sent as alice:alicepass, which matches the users in writeConfig.
        if (user != null) {
            String credentials = user + ":" + user + "pass";
            builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // Reads headers in name, value pairs; an odd count leaves the last name without a value
        // and throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            builder.header(headers[i], headers[i + 1]);
        }
        return CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static HttpResponse<byte[]> request(String method, String path, String user, byte[] body, String... headers)
            throws IOException, InterruptedException {
        // Starts the shared in-process program if needed, so callers need no setup of their own
        // before sending.
        start();
        return request(apiPort(config), method, path, user, body, headers);
    }

    /**
     * The program's start as a process of its own, with these command line arguments.
     */
    public static ProcessBuilder program(String... args) {
        // Uses this JVM's own java binary and class path, so the child process loads the same
        // classes as the tests.
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "garveto.core.Main"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command);
    }

    /**
     * Runs the program's start in a process of its own, in the config's folder, and waits until its
     * API answers.
     */
    public static Process startProgram(Path config, int port) throws IOException, InterruptedException {
        // Runs the process in the config's folder and sends both its output and errors to
        // program.log beside the config; the failure message below reports that log.
        Process process = program(config.toString())
                .directory(config.getParent().toFile())
                .redirectErrorStream(true).redirectOutput(config.resolveSibling("program.log").toFile()).start();
        // Polls up to 300 times at 100 ms, about 30 seconds. Any HTTP response counts as started,
        // even an error status, because only an IOException means there is no answer yet.
        for (int i = 0; i < 300; i++) {
            try {
                request(port, "GET", "/files", null, null);
                return process;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        // Kills the process that never answered before failing, so it does not keep holding its
        // ports.
        process.destroy();
        throw new IllegalStateException("the program did not start: " + Files.readString(config.resolveSibling("program.log")));
    }
}
