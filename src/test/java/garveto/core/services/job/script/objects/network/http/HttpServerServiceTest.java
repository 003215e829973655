/*
 * Drives the HTTP server object that job scripts use: each test starts a job whose script
 * registers handlers or reserves hosts, reads the hostnames it prints, sends requests with a
 * chosen Host header to the configured HTTP port, and checks status, body and headers. Every
 * script begins with PRELUDE, which keeps the job alive in serve() until the test publishes "done"
 * on the job's message bus, so Running.stop() is what ends a job and waits for it. The shared
 * reserved map holds the clustered host reservations; start() adds one host owned by another
 * account, which later tests try and fail to take.
 */
package garveto.core.services.job.script.objects.network.http;

import garveto.core.Main;
import garveto.core.TestServer;
import garveto.core.data.Job;
import garveto.core.data.UserData;
import garveto.core.file.VirtualFileSystem;

import com.google.common.net.HostAndPort;
import com.hazelcast.core.IMap;

import io.jsync.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class HttpServerServiceTest {
    /**
     * Each job serves until the test publishes "done" to it, or for ten seconds.
     */
    private static final String PRELUDE = "var done = false; MessageBus.create().registerHandler('done', function() { done = true; });"
            + "function waitFor(f) { for (var i = 0; i < 400 && !f(); i++) java.lang.Thread.sleep(25); }"
            + "function serve() { waitFor(function() { return done; }); }"
            + "var http = HttpServer.create();\n";

    /**
     * Set once in start() and shared by all tests: the running server, the http section of its raw
     * config (port and DNS resolver), and the reservation map keyed by hostname.
     */
    private static Main main;
    private static JsonObject http;
    private static IMap<String, JsonObject> reserved;

    /**
     * Groups the submitted job, the future that completes when it ends, and the buffer its prints
     * go to through an auto-flushing PrintStream.
     */
    record Running(Job job, CompletableFuture<Job> end, ByteArrayOutputStream out) {
        /** Waits for the job's first n printed lines. */
        String[] lines(int n) throws InterruptedException {
            // Polls every 25 ms for at most 10 s; split with limit -1 keeps the trailing empty
            // part, so n finished lines give n+1 parts, e.g. "a\nb\n" with n=2 gives 3 and the
            // loop stops. The returned split drops trailing empties, and if the wait runs out
            // fewer than n lines come back.
            for (int i = 0; i < 400 && out.toString().split("\n", -1).length <= n; i++) {
                Thread.sleep(25);
            }
            return out.toString().split("\n");
        }

        String stop() throws Exception {
            // The address is built from the job's user token and the handler name 'done'
            // registered in PRELUDE; once the handler sets done, serve() returns and the script
            // ends.
            main.cluster().eventBus().publish("messageBus_internal_" + job.userToken + "_done", "");
            // Waits up to 30 s for the job to finish; a job that never ends fails the test with a
            // timeout.
            end.get(30, TimeUnit.SECONDS);
            return out.toString();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        main = TestServer.start();
        http = main.cluster().config().rawConfig().getObject("garveto").getObject("core").getObject("http");
        reserved = main.cluster().data().persistentMap("http.clustered.hosts.reserved.data");
        // A reservation made by another account before any test, so that tests can check a host
        // reserved elsewhere is refused and absent from this account's list.
        job("bob", "http.reserveHost('taken.example.org');").stop();
    }

    /**
     * Starts the job for the named account's token with PRELUDE in front and does not wait for it;
     * the output buffer is the only channel back.
     */
    static Running job(String user, String script) {
        Job job = new Job();
        job.userToken = UserData.getUserByUsername(user).token();
        job.script = PRELUDE + script;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        return new Running(job, main.jobService().run(job, new PrintStream(out, true)), out);
    }

    static HttpResponse<byte[]> send(String host, String method, String path, byte[] body) throws Exception {
        // The Host header picks the handler; the Token header "t1" is what theRequestInTheScript
        // reads back.
        return TestServer.request(http.getInteger("port"), method, path, null, body, "Host", host, "Token", "t1");
    }

    static String text(HttpResponse<byte[]> response) {
        // Status and body as one string, such as "201 hi DELETE".
        return response.statusCode() + " " + new String(response.body());
    }

    @Test
    void dynamicHandlerServesWhileItsJobRuns() throws Exception {
        // On /slow the handler returns without answering; the script prints the generated hostname
        // first.
        Running job = job("alice", "print(http.registerDynamicHandler(function(req) { if (req.path() == '/slow') return;"
                + " var res = req.response(); res.setStatusCode(201); res.setHeader('X-Job', 'yes'); res.end('hi ' + req.method()); })); serve();");
        String host = job.lines(1)[0];
        // A dynamic host is "dyn" plus 32 hex digits under one of the configured prefixes.
        assertTrue(host.matches("dyn[0-9a-f]{32}\\.(one|two)\\.test"), host);

        HttpResponse<byte[]> response = send(host, "DELETE", "/", null);
        assertEquals("201 hi DELETE", text(response));
        assertEquals("yes", response.headers().firstValue("X-Job").orElse(null));
        // A handler that never ends its response gets a 504 from the server.
        assertEquals(504, send(host, "GET", "/slow", null).statusCode(), "a handler that does not answer");
        assertEquals(404, send("unknown.example.com", "GET", "/", null).statusCode());

        job.stop();
        // The map is polled for up to one second (40 × 25 ms) because the reservation may
        // disappear only after the job has ended.
        for (int i = 0; i < 40 && reserved.containsKey(host); i++) {
            Thread.sleep(25);
        }
        assertFalse(reserved.containsKey(host), "the temporary reservation is dropped");
        // With the job gone the host no longer reaches any handler.
        assertEquals(404, send(host, "GET", "/", null).statusCode());
    }

    @Test
    void staticHandlerKeepsItsHostInALaterJob() throws Exception {
        String script = "http.useHostPrefix('one.test'); print(http.registerStaticHandler('shop', function(req) { req.response().end('static'); }));";
        // The first job only registers and stops; its host is "stc" plus one to eight hex digits
        // and stays in the map marked validated.
        String host = job("alice", script).stop().trim();
        assertTrue(host.matches("stc[0-9a-f]{1,8}\\.one\\.test"), host);
        assertTrue(reserved.get(host).getBoolean("validated"));
        String token = reserved.get(host).getString("token");
        // Another account tries to reserve the same host and is refused because it is an alias,
        // and the stored token must stay the same.
        assertTrue(job("bob", "http.useHostPrefix('one.test'); try { http.reserveHost('" + host + "'); } catch (e) { print(e.message); }")
                .stop().contains("You cannot reserve a host that is a host alias."));
        assertEquals(token, reserved.get(host).getString("token"), "another account's refused reservation leaves the owner's token");

        // A later job of the same account registering the same name gets the same host back and
        // serves it; after it stops the reservation stays, unlike a dynamic host's.
        Running later = job("alice", script + "serve();");
        assertEquals(host, later.lines(1)[0]);
        assertEquals("200 static", text(send(host, "GET", "/", null)));
        later.stop();
        assertTrue(reserved.containsKey(host));
    }

    @Test
    void hostHandlerForACustomHost() throws Exception {
        // A custom host registers before any prefix is chosen; after useHostPrefix, a name under
        // that prefix is refused, and so is a host reserved by another account.
        Running job = job("alice", "print(http.registerHostHandler('www.example.com', function(req) { req.response().end('custom'); }));"
                + "http.useHostPrefix('one.test');"
                + "try { http.registerHostHandler('x.one.test', function() {}); } catch (e) { print(e.message); }"
                + "try { http.registerHostHandler('taken.example.org', function() {}); } catch (e) { print(e.message); } serve();");
        String[] lines = job.lines(3);
        assertEquals("www.example.com", lines[0]);
        assertTrue(lines[1].contains("Cannot call registerHostHandler() with the hostname \"x.one.test\""), lines[1]);
        assertTrue(lines[2].contains("reserved to a different account"), lines[2]);
        assertEquals("200 custom", text(send("www.example.com", "GET", "/", null)));
        job.stop();
    }

    @Test
    void theRequestInTheScript() throws Exception {
        // On /echo the raw body is returned; on other paths the request fields are joined with
        // '|'.
        Running job = job("alice", "print(http.registerDynamicHandler(function(req) { if (req.path() == '/echo') return req.response().end(req.body());"
                + " req.response().end([req.method(), req.path(), req.fullPath(),"
                + " req.query(), JSON.stringify(req.queryObj()), req.getHeader('Token').join(), req.headers().Token.length,"
                + " req.containsHeader('Nope'), req.body().asString().length, req.getBody().asString().substring(0, 3), req.containsBody()].join('|')); })); serve();");
        String host = job.lines(1)[0];

        // Trace: POST /a/b?x=1&y=2 gives path /a/b, fullPath with the query, query x=1&y=2,
        // queryObj with string values, one Token header "t1", no 'Nope' header and a body of
        // length 3.
        assertEquals("200 POST|/a/b|/a/b?x=1&y=2|x=1&y=2|{\"x\":\"1\",\"y\":\"2\"}|t1|1|false|3|abc|true",
                text(send(host, "POST", "/a/b?x=1&y=2", "abc".getBytes())));
        byte[] binary = {(byte) 0xff, 0, (byte) 0x80};
        // Bytes that are not valid UTF-8 come back unchanged.
        assertArrayEquals(binary, send(host, "POST", "/echo", binary).body());
        byte[] large = ("def" + "x".repeat(3000)).getBytes();
        // A 3003-byte body is still read whole; an empty query gives "" and {}.
        assertEquals("200 PUT|/|/||{}|t1|1|false|3003|def|true", text(send(host, "PUT", "/", large)));
        // Handling the large body leaves no files under /.http/bodies/ in the account's virtual
        // files.
        assertTrue(VirtualFileSystem.getUserFiles(UserData.getUserByUsername("alice"), "/.http/bodies/").isEmpty(), "the large body is dropped");
        // getBody and containsBody each print a deprecation notice into the job output.
        assertTrue(job.stop().contains("The method getBody is deprecated.\nThe method containsBody is deprecated.\n"));
    }

    @Test
    void filesFromTheUsersVirtualFiles() throws Exception {
        for (String[] file : new String[][]{{"index.html", "home"}, {"404.html", "missing"}}) {
            // Uploads index.html ("home") and 404.html ("missing") into /site/ of the account's
            // virtual files through the REST API before the job runs.
            TestServer.request("POST", "/files", "alice", file[1].getBytes(), "X-File-Name", file[0], "X-Path-Alias", "/site/");
        }
        Running job = job("alice", "print(http.registerDynamicHandler(function(req) { var res = req.response(); var p = req.path();"
                + " if (p == '/file') { res.cacheResource(60); res.sendFile('/site/index.html'); }"
                + " else if (p == '/gone') { res.setError404Content('gone'); res.sendFile('/site/gone.html'); }"
                + " else { res.setError404File('/site/404.html'); res.disableClientCaching(); res.sendPath('/site'); } })); serve();");
        String host = job.lines(1)[0];

        // cacheResource(60) shows up as "public, max-age=60".
        HttpResponse<byte[]> file = send(host, "GET", "/file", null);
        assertEquals("200 home", text(file));
        assertEquals("public, max-age=60", file.headers().firstValue("Cache-Control").orElse(null));
        // sendPath on the folder serves index.html for "/", with no-cache headers from
        // disableClientCaching and the text/html type.
        HttpResponse<byte[]> path = send(host, "GET", "/", null);
        assertEquals("200 home", text(path));
        assertEquals("no-cache, no-store, must-revalidate", path.headers().firstValue("Cache-Control").orElse(null));
        assertEquals("text/html", path.headers().firstValue("Content-Type").orElse(null));
        // setError404Content makes a sendFile of a missing file answer 404 with that text.
        assertEquals("404 gone", text(send(host, "GET", "/gone", null)));
        // A path that tries to climb above /site still gets a 404 with the configured 404 file's
        // content.
        assertEquals("404 missing", text(send(host, "GET", "/../nothing.html", null)));
        job.stop();
    }

    @Test
    void containerLikeHandlerIsProxied() throws Exception {
        // A local JDK HTTP server on a free port that replies 202 with the request URI and body
        // and an X-Web header.
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", exchange -> {
            byte[] body = ("web " + exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
            exchange.getResponseHeaders().add("X-Web", "1");
            exchange.sendResponseHeaders(202, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            // Runs as root; the handler passed in is a script object reporting the members
            // webAddress, upload and exec, each returning the local server's URL, and the response
            // proves the request was forwarded with path, query, body, status and header intact.
            Running job = job("root", "var Container = Java.extend(Java.type('org.openjdk.nashorn.api.scripting.AbstractJSObject'), {"
                    + " hasMember: function(m) { return ['webAddress', 'upload', 'exec'].indexOf(m) > -1; },"
                    + " getMember: function(m) { return function() { return 'http://127.0.0.1:" + web.getAddress().getPort() + "/'; }; } });"
                    + "print(http.registerDynamicHandler(new Container())); serve();");
            HttpResponse<byte[]> response = send(job.lines(1)[0], "POST", "/up?q=1", "data".getBytes());
            assertEquals("202 web /up?q=1 data", text(response));
            assertEquals("1", response.headers().firstValue("X-Web").orElse(null));
            job.stop();
        } finally {
            // Stops the local server even when an assertion fails.
            web.stop(0);
        }
    }

    @Test
    void reservationsAndHostPrefixes() throws Exception {
        // Trace: the prefixes are one.test and two.test; three.test is refused; validation is
        // disabled in tests; the callback reports ok, the host, a val record under example.net and
        // a 40-character token; a second reservation returns the same token; unreserving one's own
        // host gives true, another account's false, and the host is no longer listed.
        String out = job("alice", "print(http.getHostPrefixes().join());"
                + "http.useHostPrefix('two.test'); print(/^dyn.*\\.two\\.test$/.test(http.registerDynamicHandler(function() {})));"
                + "try { http.useHostPrefix('three.test'); } catch (e) { print('no three.test'); }"
                + "print(http.validationDisabled());"
                + "var token = http.reserveHost('res.example.net', function(ok, host, record, t) { print([ok, host, /^val[0-9a-f]+\\.example\\.net$/.test(record), t.length].join()); });"
                + "print(http.reserveHost('res.example.net') == token); print(http.getValidationRecord('res.example.net').length > 0);"
                + "var hosts = http.reservedHosts(); print(hosts.indexOf('res.example.net') > -1 && hosts.indexOf('taken.example.org') == -1);"
                + "print(http.unreserveHost('res.example.net') + ' ' + http.unreserveHost('taken.example.org') + ' ' + http.reservedHosts().indexOf('res.example.net'));"
                + "try { http.getValidationRecord('taken.example.org'); } catch (e) { print('not mine'); }").stop();
        assertEquals("one.test,two.test\ntrue\nno three.test\ntrue\ntrue,res.example.net,true,40\ntrue\ntrue\ntrue\ntrue false -1\nnot mine\n", out);
    }

    @Test
    void customHostValidatedThroughDns() throws Exception {
        // Turns DNS validation on for this test only; the finally restores the disabled state the
        // other tests rely on.
        HttpServerService.HOST_VALIDATION_DISABLED = false;
        Process dns = null;
        Running job = job("alice", "http.reserveHost('dns.example.com', function(ok, host, record, token) { print(record + ',' + token); });"
                + "http.registerHostHandler('dns.example.com', function(req) { req.response().end('validated'); }); print('ready'); serve();");
        try {
            String record = job.lines(2)[0];
            // Before the TXT record exists, requests to the host are refused with 403.
            assertEquals(403, send("dns.example.com", "GET", "/", null).statusCode(), "no TXT record yet");

            // The first printed line is "record,token", the name,text form that dnsmasq's
            // --txt-record takes, and dnsmasq listens on the resolver address from the config.
            HostAndPort resolver = HostAndPort.fromString(http.getString("dns_resolver"));
            dns = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--conf-file=/dev/null", "--no-resolv", "--no-hosts",
                    "--bind-interfaces", "--listen-address=" + resolver.getHostText(), "--port=" + resolver.getPort(), "--pid-file=",
                    "--log-facility=-", "--txt-record=" + record).redirectErrorStream(true).start();
            // Waits for dnsmasq's first log line to contain "started" so the next request is not
            // sent before it listens.
            assertTrue(new BufferedReader(new InputStreamReader(dns.getInputStream())).readLine().contains("started"));
            // With the record in place validation passes, the host serves, and the reservation is
            // marked validated.
            assertEquals("200 validated", text(send("dns.example.com", "GET", "/", null)));
            assertTrue(reserved.get("dns.example.com").getBoolean("validated"));
        } finally {
            HttpServerService.HOST_VALIDATION_DISABLED = true;
            if (dns != null) {
                dns.destroy();
            }
            job.stop();
        }
    }
}
