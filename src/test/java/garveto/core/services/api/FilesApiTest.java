/*
 * Drives the file HTTP API of a shared test server through TestServer.request, whose calls here
 * pass method, path, user name (null for none), body, then header name and value pairs. upload,
 * list, json and names wrap the common calls and check the expected status before parsing. The
 * tests cover upload and replace, listing by path and page, reading data and downloads, deletion,
 * public files and time-limited share tokens. Each test keeps to its own path alias, since uploads
 * from earlier tests stay on the server.
 */
package garveto.core.services.api;

import garveto.core.TestServer;
import garveto.core.data.UserData;
import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileSystem;

import io.jsync.json.JsonArray;
import io.jsync.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static garveto.core.TestServer.request;
import static org.junit.jupiter.api.Assertions.*;

class FilesApiTest {
    /**
     * Runs once before all tests; the server and every uploaded file then persist across the tests
     * in this class.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Posts the content as the request body, with its name, path alias, public flag and content
     * type as headers, fails the test unless the status is 201, and returns the new file's
     * metadata parsed from the reply.
     */
    static JsonObject upload(String user, String path, String name, String content, boolean isPublic) throws Exception {
        HttpResponse<byte[]> response = request("POST", "/files", user, content.getBytes(StandardCharsets.UTF_8),
                "X-File-Name", name, "X-Path-Alias", path, "X-Is-Public", String.valueOf(isPublic), "X-File-Content-Type", "text/plain");
        assertEquals(201, response.statusCode());
        return json(response);
    }

    static JsonObject json(HttpResponse<byte[]> response) {
        return new JsonObject(new String(response.body(), StandardCharsets.UTF_8));
    }

    static JsonArray list(String user, String query) throws Exception {
        HttpResponse<byte[]> response = request("GET", "/files" + query, user, null);
        assertEquals(200, response.statusCode());
        // The body is a JSON array, so it is set as the value of field a inside an object text,
        // parsed through JsonObject and read back with getArray.
        return new JsonObject("{\"a\":" + new String(response.body(), StandardCharsets.UTF_8) + "}").getArray("a");
    }

    /**
     * Keeps the server's order, so assertions on the result also check how the server sorts.
     */
    static List<String> names(JsonArray files) {
        List<String> names = new ArrayList<>();
        for (Object file : files) {
            names.add(((JsonObject) file).getString("name"));
        }
        return names;
    }

    @Test
    void uploadThenReplaceAndMove() throws Exception {
        JsonObject file = upload("alice", "/up/", "first.txt", "one", false);
        assertEquals("first.txt", file.getString("name"));
        assertEquals("/up/", file.getString("pathAlias"));
        // Size is the byte count of the body: "one" in UTF-8 is 3 bytes.
        assertEquals(3, file.getLong("size"));

        // A PUT naming an existing token replaces the content and renames and moves the file in
        // one call; the reply keeps the same token, so the old token reads the new data.
        HttpResponse<byte[]> replaced = request("PUT", "/files", "alice", "second!".getBytes(),
                "X-Existing-File-Token", file.getString("token"), "X-File-Name", "second.txt", "X-Path-Alias", "/moved/");
        assertEquals(201, replaced.statusCode());
        assertEquals(file.getString("token"), json(replaced).getString("token"));
        assertEquals("/moved/", json(replaced).getString("pathAlias"));
        assertEquals("second!", new String(request("GET", "/files/" + file.getString("token") + "/data", "alice", null).body()));

        // A POST without X-File-Name gives 405, a PUT with an unknown token gives 404, and a
        // request with no user gives 401.
        assertEquals(405, request("POST", "/files", "alice", "x".getBytes(), "X-Path-Alias", "/").statusCode());
        assertEquals(404, request("PUT", "/files", "alice", "x".getBytes(), "X-Existing-File-Token", "abcdef12").statusCode());
        assertEquals(401, request("POST", "/files", null, "x".getBytes(), "X-File-Name", "a", "X-Path-Alias", "/").statusCode());
    }

    @Test
    void listOnlyTheCallersFilesPagedByPath() throws Exception {
        upload("bob", "/list/", "b.txt", "b", false);
        upload("bob", "/list/", "a.txt", "a", false);
        upload("bob", "/list/deep/", "c.txt", "c", false);
        upload("alice", "/list/", "alice.txt", "x", false);

        // b.txt was uploaded before a.txt yet comes last, so listings are sorted by name; the
        // non-recursive call leaves out /list/deep/ and alice's file.
        assertEquals(List.of("a.txt", "b.txt"), names(list("bob", "?path=/list/")));
        assertEquals(List.of("a.txt", "b.txt", "c.txt"), names(list("bob", "?path=/list/&recursive=true")));
        // With one item per page, page 1 holds the second name, so pages count from zero.
        assertEquals(List.of("b.txt"), names(list("bob", "?path=/list/&page=1&count=1")));
        assertEquals(List.of("c.txt"), names(list("bob", "?path=/list/deep/&name=c.txt")));
        JsonObject own = (JsonObject) list("bob", "?path=/list/").iterator().next();
        // The caller's own listing carries no userToken field, while root's listing below includes
        // the owner's token.
        assertFalse(own.containsField("userToken"));
        upload("root", "/list/", "root.txt", "r", false);
        JsonObject asAdmin = (JsonObject) list("root", "?path=/list/").iterator().next();
        assertEquals(UserData.getUserByUsername("root").token(), asAdmin.getString("userToken"));
    }

