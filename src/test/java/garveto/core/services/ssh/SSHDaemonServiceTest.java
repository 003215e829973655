/*
 * Checks the SSH daemon against the same virtual files as the REST API, using JSch clients.
 * session() reads the sshd port from the running server's config and logs in with a password
 * without host key checking; sftp() opens an SFTP channel with the username-plus-"pass" password,
 * and scp() speaks the scp protocol by hand over an exec channel. Tests disconnect their sessions
 * when done.
 */
package garveto.core.services.ssh;

import garveto.core.TestServer;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import io.jsync.json.JsonObject;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static garveto.core.TestServer.request;
import static org.junit.jupiter.api.Assertions.*;

class SSHDaemonServiceTest {
    static Session session(String user, String password) throws Exception {
        JsonObject config = TestServer.start().cluster().config().rawConfig();
        int port = config.getObject("garveto").getObject("core").getObject("sshd").getInteger("port");
        Session session = new JSch().getSession(user, "127.0.0.1", port);
        session.setPassword(password);
        session.setConfig("StrictHostKeyChecking", "no");
        // Waits up to 10 s; a refused login throws JSchException, which the login test relies on.
        session.connect(10000);
        return session;
    }

    static ChannelSftp sftp(String user) throws Exception {
        // The test accounts' passwords are the username followed by "pass".
        ChannelSftp sftp = (ChannelSftp) session(user, user + "pass").openChannel("sftp");
        sftp.connect(10000);
        return sftp;
    }

    static List<String> ls(ChannelSftp sftp, String path) throws SftpException {
        List<String> names = new ArrayList<>();
        // sftp.ls returns a raw list of LsEntry objects; only the file names are kept, in server
        // order.
        for (Object entry : sftp.ls(path)) {
            names.add(((ChannelSftp.LsEntry) entry).getFilename());
        }
        return names;
    }

    static String get(ChannelSftp sftp, String path) throws SftpException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        sftp.get(path, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void put(ChannelSftp sftp, String content, String path) throws SftpException {
        sftp.put(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), path);
    }

    /**
     * Runs "scp -t" (upload, data not null) or "scp -f" (download) for path and returns what the
     * server sent back: the file for a download, "" for an upload; an IOException on a refusal.
     */
    static String scp(String path, byte[] data) throws Exception {
        ChannelExec exec = (ChannelExec) session("alice", "alicepass").openChannel("exec");
        // "-t" makes the remote side receive and "-f" makes it send; the path is the last word of
        // the command.
        exec.setCommand((data != null ? "scp -t " : "scp -f ") + path);
        OutputStream out = exec.getOutputStream();
        DataInputStream in = new DataInputStream(exec.getInputStream());
        exec.connect(10000);
        try {
            if (data != null) {
                // Upload: the server acks readiness, then the "C0644 <size> <name>" header, then
                // the data followed by a zero byte, each with a 0 status or ack throws; 8 bytes to
                // /scp.txt send "C0644 8 scp.txt\n".
                ack(in);
                out.write(("C0644 " + data.length + " " + path.substring(path.lastIndexOf('/') + 1) + "\n").getBytes());
                out.flush();
                ack(in);
                out.write(data);
                out.write(0);
                out.flush();
                ack(in);
                return "";
            }
            // Download: a zero byte asks the server to start; it answers with a kind byte and a
            // header line, 'C' for a file, any other kind being a refusal whose text is the rest
            // of the line.
            out.write(0);
            out.flush();
            int kind = in.read();
            String header = readLine(in);
            if (kind != 'C') {
                throw new IOException("scp refused: " + header);
            }
            out.write(0);
            out.flush();
            // The size is the second field of "C<mode> <size> <name>"; readFully blocks until that
            // many bytes arrive, then the server's status byte is checked and a final zero
            // confirms receipt.
            byte[] body = new byte[Integer.parseInt(header.split(" ")[1])];
            in.readFully(body);
            ack(in);
            out.write(0);
            out.flush();
            return new String(body, StandardCharsets.UTF_8);
        } finally {
            // Disconnecting the session also ends the exec channel, on success or failure.
            exec.getSession().disconnect();
        }
    }

    static void ack(InputStream in) throws Exception {
        // Any nonzero status byte is followed by a message line, which becomes the exception text.
        int status = in.read();
        if (status != 0) {
            throw new IOException("scp refused: " + readLine(in));
        }
    }

    static String readLine(InputStream in) throws Exception {
        StringBuilder line = new StringBuilder();
        // Stops at a newline or end of stream; each byte becomes one char, so only ASCII text
        // reads correctly.
        for (int c = in.read(); c != '\n' && c != -1; c = in.read()) {
            line.append((char) c);
        }
        return line.toString();
    }

    @Test
    void passwordLoginOnlyWithSshEnabled() throws Exception {
        Session session = session("alice", "alicepass");
        // The server presents an ECDSA P-256 host key.
        assertEquals("ecdsa-sha2-nistp256", session.getHostKey().getType());
        session.disconnect();

        assertThrows(JSchException.class, () -> session("alice", "wrong"));
        assertThrows(JSchException.class, () -> session("nobody", "nobodypass"));
        // This account is refused normally; it can log in only while the config's debug flag is
        // true, and a wrong password is still refused then.
        assertThrows(JSchException.class, () -> session("bob", "bobpass"));

        JsonObject config = TestServer.start().cluster().config().rawConfig();
        // The flag is changed on the live raw config and reset in finally so other tests see the
        // normal setting.
        config.putBoolean("debug", true);
        try {
            session("bob", "bobpass").disconnect();
            assertThrows(JSchException.class, () -> session("bob", "wrong"));
        } finally {
            config.putBoolean("debug", false);
        }
    }

