/*
 * Runs JavaScript jobs on a shared test server and checks cluster records, results, printed output
 * and the script objects MessageBus, SmtpClient, TcpSocket, TcpClient and SshClient against
 * servers started on loopback. job builds a Job for a named user with the waitFor helper in front
 * of the script, and run hands it to the server's job service with a PrintStream collecting
 * output, waiting up to 60 seconds for the ended Job. Two tests instead start the program as a
 * separate process and read its output and exit code.
 */
package garveto.core.services.job;

import garveto.core.Main;
import garveto.core.TestServer;
import garveto.core.data.Job;
import garveto.core.data.User;
import garveto.core.data.UserData;
import garveto.core.services.job.script.ScriptObject;

import com.hazelcast.core.IMap;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import io.jsync.app.core.Cluster;
import io.jsync.eventbus.EventBus;
import io.jsync.eventbus.Message;

import org.apache.sshd.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

import static org.junit.jupiter.api.Assertions.*;

class JobScriptTest {
    /**
     * Scripts wait for their async work with this, since a regular job ends when its script returns.
     */
    private static final String WAIT = "function waitFor(done) { for (var i = 0; i < 200 && !done(); i++) java.lang.Thread.sleep(25); }\n";

    /**
     * Set once in start; every test uses this server and its cluster's maps, sets and event bus.
     */
    private static Main main;
    private static Cluster cluster;

    /**
     * Pairs the Job as it ended with the text its script printed; error() reads
     * results.error.message, so it suits only jobs whose results hold an error object.
     */
    record Ran(Job job, String out) {
        String error() {
            return job.results.getObject("error").getString("message");
        }
    }

    @BeforeAll
    static void start() throws Exception {
        main = TestServer.start();
        cluster = main.cluster();
    }

    static Job job(String username, String script) {
        Job job = new Job();
        job.userToken = UserData.getUserByUsername(username).token();
        // The WAIT prefix makes waitFor available to every script; it polls at most 200 times with
        // 25 ms sleeps, about 5 seconds, and returns whether or not the condition held, so the
        // asserts after it catch a timeout.
        job.script = WAIT + script;
        return job;
    }