    @Test
    void oneFileItsDataAndDownload() throws Exception {
        String token = upload("alice", "/one/", "page.html", "<p>hi</p>", false).getString("token");

        HttpResponse<byte[]> meta = request("GET", "/files/" + token, "alice", null);
        assertEquals("page.html", json(meta).getString("name"));
        HttpResponse<byte[]> data = request("GET", "/files/" + token + "/data", "alice", null);
        assertEquals("<p>hi</p>", new String(data.body()));
        // Though uploaded with X-File-Content-Type text/plain, the .html file is served as
        // text/html, together with a sandbox Content-Security-Policy header.
        assertEquals("text/html", data.headers().firstValue("Content-Type").orElse(""));
        assertEquals("sandbox", data.headers().firstValue("Content-Security-Policy").orElse(""));
        HttpResponse<byte[]> download = request("GET", "/files/" + token + "/download", "alice", null);
        // HttpHeaders looks names up without regard to case, so this spelling matches the
        // Content-Disposition header.
        assertEquals("attachment; filename=page.html", download.headers().firstValue("Content-disposition").orElse(""));
        assertEquals("<p>hi</p>", new String(download.body()));

        // Another user's valid token gives the same 404 as a token that names no file.
        assertEquals(404, request("GET", "/files/" + token, "bob", null).statusCode());
        assertEquals(404, request("GET", "/files/" + token + "/data", "bob", null).statusCode());
        assertEquals(404, request("GET", "/files/0123456789abcdef", "alice", null).statusCode());
    }

    @Test
    void deleteGivesNoContentThenNotFound() throws Exception {
        String token = upload("alice", "/del/", "gone.txt", "bye", false).getString("token");
        // A delete by someone other than the owner gets 404 and leaves the file, which the owner
        // then deletes with 204.
        assertEquals(404, request("DELETE", "/files/" + token, "bob", null).statusCode());
        assertEquals(204, request("DELETE", "/files/" + token, "alice", null).statusCode());
        assertEquals(404, request("GET", "/files/" + token, "alice", null).statusCode());
    }

    @Test
    void publicFilesWithoutCredentials() throws Exception {
        String open = upload("bob", "/pub/", "open.txt", "open", true).getString("token");
        String closed = upload("bob", "/pub/", "closed.txt", "closed", false).getString("token");

        // Public routes take the owner's name in public_user and need no credentials; the closed
        // file is left out of the listing.
        JsonArray listed = list(null, "/public?public_user=bob&path=/pub/");
        assertEquals(List.of("open.txt"), names(listed));
        assertEquals("open.txt", json(request("GET", "/files/public/" + open + "?public_user=bob", null, null)).getString("name"));
        HttpResponse<byte[]> data = request("GET", "/files/public/" + open + "/data?public_user=bob", null, null);
        assertEquals("open", new String(data.body()));
        assertEquals("sandbox", data.headers().firstValue("Content-Security-Policy").orElse(""));
        assertEquals("open", new String(request("GET", "/files/public/" + open + "/download?public_user=bob", null, null).body()));

        assertEquals(404, request("GET", "/files/public/" + closed + "/data?public_user=bob", null, null).statusCode());
        assertEquals(404, request("GET", "/files/public/" + closed + "?public_user=bob", null, null).statusCode());
        // A public_user that names no account gets 401 rather than an empty list.
        assertEquals(401, request("GET", "/files/public?public_user=nobody", null, null).statusCode());

        // An anonymous caller gets no owner tokens, whoever the public user is
        String rootFile = upload("root", "/pub/", "root.txt", "r", true).getString("token");
        assertFalse(((JsonObject) list(null, "/public?public_user=root&path=/pub/").iterator().next()).containsField("userToken"));
        assertFalse(json(request("GET", "/files/public/" + rootFile + "?public_user=root", null, null)).containsField("userToken"));
    }

    @Test
    void timeLimitedShare() throws Exception {
        String token = upload("alice", "/share/", "shared.txt", "shared", false).getString("token");
        String other = upload("alice", "/share/", "other.txt", "other", false).getString("token");
        // Share tokens are made directly through VirtualFileSystem: one with lifetime 5, and one
        // with -1 that the server refuses as expired.
        VirtualFile file = VirtualFileSystem.getUserFile(UserData.getUserByUsername("alice"), token);
        String access = VirtualFileSystem.generatePublicFileToken(file, 5);
        String expired = VirtualFileSystem.generatePublicFileToken(file, -1);

        assertEquals("shared", new String(request("GET", "/files/" + token + "/data?access_token=" + access, null, null).body()));
        assertEquals(200, request("GET", "/files/" + token + "/download?access_token=" + access, null, null).statusCode());
        assertEquals(401, request("GET", "/files/" + token + "/data?access_token=" + expired, null, null).statusCode());
        // A share token opens only the file it was made for, and only through its data and
        // download routes; the metadata route refuses it.
        assertEquals(401, request("GET", "/files/" + other + "/data?access_token=" + access, null, null).statusCode());
        assertEquals(401, request("GET", "/files/" + token + "?access_token=" + access, null, null).statusCode());
    }
}
