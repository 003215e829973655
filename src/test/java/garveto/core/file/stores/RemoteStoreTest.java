package garveto.core.file.stores;

import garveto.core.TestServer;

import io.jsync.json.JsonObject;
import io.jsync.utils.CryptoUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The jobs of a store that keeps the bytes on a server, through /files over HTTP, against a program
 * started on that store in debug mode (its cache folder is fs/cache/ in the program's folder) with
 * in_memory_cache_max 8. Subclasses name the store's settings and read the server directly.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class RemoteStoreTest {
    private Path config;
    private int port;
    private Process program;

    /**
     * The "file" section: the store and its settings, pointed at the server on this machine.
     */
    abstract JsonObject fileConfig() throws Exception;

    /**
     * The object's content on the server, or null when it is missing.
     */
    abstract String stored(String token) throws Exception;

    abstract void remove(String token) throws Exception;

    /**
     * The server's address from the environment variable that .ci/run sets; without it the tests
     * are skipped, but fail in CI.
     */
    static String endpoint(String variable) {
        String endpoint = System.getenv(variable);
        assertFalse(endpoint == null && System.getenv("CI") != null, variable + " is not set: .ci/run starts the server and sets it");
        assumeTrue(endpoint != null, variable + " is not set: start the server as .ci/run does");
        return endpoint;
    }

    @BeforeAll
    void start() throws Exception {
        config = TestServer.writeConfig(Files.createTempDirectory("garveto-store"));
        JsonObject json = new JsonObject(Files.readString(config)).putBoolean("debug", true);
        json.getObject("garveto").getObject("core").putObject("file", fileConfig().putNumber("in_memory_cache_max", 8));
        Files.writeString(config, json.encodePrettily());
        port = TestServer.apiPort(json);
        program = TestServer.startProgram(config, port);
    }

    @AfterAll
    void stop() throws Exception {
        if (program != null) {
            program.destroy();
            assertTrue(program.waitFor(30, TimeUnit.SECONDS));
        }
    }

    private JsonObject upload(String method, String content, String... headers) throws Exception {
        HttpResponse<byte[]> response = TestServer.request(port, method, "/files", "alice", content.getBytes(StandardCharsets.UTF_8), headers);
        assertEquals(201, response.statusCode());
        return new JsonObject(new String(response.body(), StandardCharsets.UTF_8));
    }

    private String upload(String name, String content) throws Exception {
        return upload("POST", content, "X-File-Name", name, "X-Path-Alias", "/store/").getString("token");
    }

    private Path cachedCopy(String token) throws Exception {
        String userToken = new JsonObject(new String(TestServer.request(port, "GET", "/files/" + token, "alice", null).body(),
                StandardCharsets.UTF_8)).getString("userToken");
        return config.resolveSibling("fs/cache").resolve(CryptoUtils.calculateHmacSHA1(token, userToken));
    }

    private String read(String token, String what) throws Exception {
        HttpResponse<byte[]> response = TestServer.request(port, "GET", "/files/" + token + "/" + what, "alice", null);
        assertEquals(200, response.statusCode());
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /**
     * Waits until the upload reached the server, and a little longer for the store to set the
     * upload's invalidation token, which retires the copy cached at upload.
     */
    private void awaitStored(String token, String content) throws Exception {
        for (int i = 0; i < 100 && !content.equals(stored(token)); i++) {
            Thread.sleep(100);
        }
        assertEquals(content, stored(token));
        Thread.sleep(300);
    }

    @Test
    void uploadThenReadsFromTheCache() throws Exception {
        String small = upload("small.txt", "tiny");
        String large = upload("large.txt", "larger than eight");
        awaitStored(small, "tiny");
        awaitStored(large, "larger than eight");
        assertEquals("tiny", read(small, "data"));
        assertEquals("larger than eight", read(large, "data"));
        remove(small);
        remove(large);

        // With the objects gone, "tiny" comes from memory and the larger one from the cache folder
        // (the AmazonS3Store's download through sendFile).
        assertEquals("tiny", read(small, "data"));
        assertEquals("larger than eight", read(large, "data"));
        assertEquals("larger than eight", read(large, "download"));
        assertEquals("larger than eight", Files.readString(cachedCopy(large)));
        assertFalse(Files.exists(cachedCopy(small)));
    }

    @Test
    void replacedFileIsNotServedFromItsOldCopy() throws Exception {
        String token = upload("replaced.txt", "tiny");
        awaitStored(token, "tiny");
        assertEquals("tiny", read(token, "data"));

        for (String content : new String[] {"now larger than eight", "small"}) {
            upload("PUT", content, "X-Existing-File-Token", token);
            awaitStored(token, content);
            assertEquals(content, read(token, "data"));
            assertEquals(content, read(token, "data"));
            assertEquals(content, read(token, "download"));
        }
    }

    @Test
    void readBackFromTheServerAfterARestart() throws Exception {
        String token = upload("kept.txt", "kept");
        awaitStored(token, "kept");
        stop();
        program = TestServer.startProgram(config, port);
        assertEquals("kept", read(token, "data"));
    }

    @Test
    void missingObjectReadsEmpty() throws Exception {
        String token = upload("gone.txt", "gone");
        awaitStored(token, "gone");
        remove(token);
        assertEquals("", read(token, "data"));
        assertEquals("", read(token, "download"));
    }
}