    static Ran run(Job job) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The PrintStream flushes automatically, so once the future completes out holds everything
        // printed; get throws if the job takes more than 60 seconds.
        Job ended = main.jobService().run(job, new PrintStream(out, true)).get(60, TimeUnit.SECONDS);
        return new Ran(ended, out.toString());
    }

    static Ran run(String username, String script) throws Exception {
        return run(job(username, script));
    }

    @Test
    void aJobsLifeAndItsRecords() throws Exception {
        // The 1500 ms sleep keeps the job running while the checks below, made after 700 ms, look
        // at its records.
        Job job = job("alice", "print('hi'); java.lang.Thread.sleep(1500);");
        BlockingQueue<Object> finished = new ArrayBlockingQueue<>(1);
        // Registered before the job starts, so the finished message, whose body is the job token,
        // cannot arrive before a listener exists.
        cluster.eventBus().registerHandler("job.server." + job.token() + ".finished", message -> finished.add(message.body()));
        CompletableFuture<Job> end = main.jobService().run(job, new PrintStream(new ByteArrayOutputStream()));

        Thread.sleep(700);
        IMap<String, Job> jobs = cluster.data().persistentMap("jobs");
        assertEquals("running", jobs.get(job.token()).status);
        assertTrue(cluster.data().getSet("jobs.executing").contains(job.token()));
        // The node recorded for this running job must be one listed in job.server.nodes.
        String node = cluster.data().<String, String>getMap("jobs.executing.nodes").get(job.token());
        assertTrue(cluster.data().getMap("job.server.nodes").containsKey(node));
        BlockingQueue<Object> printed = new ArrayBlockingQueue<>(1);
        // Asking the job's printStreamBuffer address replies with what it has printed so far, here
        // the hi line with its newline.
        cluster.eventBus().send("job.server." + job.token() + ".printStreamBuffer", "", (Message reply) -> printed.add(reply.body()));
        assertEquals("hi\n", printed.poll(5, TimeUnit.SECONDS));
        assertFalse(UserData.isJobStale(jobs.get(job.token()), true));

        end.get(30, TimeUnit.SECONDS);
        assertEquals(job.token(), finished.poll(5, TimeUnit.SECONDS));
        assertEquals("complete", jobs.get(job.token()).status);
        assertTrue(jobs.get(job.token()).results.getBoolean("success"));
        assertFalse(cluster.data().getSet("jobs.executing").contains(job.token()));
        // The job's finish latch, a Hazelcast count-down latch named after its token, is at zero
        // once the job has ended.
        assertEquals(0, cluster.hazelcast().getCountDownLatch(job.token() + "_job_finish_latch").getCount());
    }

    @Test
    void theStartRunsAJobNamedOnItsCommandLine(@TempDir Path dir) throws Exception {
        Path config = TestServer.writeConfig(dir);
        Files.writeString(dir.resolve("ok.js"), "print('from the command line');");
        Files.writeString(dir.resolve("bad.js"), "print('before'); throw new Error('bad');");
        for (String script : List.of("ok.js", "bad.js")) {
            // The program runs as its own process with the config path, a user name and a script
            // path; stderr is discarded and only stdout is checked.
            Process process = TestServer.program(config.toString(), "alice", dir.resolve(script).toString())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(process.getInputStream().readAllBytes());
            assertTrue(process.waitFor(60, TimeUnit.SECONDS));
            if (script.equals("ok.js")) {
                assertEquals("from the command line\n", out);
                assertEquals(0, process.exitValue());
            } else {
                // A script that throws still prints what came before, then the error text, and the
                // process exits with 1 instead of 0.
                assertTrue(out.startsWith("before\nError: "));
                assertEquals(1, process.exitValue());
            }
        }
    }

    @Test
    void theProgramEndsOnSigtermWhileAJobRuns(@TempDir Path dir) throws Exception {
        Path config = TestServer.writeConfig(dir);
        Files.writeString(dir.resolve("service.js"), "var bus = MessageBus.create(); bus.registerHandler('x', function(m) {}); print('up');");
        Files.writeString(dir.resolve("slow.js"), "print('up'); java.lang.Thread.sleep(3000);");
        // Two cases: a script run with --service that registers a handler and returns, and a
        // regular job still sleeping when the signal comes.
        for (String[] args : new String[][] {{config.toString(), "alice", "service.js", "--service"}, {config.toString(), "alice", "slow.js"}}) {
            Process process = TestServer.program(args).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try {
                // Reading the first line waits until the script has run print, so the signal lands
                // while the job is live.
                assertEquals("up", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
                // destroy asks the process to end, which on Unix sends SIGTERM; the test passes
                // only if the program exits by itself within 30 seconds, and the message names the
                // script.
                process.destroy();
                assertTrue(process.waitFor(30, TimeUnit.SECONDS), args[2]);
            } finally {
                // Kills the process if an assertion failed first, so no program is left running
                // after the test.
                process.destroyForcibly();
            }
        }
    }

    @Test
    void aScriptErrorEndsTheJob() throws Exception {
        Ran ran = run("alice", "throw new Error('boom');");
        assertFalse(ran.job.results.getBoolean("success"));
        assertTrue(ran.error().contains("boom"));
        assertEquals("Script Error", ran.job.results.getObject("error").getString("code"));
    }

    @Test
    void aServiceJobRunsUntilTheProgramStops() throws Exception {
        // A second JobService initialized on the shared cluster, so calling stop on it below
        // leaves the server's own job service running.
        JobService node = new JobService();
        node.initialize(cluster);
        Job job = job("alice", "print('up');");
        job.service = true;
        CompletableFuture<Job> end = node.run(job, new PrintStream(new ByteArrayOutputStream()));
        // After 500 ms the service job is still running although its script has returned.
        Thread.sleep(500);
        assertFalse(end.isDone());
        assertEquals(job.token(), UserData.getUserServiceJob(UserData.getUserByUsername("alice"), "").token());

        node.stop();
        // Stopping the node completes the job's future with status complete.
        assertEquals("complete", end.get(10, TimeUnit.SECONDS).status);
    }

    @Test
    void messageBusBetweenHandlersOfOneUser() throws Exception {
        User bob = UserData.getUserByUsername("bob");
        BlockingQueue<Object> bobs = new ArrayBlockingQueue<>(1);
        // Listens on the internal address of bob's news handlers, to show that alice's publish on
        // news stays within alice's handlers.
        cluster.eventBus().registerHandler("messageBus_internal_" + bob.token() + "_news", message -> bobs.add(message.body()));

        // Both news handlers get the publish, the ask handler replies to send, and a send to an
        // address with no handler calls back with false after its 300 ms timeout. The last publish
        // carries 1,024,001 characters, which join makes from an array of 1,024,002 empty slots,
        // and the bus refuses it by throwing.
        Ran ran = run("alice", "var bus = MessageBus.create(); var seen = []; var reply = null; var timedOut = null;"
                + "bus.registerHandler('news', function(m) { seen.push('a:' + m.body()); });"
                + "bus.registerHandler('news', function(m) { seen.push('b:' + m.body()); });"
                + "bus.registerHandler('ask', function(m) { m.reply('pong ' + m.body().q); });"
                + "bus.publish('news', 'hello');"
                + "bus.send('ask', {q: 'ping'}, function(r) { reply = r.body(); }, 5000);"
                + "bus.send('nobody', 'x', function(r) { timedOut = r; }, 300);"
                + "waitFor(function() { return seen.length == 2 && reply != null && timedOut != null; });"
                + "print(seen.sort().join()); print(reply); print(timedOut);"
                + "try { bus.publish('news', new Array(1024 * 1000 + 2).join('x')); } catch (e) { print('refused'); }");

        // seen is sorted in the script because the order in which the two handlers ran is not
        // checked.
        assertEquals("a:hello,b:hello\npong ping\nfalse\nrefused\n", ran.out);
        assertNull(bobs.poll(200, TimeUnit.MILLISECONDS), "another user's handler is not reached");
    }

    @Test
    void smtpClientSendsTextAndHtmlMail() throws Exception {
        // A GreenMail SMTP server on a free loopback port that accepts login mailer with password
        // mailpw.
        GreenMail mail = new GreenMail(new ServerSetup(TestServer.freePort(), "127.0.0.1", "smtp"));
        mail.setUser("mailer", "mailpw");
        mail.start();
        try {
            String send = "SmtpClient.create().setHostname('127.0.0.1').setPort(" + mail.getSmtp().getPort() + ")"
                    + ".setUsername('mailer').setPassword('mailpw')";
            // send takes sender, recipient array, subject, text and HTML (null for none); the
            // calls with an empty subject or an empty recipient list throw and send nothing.
            Ran ran = run("root", send + ".send('me@example.org', ['you@example.org'], 'Plain', 'just text', null);"
                    + send + ".send('me@example.org', ['you@example.org', 'other@example.org'], 'Rich', 'text part', '<b>html part</b>');"
                    + "try { " + send + ".send('me@example.org', ['you@example.org'], '', 'x', null); } catch (e) { print('no subject'); }"
                    + "try { " + send + ".send('me@example.org', [], 's', 'x', null); } catch (e) { print('no to'); }");

            assertEquals("no subject\nno to\n", ran.out);
            MimeMessage[] received = mail.getReceivedMessages();
            // GreenMail keeps one message per recipient: one for Plain plus two for Rich, which
            // has two recipients, gives 3; received[1] is a copy of Rich.
            assertEquals(3, received.length);
            assertEquals("Plain", received[0].getSubject());
            // The raw message holds both the text part and the HTML part.
            String rich = new String(received[1].getRawInputStream().readAllBytes());
            assertTrue(rich.contains("<b>html part</b>") && rich.contains("text part"));
        } finally {
            mail.stop();
        }
    }

    /**
     * A TCP echo server on loopback that takes one client at a time.
     */
    private static ServerSocket echoServer() throws Exception {
        // Port 0 lets the system choose a free port, bound to loopback with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] bytes = new byte[256];
                    // Reads once, up to 256 bytes, echoes what came and closes the connection,
                    // which is what fires the script's onClose.
                    int read = in.read(bytes);
                    out.write(bytes, 0, read);
                    out.flush();
                } catch (Exception closed) {
                    // the test is over
                }
            }
        });
        // A daemon thread does not keep the JVM alive; once the server is closed, accept throws
        // and the loop ends.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    void tcpSocketAndTcpClientTalkToAnEchoServer() throws Exception {
        try (ServerSocket echo = echoServer()) {
            int port = echo.getLocalPort();
            // A free port with nothing listening, so the third connection fails.
            int closedPort = TestServer.freePort();
            String script = "var out = [];"
                    + "function talk(s, name, port) { var state = {};"
                    + "  s.setHostname('127.0.0.1'); s.setPort(port);"
                    + "  s.onData(function(b) { out.push(name + ' got ' + b.asString()); });"
                    + "  s.onClose(function() { state.closed = true; });"
                    + "  s.connect(function(ok) { state.ok = ok; if (ok) s.write('hi ' + name); });"
                    + "  waitFor(function() { return state.closed || state.ok === false; });"
                    + "  out.push(name + ' ' + state.ok + ' ' + (state.closed === true)); }"
                    + "talk(TcpSocket.create(), 'socket', " + port + ");"
                    + "talk(TcpClient.create(), 'client', " + port + ");"
                    + "talk(TcpSocket.create(), 'nobody', " + closedPort + ");"
                    + "print(out.join('|'));";

            // Runs as root, since alice's jobs are refused local addresses, as
            // checkHostRefusesLocalHostsToNonAdmins shows.
            Ran ran = run("root", script);
            // Each working object receives its own greeting back and then sees the close; the
            // failed connect gives ok false and no close.
            assertEquals("socket got hi socket|socket true true|client got hi client|client true true|nobody false false\n", ran.out);
        }
    }

    @Test
    void tcpObjectsWriteBackTheBytesTheyReceived() throws Exception {
        // 0xff and 0x80 are not valid UTF-8 on their own and 0 is a NUL, so getting the same four
        // bytes back shows the data passes through as bytes; 'A' is 0x41.
        byte[] binary = {(byte) 0xff, 0, (byte) 0x80, 'A'};
        BlockingQueue<String> back = new ArrayBlockingQueue<>(2);
        try (ServerSocket server = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> {
                // Serves two connections, one for each object: sends the bytes, then reads back
                // exactly that many and records them as hex.
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = server.accept()) {
                        socket.getOutputStream().write(binary);
                        back.add(HexFormat.of().formatHex(socket.getInputStream().readNBytes(binary.length)));
                    } catch (Exception closed) {
                        // the test is over
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
            // Each object writes the buffer it received straight back, and waitFor holds the
            // script until that has happened.
            run("root", "[TcpSocket.create(), TcpClient.create()].forEach(function(s) { var sent = false;"
                    + " s.setHostname('127.0.0.1'); s.setPort(" + server.getLocalPort() + ");"
                    + " s.onData(function(b) { s.write(b); sent = true; }); s.connect(function(ok) {}); waitFor(function() { return sent; }); });");

            assertEquals("ff008041", back.poll(10, TimeUnit.SECONDS));
            assertEquals("ff008041", back.poll(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void checkHostRefusesLocalHostsToNonAdmins() throws Exception {
        String script = "TcpSocket.create().setHostname('127.0.0.1').setPort(9).connect(function(ok) {});";
        // Checked when connect is called: alice's job fails with a message about local addresses,
        // while root's job ends successfully.
        assertTrue(run("alice", script).error().contains("Local addresses"));
        assertTrue(run("root", script).job.results.getBoolean("success"));
    }

    @Test
    void sshClientExecutesCommandsAndRunsAShell() throws Exception {
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(TestServer.freePort());
        // The host key is an EC 256-bit key generated into a fresh temporary directory.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Files.createTempDirectory("sshd").resolve("key.ser").toString(), "EC", 256));
        sshd.setPasswordAuthenticator((user, password, session) -> user.equals("tester") && password.equals("secret"));
        // Commands run through /bin/sh -c, and the shell is /bin/sh.
        sshd.setCommandFactory(command -> new ProcessShellFactory(new String[]{"/bin/sh", "-c", command}).create());
        sshd.setShellFactory(new ProcessShellFactory(new String[]{"/bin/sh"}));
        sshd.start();
        // Port of the program's own SSH server, read from the garveto.core.sshd section of the
        // running config.
        int ownPort = cluster.config().rawConfig().getObject("garveto").getObject("core").getObject("sshd").getInteger("port");
        try {
            // exit 3 shows up as the exit status with out as the output; printf of octal 377 emits
            // one byte, so length 1 shows getBytes returns the raw byte. The shell callback gets
            // its data by calling take. On the program's own SSH server, startShell and write both
            // throw.
            Ran ran = run("root", "var ssh = SshClient.create(); ssh.setHostname('127.0.0.1'); ssh.setPort(" + sshd.getPort() + ");"
                    + "ssh.setUsername('tester'); ssh.setPassword('secret'); ssh.connect(5000);"
                    + "ssh.execute('echo out; exit 3'); print(ssh.getLastResult().asString().trim() + ' ' + ssh.getLastExitStatus());"
                    + "ssh.execute(\"printf '\\\\377'\"); print(ssh.getLastResult().getBytes().length);"
                    + "var shell = ''; ssh.startShell(function(b, take) { shell += take().asString(); });"
                    + "ssh.write('echo from-shell\\n'); waitFor(function() { return shell.indexOf('from-shell') > -1; });"
                    + "ssh.stopShell(); print(shell.trim());"
                    // the program's own SSHD serves no shell
                    + "var sftp = SshClient.create(); sftp.setHostname('127.0.0.1'); sftp.setPort(" + ownPort + ");"
                    + "sftp.setUsername('alice'); sftp.setPassword('alicepass'); sftp.connect(5000);"
                    + "try { sftp.startShell(function() {}); } catch (e) { print('no shell'); } try { sftp.write('x'); } catch (e) { print('no write'); }");

            assertEquals("out 3\n1\nfrom-shell\nno shell\nno write\n", ran.out);
        } finally {
            // stop(true) stops the SSH server at once.
            sshd.stop(true);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void quotasPerObjectAndJobType() throws Exception {
        // Quotas are user meta keys: max_obj_ plus the object's type string for regular jobs,
        // max_lite_obj_ for lite ones. 0 disables TcpSocket for regular jobs, and the limit given
        // as the string "2" works like a number.
        User carol = UserData.createUser("quota", "pw");
        UserData.setMeta(carol, "max_obj_[object TcpSocket]", 0);
        UserData.setMeta(carol, "max_obj_[object MessageBus]", "2");
        UserData.setMeta(carol, "max_lite_obj_[object MessageBus]", 1);
        // Tries to make three buses and prints each success or the refusal message.
        String three = "for (var i = 0; i < 3; i++) { try { MessageBus.create(); print('made ' + i); } catch (e) { print(e.message); } }";

        assertTrue(run("quota", "TcpSocket.create();").error().contains("disabled for regular jobs"));
        Ran regular = run("quota", three);
        assertTrue(regular.out.startsWith("made 0\nmade 1\n") && regular.out.contains("2 is the maximum allowed for regular jobs"));
        // Reflection reads ScriptObject's static objectsPerJob counts, keyed by entries whose key
        // is the job token, and the event bus's handler map.
        Field counts = ScriptObject.class.getDeclaredField("objectsPerJob");
        counts.setAccessible(true);
        Map<Map.Entry<String, String>, Integer> objectsPerJob = (Map<Map.Entry<String, String>, Integer>) counts.get(null);
        Field handlers = EventBus.class.getDeclaredField("handlers");
        handlers.setAccessible(true);
        Map<String, ?> registered = (Map<String, ?>) handlers.get(cluster.eventBus());
        String finished = "job.server." + regular.job.token() + ".finished";
        // Cleanup can trail the job's end, so this polls up to 100 times every 20 ms, about 2
        // seconds, until the finished handler and the job's counts are gone.
        for (int i = 0; i < 100 && (registered.containsKey(finished)
                || objectsPerJob.keySet().stream().anyMatch(key -> key.getKey().equals(regular.job.token()))); i++) {
            Thread.sleep(20);
        }
        assertTrue(objectsPerJob.keySet().stream().noneMatch(key -> key.getKey().equals(regular.job.token())), "the job's end frees its objects");
        assertFalse(registered.containsKey(finished), "the refused object's end handler ran through too");
        Job lite = job("quota", three);
        lite.lite = true;
        Ran liteRun = run(lite);
        // The lite limit of 1 lets one bus through and refuses the second.
        assertTrue(liteRun.out.startsWith("made 0\n") && liteRun.out.contains("1 is the maximum allowed for lite jobs"));
        // A new regular job makes two buses again, so the counts are kept per job.
        assertTrue(run("quota", three).out.startsWith("made 0\nmade 1\n"), "a new job starts with no objects");
    }
}
