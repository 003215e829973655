/*
 * Start completes and saves the http config section, sets the static prefix list and validation
 * flag, opens four cluster maps and listens. For each request, handle maps the Host header to an
 * address, refuses unvalidated custom hosts with 403, buffers the whole body and then proxies or
 * dispatches it. Dispatch passes a large body as a virtual file and a small one through a cluster
 * map under a random token, then cleans up after the reply. Respond turns the handler's JSON into
 * the HTTP response, reading virtual files when asked.
 */
package garveto.core.services.job.script.objects.network.http;

import garveto.core.data.User;
import garveto.core.data.UserData;
import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileSystem;
import garveto.core.services.core.GarvetoService;

import com.google.common.net.HostAndPort;
import com.hazelcast.core.IMap;

import io.jsync.AsyncResult;
import io.jsync.app.core.Cluster;
import io.jsync.buffer.Buffer;
import io.jsync.eventbus.Message;
import io.jsync.http.HttpServer;
import io.jsync.http.HttpServerRequest;
import io.jsync.http.HttpServerResponse;
import io.jsync.json.JsonArray;
import io.jsync.json.JsonObject;
import io.jsync.utils.Token;
import io.jsync.utils.URIUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

/**
 * Serves the hosts that jobs register through HttpServerObject, on the host and port of the
 * "http" config section. A request goes by its Host header to the event bus address that
 * "http.clustered.hosts" holds for the host, and the handler's reply is written out; a
 * "proxy.direct:" address is proxied to one of the web addresses listed for it in
 * "http.clustered.hosts.proxied". With host validation on, a custom host is served only once its
 * reservation is validated, which a DNS TXT record holding the reservation's token does.
 */
public class HttpServerService extends GarvetoService {

    public static final String HOST_PREFIX_DEFAULT = "garveto.local";
    /**
     * From the config's "host_validation_disabled", read at start.
     */
    public static boolean HOST_VALIDATION_DISABLED = false;
    /**
     * Static, so shared by every instance; start replaces it, and until then it holds only the
     * default prefix.
     */
    private static List<String> hostPrefixes = List.of(HOST_PREFIX_DEFAULT);

    private static final String PROXY_PREFIX = "proxy.direct:";
    /**
     * Compared in lower case in both directions, so a request's Host or Content-Length never
     * reaches the proxy client and hop-by-hop headers of an answer are not copied back.
     */
    private static final Set<String> UNFORWARDED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade", "transfer-encoding");

    private final HttpClient proxyClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final Random random = new Random();
    private HttpServer server = null;
    /**
     * Set in start before the server listens, so every request sees them filled in.
     */
    private IMap<String, String> clusteredHosts;
    private IMap<String, JsonArray> proxiedHosts;
    private IMap<String, JsonObject> reservedHostData;
    private IMap<String, byte[]> inMemoryBodyCache;
    private long requestTimeout;
    private int maxMemoryBody;
    private HostAndPort dnsResolver;

    /**
     * The prefixes under which jobs make their host aliases: the config's "host_prefixes", or
     * HOST_PREFIX_DEFAULT when it lists none. A new list on each call.
     */
    public static List<String> getHostPrefixes() {
        return new ArrayList<>(hostPrefixes);
    }

