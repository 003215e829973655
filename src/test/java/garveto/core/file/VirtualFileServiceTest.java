/*
 * Tests two things about the file service. First, its one-off pass fills in zero sizes from the
 * stored data, and it runs only while the checked_empty_files flag is absent. Second, files
 * outlive a full program restart, which is tested with separate processes.
 */
package garveto.core.file;

import garveto.core.TestServer;
import garveto.core.data.User;
import garveto.core.data.UserData;

import com.hazelcast.core.IMap;

import io.jsync.app.core.Cluster;
import io.jsync.buffer.Buffer;
import io.jsync.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class VirtualFileServiceTest {
    @Test
    void oneOffPassOverEmptyFiles() throws Exception {
        Cluster cluster = TestServer.start().cluster();
        User user = UserData.getUserByUsername("bob");
        IMap<String, VirtualFile> files = cluster.data().persistentMap("files");
        IMap<String, Object> flags = cluster.data().persistentMap("global.temp.data");
        // Starting the shared program already ran the pass once, so the flag is set.
        assertEquals(true, flags.get("checked_empty_files"));

        VirtualFile file = new VirtualFile();
        file.name = "sized-later.txt";
        file.userToken = user.token();
        // writeFileData stores five bytes; the size is then set to zero so the pass has something
        // to correct.
        file = VirtualFileSystem.writeFileData(file, new Buffer("12345"));
        file.size = 0;
        files.set(file.token(), file);
        // Clearing the flag lets a fresh initialize run the pass again.
        flags.remove("checked_empty_files");

        new VirtualFileService().initialize(cluster);
        assertEquals(5, files.get(file.token()).size);
        assertEquals(true, flags.get("checked_empty_files"));

        file = files.get(file.token());
        // Sets the size to zero again; since the flag is now set, a second initialize leaves it at
        // 0.
        file.size = 0;
        files.set(file.token(), file);
        new VirtualFileService().initialize(cluster);
        assertEquals(0, files.get(file.token()).size, "the pass runs once");
    }

    @Test
    void filesOutliveARestart() throws Exception {
        // Uses a separate folder and config, so this program shares neither data nor ports with
        // the in-process one.
        Path folder = Files.createTempDirectory("garveto-restart");
        Path config = TestServer.writeConfig(folder);
        int port = TestServer.apiPort(new JsonObject(Files.readString(config)));

        Process first = TestServer.startProgram(config, port);
        HttpResponse<byte[]> uploaded = TestServer.request(port, "POST", "/files", "alice", "kept".getBytes(),
                "X-File-Name", "kept.txt", "X-Path-Alias", "/restart/");
        String token = new JsonObject(new String(uploaded.body(), StandardCharsets.UTF_8)).getString("token");
        // The first process must exit within 30 seconds before the second one starts on the same
        // folder and port.
        first.destroy();
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));

        Process second = TestServer.startProgram(config, port);
        try {
            // Both the metadata and the stored bytes must come back from the restarted program.
            HttpResponse<byte[]> meta = TestServer.request(port, "GET", "/files/" + token, "alice", null);
            assertEquals("kept.txt", new JsonObject(new String(meta.body(), StandardCharsets.UTF_8)).getString("name"));
            assertEquals("kept", new String(TestServer.request(port, "GET", "/files/" + token + "/data", "alice", null).body()));
        } finally {
            second.destroy();
            second.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