    @Test
    void sftpListPutGetMkdirRenameRemove() throws Exception {
        ChannelSftp sftp = sftp("alice");
        sftp.mkdir("/sftp");
        // A new folder lists a single ".keep" entry.
        assertEquals(List.of(".keep"), ls(sftp, "/sftp"));
        put(sftp, "over sftp", "/sftp/a.txt");
        assertEquals("over sftp", get(sftp, "/sftp/a.txt"));
        assertTrue(ls(sftp, "/").contains("sftp"));

        sftp.rename("/sftp/a.txt", "/sftp/b.txt");
        assertEquals(List.of(".keep", "b.txt"), ls(sftp, "/sftp").stream().sorted().toList());
        assertEquals("over sftp", get(sftp, "/sftp/b.txt"));

        // rmdir on a folder that is not empty fails with SSH_FX_FAILURE; once both entries, .keep
        // included, are removed it succeeds.
        SftpException notEmpty = assertThrows(SftpException.class, () -> sftp.rmdir("/sftp"));
        assertEquals(ChannelSftp.SSH_FX_FAILURE, notEmpty.id);
        sftp.rm("/sftp/b.txt");
        sftp.rm("/sftp/.keep");
        sftp.rmdir("/sftp");
        assertFalse(ls(sftp, "/").contains("sftp"));
        SftpException missing = assertThrows(SftpException.class, () -> get(sftp, "/sftp/b.txt"));
        assertEquals(ChannelSftp.SSH_FX_NO_SUCH_FILE, missing.id);
        sftp.getSession().disconnect();
    }

    @Test
    void sftpReadsAndWritesAtAnOffset() throws Exception {
        ChannelSftp sftp = sftp("alice");
        put(sftp, "0123456789", "/offset.txt");
        ByteArrayOutputStream resumed = new ByteArrayOutputStream();
        // RESUME with offset 4 skips the first four bytes, so "0123456789" gives "456789".
        sftp.get("/offset.txt", resumed, null, ChannelSftp.RESUME, 4);
        assertEquals("456789", resumed.toString(StandardCharsets.UTF_8));

        // APPEND writes after the existing content.
        sftp.put(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), "/offset.txt", ChannelSftp.APPEND);
        assertEquals("0123456789abc", get(sftp, "/offset.txt"));
        sftp.getSession().disconnect();
    }

    @Test
    void sftpRenamesAFolder() throws Exception {
        ChannelSftp sftp = sftp("alice");
        // Both puts succeed without a prior mkdir of /old or /old/sub.
        put(sftp, "top", "/old/a.txt");
        put(sftp, "deep", "/old/sub/b.txt");
        // Renaming the folder carries nested folders and files along.
        sftp.rename("/old", "/new");
        assertEquals("top", get(sftp, "/new/a.txt"));
        assertEquals("deep", get(sftp, "/new/sub/b.txt"));
        assertFalse(ls(sftp, "/").contains("old"));
        sftp.getSession().disconnect();
    }

    @Test
    void scpUploadAndDownload() throws Exception {
        scp("/scp.txt", "over scp".getBytes());
        assertEquals("over scp", scp("/scp.txt", null));
        ChannelSftp sftp = sftp("alice");
        assertEquals("over scp", get(sftp, "/scp.txt"));
        sftp.getSession().disconnect();

        // An upload into a missing folder and a download of a missing file are both refused,
        // surfacing as IOException from ack or the kind check.
        assertThrows(IOException.class, () -> scp("/no/such/folder/x.txt", "x".getBytes()));
        assertThrows(IOException.class, () -> scp("/missing.txt", null));
    }

    @Test
    void filesSharedWithTheRestApi() throws Exception {
        ChannelSftp sftp = sftp("alice");
        put(sftp, "from sftp", "/shared/sftp.txt");
        // A file put over SFTP shows up in the REST listing of the same folder.
        String listed = new String(request("GET", "/files?path=/shared/", "alice", null).body(), StandardCharsets.UTF_8);
        assertTrue(listed.contains("\"name\":\"sftp.txt\""), listed);

        assertEquals(201, request("POST", "/files", "alice", "from http".getBytes(),
                "X-File-Name", "http.txt", "X-Path-Alias", "/shared/", "X-Is-Public", "false").statusCode());
        assertEquals("from http", get(sftp, "/shared/http.txt"));
        // A file uploaded by another account into the same path alias stays in that account's
        // space and is absent from this account's listing.
        assertEquals(201, request("POST", "/files", "root", "not alice's".getBytes(),
                "X-File-Name", "root.txt", "X-Path-Alias", "/shared/", "X-Is-Public", "false").statusCode());
        assertFalse(ls(sftp, "/shared").contains("root.txt"));
        sftp.getSession().disconnect();
    }
}