    @Override
    public void start(Cluster owner) {
        // getObject with a default returns a detached object when the section is absent, which is
        // why putObject attaches it below.
        JsonObject httpConfig = coreConfig().getObject("http", new JsonObject());
        JsonObject defaults = new JsonObject().putString("host", "127.0.0.1").putNumber("port", 8081)
                .putArray("host_prefixes", new JsonArray().add(HOST_PREFIX_DEFAULT)).putBoolean("host_validation_disabled", false)
                .putString("dns_resolver", "127.0.0.1:53").putNumber("request_timeout", 30000).putNumber("max_memory_body", 1048576);
        if (!httpConfig.getFieldNames().containsAll(defaults.getFieldNames())) {
            owner.logger().info("Creating the default HTTP hosting configuration.");
            for (String key : defaults.getFieldNames()) {
                httpConfig.putValue(key, httpConfig.containsField(key) ? httpConfig.getValue(key) : defaults.getValue(key));
            }
            coreConfig().putObject("http", httpConfig);
            owner.config().save();
        }
        List<String> prefixes = new ArrayList<>();
        httpConfig.getArray("host_prefixes").forEach(prefix -> prefixes.add(prefix.toString()));
        // An empty host_prefixes array falls back to the default prefix, so alias matching always
        // has at least one suffix.
        hostPrefixes = prefixes.isEmpty() ? List.of(HOST_PREFIX_DEFAULT) : prefixes;
        HOST_VALIDATION_DISABLED = httpConfig.getBoolean("host_validation_disabled");
        dnsResolver = HostAndPort.fromString(httpConfig.getString("dns_resolver")).withDefaultPort(53);
        // Milliseconds, used both as the event bus reply timeout and as the proxy request timeout;
        // maxMemoryBody is a byte count.
        requestTimeout = httpConfig.getLong("request_timeout");
        maxMemoryBody = httpConfig.getInteger("max_memory_body");

        clusteredHosts = owner.data().getMap("http.clustered.hosts");
        proxiedHosts = owner.data().getMap("http.clustered.hosts.proxied");
        reservedHostData = owner.data().persistentMap("http.clustered.hosts.reserved.data");
        inMemoryBodyCache = owner.data().getMap("http.clustered.body.cache");

        String host = httpConfig.getString("host");
        int port = httpConfig.getInteger("port");
        owner.logger().info("Serving the clustered HTTP hosts on " + host + ":" + port);
        server = owner.async().createHttpServer().requestHandler(this::handle).listen(port, host);
    }

    @Override
    public void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Override
    public String name() {
        return getClass().getCanonicalName();
    }

    private void handle(HttpServerRequest request) {
        String hostHeader = request.headers().get("Host");
        // The port is dropped before the lookup, so shop.example.com:8081 is looked up as
        // shop.example.com; a request with no Host header gets 404.
        String host = hostHeader == null ? null : HostAndPort.fromString(hostHeader).getHostText();
        String address = host == null ? null : clusteredHosts.get(host);
        if (address == null) {
            request.response().setStatusCode(404).end();
            return;
        }
        // Hosts under a configured prefix skip validation: with garveto.local, a.garveto.local
        // matches, but the bare garveto.local does not, since the dot is required.
        boolean alias = getHostPrefixes().stream().anyMatch(prefix -> host.endsWith("." + prefix));
        // Checked on every request for a custom host, but validate stores the validated flag, so
        // DNS is asked only until the first success.
        if (!HOST_VALIDATION_DISABLED && !alias && !validate(host)) {
            request.response().setStatusCode(403).end("The host " + host + " is not validated.");
            return;
        }
        Buffer body = new Buffer();
        // The body is collected in full and handled only in the end handler, so both paths see the
        // complete request.
        request.dataHandler(body::appendBuffer);
        request.endHandler(end -> {
            if (address.startsWith(PROXY_PREFIX)) {
                proxy(request, address, body);
            } else {
                dispatch(request, address, body);
            }
        });
    }

    /**
     * True when the host's reservation is validated, or becomes so now: the TXT records of its
     * validation record, asked of the "dns_resolver", hold the reservation's token.
     */
    private boolean validate(String host) {
        JsonObject reservation = reservedHostData.get(host);
        if (reservation == null) {
            return false;
        }
        // A stored flag short-circuits, so a validated host stays served even if its TXT record is
        // later removed.
        if (reservation.getBoolean("validated", false)) {
            return true;
        }
        String token = reservation.getString("token");
        try {
            // HttpServerObject derives the name to query from host, token and reservation owner;
            // send waits for the DNS answer on the calling thread.
            String record = HttpServerObject.validationRecord(host, token, reservation.getString("user"));
            SimpleResolver resolver = new SimpleResolver(new InetSocketAddress(dnsResolver.getHostText(), dnsResolver.getPort()));
            org.xbill.DNS.Message answer = resolver.send(org.xbill.DNS.Message.newQuery(Record.newRecord(Name.fromString(record, Name.root), Type.TXT, DClass.IN)));
            for (Record txt : answer.getSection(Section.ANSWER)) {
                // The token must equal one whole TXT string of an answer record; a longer string
                // that merely contains it does not count.
                if (txt instanceof TXTRecord && ((TXTRecord) txt).getStrings().contains(token)) {
                    reservation.putBoolean("validated", true);
                    // The changed reservation is written back with set so the flag reaches the
                    // persistent cluster map.
                    reservedHostData.set(host, reservation);
                    return true;
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any lookup failure is only logged and the host counts as unvalidated, so the request
            // gets 403 and the next request tries again.
            cluster().logger().info("Cannot validate the host " + host + ": " + e);
        }
        return false;
    }

    /**
     * Sends the request to the handler's address as {"http": {...}}, its body by reference, and
     * writes out the reply. The address ends with "_" and the token of the handler's user.
     */
    private void dispatch(HttpServerRequest request, String address, Buffer body) {
        // Takes the text after the last underscore, e.g. job.http_ab12 yields ab12; an address
        // with no underscore yields the whole address.
        String userToken = address.substring(address.lastIndexOf('_') + 1);
        JsonObject headers = new JsonObject();
        for (String name : request.headers().names()) {
            // Each header name maps to an array of all its values, so repeated headers are kept.
            headers.putArray(name, new JsonArray(new ArrayList<>(request.headers().getAll(name))));
        }
        JsonObject http = new JsonObject().putString("method", request.method()).putString("path", request.path())
                .putString("fullPath", request.uri()).putString("query", request.query() == null ? "" : request.query())
                .putObject("headers", headers);
        JsonObject bodyRef = null;
        // With the default limit of 1048576 bytes, a 2 MB body goes to a virtual file of the
        // handler's user under /.http/bodies/, a 10-byte body to the in-memory map, and an empty
        // body gets no bodyRef.
        if (body.length() > maxMemoryBody) {
            VirtualFile file = new VirtualFile();
            file.name = Token.generateToken().toHex();
            file.pathAlias = "/.http/bodies/";
            file.userToken = userToken;
            bodyRef = new JsonObject().putString("type", "virtualFile").putString("token", VirtualFileSystem.writeFileData(file, body).token());
        } else if (body.length() > 0) {
            bodyRef = new JsonObject().putString("type", "inMemory").putString("token", Token.generateToken().toHex());
            // The cleanup below treats a token already gone from this map as taken by the handler.
            inMemoryBodyCache.set(bodyRef.getString("token"), body.getBytes());
        }
        if (bodyRef != null) {
            http.putObject("bodyRef", bodyRef);
        }
        JsonObject finalBodyRef = bodyRef;
        cluster().eventBus().sendWithTimeout(address, new JsonObject().putObject("http", http), requestTimeout, (AsyncResult<Message<Object>> reply) -> {
            // The exchange is over: a body that the handler did not take is dropped.
            if (finalBodyRef != null && inMemoryBodyCache.remove(finalBodyRef.getString("token")) == null) {
                // A virtualFile token is never a key of the in-memory map, so that file is always
                // deleted here once the exchange ends.
                VirtualFileSystem.deleteUserFile(userToken, finalBodyRef.getString("token"));
            }
            HttpServerResponse response = request.response();
            if (reply.failed()) {
                // No handler at the address any more: the job that registered the host has ended.
                response.setStatusCode(reply.cause() instanceof TimeoutException ? 504 : 404).end();
            } else if (reply.result().body() instanceof JsonObject && ((JsonObject) reply.result().body()).containsField("http")) {
                // Only a JSON reply holding an http object is rendered; any other reply body gives
                // 500.
                respond(response, ((JsonObject) reply.result().body()).getObject("http"), request.path());
            } else {
                response.setStatusCode(500).end();
            }
        });
    }

    /**
     * Writes out a reply of HttpServerResponseObject: "end", "sendFile" or "sendPath". Its
     * jsProcessor, cssProcessor and enableWebProcessing are not applied.
     */
    private void respond(HttpServerResponse response, JsonObject reply, String path) {
        response.setStatusCode(reply.getInteger("statusCode", 200)).setStatusMessage(reply.getString("statusMessage", "OK"));
        JsonObject headers = reply.getObject("headers", new JsonObject());
        for (String name : headers.getFieldNames()) {
            headers.getArray(name).forEach(value -> response.headers().add(name, value.toString()));
        }
        // enableClientCaching wins over disableClientCaching; clientCacheTimeout is copied as
        // max-age, so 3600 gives public, max-age=3600.
        if (reply.getBoolean("enableClientCaching", false)) {
            response.putHeader("Cache-Control", reply.containsField("clientCacheTimeout") ? "public, max-age=" + reply.getLong("clientCacheTimeout") : "public");
        } else if (reply.getBoolean("disableClientCaching", false)) {
            response.putHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        }
        // A reply without a type is treated as end, and any type other than end and sendFile is
        // handled as sendPath.
        String type = reply.getString("type", "end");
        if (type.equals("end")) {
            byte[] body = reply.getBinary("body");
            response.end(body == null ? new Buffer() : new Buffer(body));
            return;
        }
        User user = UserData.getUserByToken(reply.getString("userToken"));
        // For sendPath the request path is normalized and loses its leading slash: pathAlias
        // /site/ with path /a/../b/ gives /site/b/, and the trailing slash then adds index.html,
        // giving /site/b/index.html.
        String fileName = type.equals("sendFile") ? reply.getString("virtualFile")
                : reply.getString("pathAlias") + URIUtils.removeDotSegments(path).substring(1);
        if (fileName.endsWith("/")) {
            fileName += "index.html";
        }
        VirtualFile file = VirtualFileSystem.getUserFile(user, fileName);
        // A missing file gives 404 with error404Content if present, else the error404File if that
        // exists, else an empty body.
        if (file == null) {
            response.setStatusCode(404);
            if (reply.containsField("error404Content")) {
                response.end(reply.getString("error404Content"));
                return;
            }
            file = reply.containsField("error404File") ? VirtualFileSystem.getUserFile(user, reply.getString("error404File")) : null;
            if (file == null) {
                response.end();
                return;
            }
        }
        response.end(VirtualFileSystem.readFileData(file));
    }

    /**
     * Forwards the request to one of the web addresses listed for the address, at random.
     */
    private void proxy(HttpServerRequest request, String address, Buffer body) {
        JsonArray targets = proxiedHosts.get(address);
        if (targets == null || targets.size() == 0) {
            request.response().setStatusCode(404).end();
            return;
        }
        String target = targets.toArray()[random.nextInt(targets.size())].toString().replaceAll("/+$", "");
        // An empty body is sent as no body at all, and the whole exchange is bounded by
        // requestTimeout.
        HttpRequest.Builder forward = HttpRequest.newBuilder(URI.create(target + request.uri())).timeout(Duration.ofMillis(requestTimeout))
                .method(request.method(), body.length() == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body.getBytes()));
        for (Map.Entry<String, String> header : request.headers()) {
            if (!UNFORWARDED_HEADERS.contains(header.getKey().toLowerCase())) {
                forward.header(header.getKey(), header.getValue());
            }
        }
        HttpServerResponse response = request.response();
        try {
            // send waits for the full answer on the current thread and holds its body in memory.
            HttpResponse<byte[]> answer = proxyClient.send(forward.build(), HttpResponse.BodyHandlers.ofByteArray());
            response.setStatusCode(answer.statusCode());
            answer.headers().map().forEach((name, values) -> {
                if (!UNFORWARDED_HEADERS.contains(name.toLowerCase())) {
                    values.forEach(value -> response.headers().add(name, value));
                }
            });
            response.end(new Buffer(answer.body()));
        } catch (IOException | IllegalArgumentException e) {
            response.setStatusCode(502).end();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            response.setStatusCode(502).end();
        }
    }
}
