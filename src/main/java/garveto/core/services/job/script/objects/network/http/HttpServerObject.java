/*
 * Lets scripts serve HTTP by binding host names to request handlers across a cluster, and lets
 * them reserve and validate their own domains. Each registration first computes the user's
 * validation token for the host and refuses hosts whose stored reservation carries another token.
 * A function handler is then registered on the event bus under a per-host, per-user address, while
 * a container-like object has its web address added to a shared proxy list. Messages carrying an
 * "http" object are run asynchronously in the script context and wrapped in request and response
 * objects, and the response replies to that same message at most once. Cleanup unregisters the
 * handlers, removes container addresses from the proxy lists and releases temporary reservations.
 */
package garveto.core.services.job.script.objects.network.http;

import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileSystem;
import garveto.core.services.job.script.ScriptContext;
import garveto.core.services.job.script.ScriptObject;
import garveto.core.services.job.script.ScriptUtil;
import garveto.core.services.job.script.objects.core.BufferObject;
import garveto.core.services.job.script.objects.core.container.ContainerObject;

import com.google.common.net.InternetDomainName;
import com.hazelcast.core.IMap;

import io.jsync.Handler;
import io.jsync.app.core.Cluster;
import io.jsync.buffer.Buffer;
import io.jsync.eventbus.EventBus;
import io.jsync.eventbus.Message;
import io.jsync.json.JsonArray;
import io.jsync.json.JsonObject;
import io.jsync.utils.CryptoUtils;
import io.jsync.utils.Token;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.CRC32;

import org.openjdk.nashorn.api.scripting.JSObject;

/**
 * The cluster maps are shared by every node and user, while registeredHandlers and
 * temporaryReservedHosts belong to this one instance and are undone by cleanup().
 */
public class HttpServerObject extends ScriptObject {

    private Cluster cluster;
    /**
     * Maps a host name to the address its traffic goes to: an event-bus address, or the same
     * address prefixed with "proxy.direct:" for containers.
     */
    private IMap<String, String> clusteredHosts;
    /**
     * Maps a "proxy.direct:" address to the array of container web addresses behind it; each
     * container registration appends one entry.
     */
    private IMap<String, JsonArray> proxiedHosts;
    /**
     * Persistent record per reserved host, holding "token", "validated" and "user"; the token is
     * what ownership checks compare against.
     */
    private IMap<String, JsonObject> reservedHostData;
    private ScriptContext ctx;
    private EventBus eventBus;
    /**
     * Always starts with a dot, so a host ending in it is treated as a dynamic or static alias
     * rather than a real domain; the constructor replaces this initial value with a random prefix.
     */
    private String defaultHostPrefix = "." + HttpServerService.HOST_PREFIX_DEFAULT;
    /**
     * Keyed by the script handler object; the value pairs the host's handler address with either
     * the wrapping event-bus Handler or the container object itself, so cleanup() can tell which
     * kind of registration to undo.
     */
    private ConcurrentHashMap<Object, Map.Entry<String, Object>> registeredHandlers = new ConcurrentHashMap<>();
    /**
     * Hosts force-validated by dynamic registration; they are removed from reservedHostData in
     * cleanup() and refused by unreserveHost() until then.
     */
    private Collection<String> temporaryReservedHosts = new LinkedHashSet<>();
    /**
     * Request bodies stored in memory, keyed by the token found in a request's "bodyRef".
     */
    private IMap<String, byte[]> inMemoryBodyCache;

    public HttpServerObject() {
        cluster = cluster();
        clusteredHosts = cluster.data().getMap("http.clustered.hosts");
        proxiedHosts = cluster.data().getMap("http.clustered.hosts.proxied");
        reservedHostData = cluster.data().persistentMap("http.clustered.hosts.reserved.data");
        inMemoryBodyCache = cluster.data().getMap("http.clustered.body.cache");
        eventBus = cluster.async().eventBus();
        ctx = context();
        // Picks a random prefix for this instance by shuffling the list getHostPrefixes() returns
        // and taking its first element; an empty list makes next() throw NoSuchElementException.
        List<String> hostPrefixes = HttpServerService.getHostPrefixes();
        Collections.shuffle(hostPrefixes, new Random());
        defaultHostPrefix = "." + hostPrefixes.iterator().next();
    }

    private void forceReservedHostValidation(String host, boolean temporary) {
        /*
        Forces the validation for a reserved host. Temporary hosts are
        released again when this object is cleaned up.
         */
        String validationToken = generateValidationToken(host);
        JsonObject hostData = new JsonObject();
        hostData.putString("token", validationToken);
        hostData.putBoolean("validated", true);
        hostData.putString("user", ctx.getUser().token());
        // Overwrites any existing record for the host, so it is now validated and owned by the
        // current user.
        reservedHostData.set(host, hostData);
        if (temporary) {
            temporaryReservedHosts.add(host);
        }
    }

    /**
     * A random token between "dyn" and the default prefix, so each call gives a new alias that
     * generateValidationToken() treats as an alias.
     */
    private String generateDynamicHost() {
        return "dyn" + Token.generateToken().toString() + defaultHostPrefix;
    }

    /**
     * Gives the same prefix for the same seed and user: the HMAC-SHA1 of the seed, keyed with the
     * seed's validation token (which depends on the user's token), is CRC32-hashed and printed in
     * hex. Calling generateValidationToken() here can also update a stored reservation for the
     * seed, as that method does.
     */
    private String generateStaticHostPrefix(String host) {
        Buffer seedBuffer = new Buffer();
        String hostToken = generateValidationToken(host);
        seedBuffer.appendString(CryptoUtils.calculateHmacSHA1(host, hostToken));
        CRC32 crc32 = new CRC32();
        crc32.update(seedBuffer.getBytes());
        // "%x" prints without leading zeros, so a CRC of 0x0a1b2c3d gives "stca1b2c3d" and the hex
        // part is at most 8 characters.
        return "stc" + String.format("%x", crc32.getValue());
    }

    private String generateStaticHost(String seedHost) {
        return generateStaticHostPrefix(seedHost) + defaultHostPrefix;
    }

    /**
     * Every return gives the same value: an HMAC-SHA1 of the host, reduced to its top private
     * domain for real domains, so "api.shop.example.co.uk" and "example.co.uk" share one token per
     * user. Along the way it may rewrite the stored token of a reserved host, as the branches
     * below show.
     */
    protected String generateValidationToken(String host) {
        String tld = host;
        boolean dynamicOrStatic = host.endsWith(defaultHostPrefix);
        try {
            // isValid() is checked first because InternetDomainName.from() throws
            // IllegalArgumentException on an invalid name; aliases keep their full host so each
            // alias gets its own token.
            if (!dynamicOrStatic && InternetDomainName.isValid(host)) {
                InternetDomainName curDomain = InternetDomainName.from(host);
                if (curDomain.isUnderPublicSuffix()) {
                    InternetDomainName topPrivateDomain = curDomain.topPrivateDomain();
                    tld = topPrivateDomain.toString();
                }
            }
        } catch (IllegalStateException e) {
            // If the reduction fails, tld stays the full host and the token is computed from that.
            e.printStackTrace();
        }
        // HMAC-SHA1 of the top private domain of the host, keyed with the
        // user's token and that domain.
        String generated = CryptoUtils.calculateHmacSHA1(tld, ctx.getUser().token() + tld);

        // A host with no reservation just gets the token. A reserved alias has its stored token
        // replaced by the current user's token before returning.
        if (!reservedHostData.containsKey(host) || dynamicOrStatic) {
            if (reservedHostData.containsKey(host) && dynamicOrStatic) {
                JsonObject oldData = reservedHostData.get(host);
                oldData.putString("token", generated);
                reservedHostData.set(host, oldData);
            }
            return generated;
        }
        // From here on the host is a reserved real domain.
        JsonObject oldData = reservedHostData.get(host);
        String oldToken = oldData.getString("token");
        String oldGeneratedToken = CryptoUtils.calculateHmacSHA1(host, ctx.getUser().token() + host); // token keyed with the full host
        if (oldToken.equals(generated)) {
            return generated;
        }
        if (oldToken.equals(oldGeneratedToken)) {
            // Tokens keyed with the full host are replaced by the
            // token keyed with the top private domain.
            oldData.putString("token", generated);
            reservedHostData.set(host, oldData);
            return generated;
        }
        // A stored token that matches neither form is left as it is, so callers comparing it with
        // the returned token see a mismatch and treat the host as owned by another account.
        return generated;
    }

    /**
     * Contains both the host and the user's token, so two users registering the same host get
     * different event-bus addresses.
     */
    private String generateHostHandler(String host) {
        return "clustered.http.handler_" + host + "_" + ctx.getUser().token();
    }

    private String registerHandler(String host, Object handler) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("The host cannot be null.");
        }
        if (handler == null) {
            throw new IllegalArgumentException("The request handler cannot be empty.");
        }
        // Trimmed before the token and map lookups so that surrounding spaces do not produce a
        // separate host entry.
        host = host.trim();
        String validationToken = generateValidationToken(host);
        // A stored record without a token compares as "" and is rejected like one owned by another
        // account.
        if (reservedHostData.containsKey(host) && !reservedHostData.get(host).getString("token", "").equals(validationToken)) {
            throw new IllegalArgumentException("The host " + host + " is reserved to a different account!");
        }
        String hostHandler = generateHostHandler(host);
        // A script object counts as a container when it has all three members webAddress, upload
        // and exec; anything else must be a function.
        boolean isContainer = false;
        if (handler instanceof JSObject) {
            JSObject js = (JSObject) handler;
            isContainer = js.hasMember("webAddress") && js.hasMember("upload") && js.hasMember("exec");
        }
        if (!(handler instanceof JSObject)) {
            throw new IllegalArgumentException("The request handler must be a function or a container.");
        }
        if (isContainer) {
            // Containers are proxied directly to their web address.
            JSObject container = (JSObject) handler;
            // Calls the container's webAddress function with a null this and casts its result to
            // String.
            String httpAddress = (String) ((JSObject) container.getMember("webAddress")).call(null);
            hostHandler = "proxy.direct:" + hostHandler;
            // Stores the container itself instead of a Handler; cleanup() uses this difference to
            // pick the proxy-list branch.
            registeredHandlers.put(handler, new AbstractMap.SimpleEntry<>(hostHandler, handler));
            clusteredHosts.set(host, hostHandler);
            // The list is created empty on first use, then read, appended to and put back so the
            // new address reaches the clustered map.
            if (!proxiedHosts.containsKey(hostHandler)) {
                proxiedHosts.put(hostHandler, new JsonArray());
            }
            JsonArray previous = proxiedHosts.get(hostHandler);
            previous.add(httpAddress);
            proxiedHosts.put(hostHandler, previous);
        } else {
            JSObject userHandler = (JSObject) handler;
            if (!userHandler.isFunction()) {
                throw new IllegalArgumentException("The request handler doesn't seem to actually be a function.");
            }
            HttpServerObject parent = this;
            final String finalHostHandler = hostHandler;
            // Only JsonObject bodies with an "http" field are handled; any other message is
            // ignored and gets no reply.
            Handler<Message> ebHandler = new Handler<Message>() {
                @Override
                public void handle(final Message event) {
                    Handler<Message> self = this;
                    if (event.body() instanceof JsonObject) {
                        JsonObject body = (JsonObject) event.body();
                        if (body.containsField("http")) {
                            final JsonObject httpRequest = body.getObject("http");
                            try {
                                // The request runs on the script context's own executor; the
                                // response object wraps this event, so replying answers the node
                                // that sent the request.
                                ctx.evaluateAsync(new Runnable() {
                                    @Override
                                    public void run() {
                                        JSObject response = ScriptObject.constructJSObject(HttpServerResponseObject.class, parent, event);
                                        userHandler.call(null, ScriptObject.constructJSObject(HttpServerRequestObject.class, parent, httpRequest, response));
                                    }
                                });
                            } catch (RejectedExecutionException | NullPointerException e) {
                                eventBus.unregisterHandler(finalHostHandler, self);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            };
            // Registering the same function object again replaces its entry here.
            registeredHandlers.put(userHandler, new AbstractMap.SimpleEntry<>(hostHandler, ebHandler));
            eventBus.registerHandler(hostHandler, ebHandler);
            // Overwrites any earlier mapping for the host, so the latest registration decides
            // where that host's traffic goes.
            clusteredHosts.set(host, hostHandler);
        }
        // Returns the trimmed host, which callers use as the alias for the reservation that
        // follows.
        return host;
    }

    /**
     * The alias is registered before it is reserved; since a new random host has no record yet,
     * the ownership check passes, and the forced validation is marked temporary so cleanup()
     * releases it.
     */
    public Object registerDynamicHandler(Object handler) {
        if (handler == null) {
            throw new IllegalArgumentException("registerDynamicHandler() requires a valid function as the first parameter.");
        }
        String host = generateDynamicHost();
        String hostAlias = registerHandler(host, handler);
        forceReservedHostValidation(host, true);
        return hostAlias;
    }

    /**
     * The same seed gives the same host for the same user, and its reservation is permanent, so it
     * survives cleanup() and later calls with that seed find it already owned by them.
     */
    public Object registerStaticHandler(String seed, Object handler) {
        if (seed == null || seed.isEmpty()) {
            throw new IllegalArgumentException("registerStaticHandler() requires a valid string as the first parameter.");
        }
        if (handler == null) {
            throw new IllegalArgumentException("registerStaticHandler() requires a valid function as the second parameter.");
        }
        String host = generateStaticHost(seed);
        String hostAlias = registerHandler(host, handler);
        forceReservedHostValidation(hostAlias, false);
        return hostAlias;
    }

    public Object registerHostHandler(String host, Object handler) {
        if (host == null || host.isEmpty()) {
            throw new IllegalArgumentException("registerHostHandler() requires a valid string as the first parameter.");
        }
        if (handler == null) {
            throw new IllegalArgumentException("registerHostHandler() requires a valid function as the second parameter.");
        }
        // Only the instance's current default prefix is compared here.
        if (host.endsWith(defaultHostPrefix)) {
            throw new IllegalArgumentException("Cannot call registerHostHandler() with the hostname \"" + host + "\".");
        }
        return registerHandler(host, handler);
    }

    public Collection getHostPrefixes() {
        return HttpServerService.getHostPrefixes();
    }

    /**
     * Null or empty is ignored; a changed prefix also changes which hosts later calls treat as
     * aliases.
     */
    public void useHostPrefix(String prefix) {
        if (prefix == null || prefix.isEmpty()) {
            return;
        }
        if (!HttpServerService.getHostPrefixes().contains(prefix)) {
            throw new IllegalArgumentException("The host prefix \"" + prefix + "\" is invalid. Please check the Garveto Docs to get a list of available host prefixes.");
        }
        defaultHostPrefix = "." + prefix;
    }

    public Object getValidationRecord(String host) {
        boolean dynamicOrStatic = host.endsWith(defaultHostPrefix);
        if (dynamicOrStatic) {
            throw new RuntimeException("Cannot generate the validation record for the host " + host + " because it is a host alias.");
        }
        if (!InternetDomainName.isValid(host)) {
            throw new RuntimeException("Cannot generate the validation record for the host " + host + " because it does not seem to be a valid domain.");
        }
        // Besides computing the token, this call may rewrite the stored token as
        // generateValidationToken() describes; a record under another token is refused.
        String currentToken = generateValidationToken(host);
        if (reservedHostData.containsKey(host) && !reservedHostData.get(host).getString("token", "").equals(currentToken)) {
            throw new RuntimeException("Cannot generate the validation record for the host " + host + " because it is reserved to a different account!");
        }
        return validationRecord(host, currentToken, ctx.getUser().token());
    }

    /**
     * The validation record of a host for a reservation's token and its user's token, where
     * HttpServerService looks for the token.
     */
    static String validationRecord(String host, String currentToken, String userToken) {
        Buffer tokenBuff = new Buffer();
        tokenBuff.appendString(CryptoUtils.calculateHmacSHA1(currentToken, userToken + currentToken));
        CRC32 crc32 = new CRC32();
        crc32.update(tokenBuff.getBytes());
        InternetDomainName curDomain = InternetDomainName.from(host);
        InternetDomainName topPrivateDomain = curDomain.topPrivateDomain();
        String tld = topPrivateDomain.toString();
        return "val" + String.format("%x", crc32.getValue()) + "." + tld;
    }

    public Object validationDisabled() {
        return HttpServerService.HOST_VALIDATION_DISABLED;
    }

    public Collection reservedHosts() {
        // Returns the reservation keys that ReservedHostsPredicate selects for the current user.
        return reservedHostData.keySet(new ReservedHostsPredicate(ctx.getUser()));
    }

    /**
     * Returns false, true, or the validation token. The callback gets (false) on refusal, (true,
     * host) when the host is already validated for this user, or (true, host, record, token) when
     * the reservation is created or issued again.
     */
    public Object reserveHost(String host, JSObject tokenCallback) {
        if (host == null || host.isEmpty()) {
            if (tokenCallback != null && tokenCallback.isFunction()) {
                tokenCallback.call(null, false);
            }
            return false;
        }
        String currentHostValidation = null;
        if (host.endsWith(defaultHostPrefix)) {
            throw new IllegalArgumentException("You cannot reserve a host that is a host alias.");
        }
        String validationToken = generateValidationToken(host);
        // A stored token is read only for an existing reservation; a free host leaves
        // currentHostValidation null.
        if (reservedHostData.containsKey(host)) {
            currentHostValidation = reservedHostData.get(host).getString("token");
        }

        boolean sameAsOldToken = currentHostValidation != null && currentHostValidation.equals(validationToken);
        boolean alreadyValidated = reservedHostData.containsKey(host) && (reservedHostData.get(host).getBoolean("validated").equals(true));
        // An owned and already validated host is reported without touching its record.
        if (sameAsOldToken && alreadyValidated) {
            if (tokenCallback != null && tokenCallback.isFunction()) {
                tokenCallback.call(null, true, host);
            }
            return true;
        }
        // Reserve the host if it is free, or issue the token again if this user's reservation is not validated yet.
        if ((!reservedHostData.containsKey(host) && (currentHostValidation == null || sameAsOldToken)) || (
                (reservedHostData.containsKey(host) && (reservedHostData.get(host).getBoolean("validated").equals(false)) && sameAsOldToken)
            )) {
            // The record is written as unvalidated, so a host that was already pending for this
            // user keeps its token and stays unvalidated.
            JsonObject hostData = new JsonObject();
            hostData.putString("token", validationToken);
            hostData.putBoolean("validated", false);
            hostData.putString("user", ctx.getUser().token());
            reservedHostData.set(host, hostData);
            if (tokenCallback != null && tokenCallback.isFunction()) {
                // getValidationRecord() runs after the record is stored, so its ownership check
                // compares against the token just written.
                tokenCallback.call(null, true, host, getValidationRecord(host), validationToken);
            }
            return validationToken;
        }
        // Reached when the host is reserved under another token, including a validated reservation
        // whose token no longer matches.
        if (tokenCallback != null && tokenCallback.isFunction()) {
            tokenCallback.call(null, false);
        }
        return false;
    }

    public Object unreserveHost(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (host.endsWith(defaultHostPrefix)) {
            throw new IllegalArgumentException("You cannot unreserve a host that is a host alias.");
        }
        // Only the owner can unreserve: the stored token must equal this user's token for the
        // host.
        String hostValidationToken = generateValidationToken(host);
        String userValidationToken = null;
        if (reservedHostData.containsKey(host)) {
            userValidationToken = reservedHostData.get(host).getString("token");
        }
        if (userValidationToken != null && userValidationToken.equals(hostValidationToken)) {
            // Temporary reservations stay in place until cleanup() releases them, even for their
            // owner.
            if (temporaryReservedHosts.contains(host)) {
                return false;
            }
            reservedHostData.remove(host);
            return true;
        }
        return false;
    }

    @Override
    protected void cleanup() {
        // Undoes this instance's registrations in order: event-bus handlers, then container
        // addresses, then temporary reservations.
        cluster.logger().info("Cleaning up handlers for HttpServerObject " + this);
        for (Map.Entry<String, Object> entry : registeredHandlers.values()) {
            // Function registrations are unregistered from their address; for container entries,
            // only the stored object is checked, and only when it is a ContainerObject whose
            // address list still exists.
            if (entry.getValue() instanceof Handler) {
                eventBus.unregisterHandler(entry.getKey(), (Handler) entry.getValue());
            } else if (entry.getValue() instanceof ContainerObject && proxiedHosts.containsKey(entry.getKey())) {
                ContainerObject container = (ContainerObject) entry.getValue();
                if (container.webAddress() != null) {
                    String httpAddress = container.webAddress();
                    JsonArray addrs = proxiedHosts.get(entry.getKey());
                    if (addrs == null) {
                        continue;
                    }
                    // Rebuilds the array without every entry equal to this container's address;
                    // other containers on the same host keep their entries, and an emptied array
                    // stays in the map.
                    JsonArray newArr = new JsonArray();
                    for (Object addr : addrs) {
                        if (addr instanceof String && addr.toString().equals(httpAddress)) {
                            continue;
                        }
                        newArr.add(addr);
                    }
                    proxiedHosts.put(entry.getKey(), newArr);
                }
            }
        }
        registeredHandlers.clear();
        // Releasing temporary reservations last means the dynamic hosts no longer count as owned
        // once their handlers are gone.
        for (String host : temporaryReservedHosts) {
            reservedHostData.remove(host);
        }
        temporaryReservedHosts.clear();
    }

    @Override
    public String toString() {
        return "[object HttpServer]";
    }

    /**
     * Read-only view of one request for the script handler; it shares the outer object's body
     * cache and is built with the matching response object.
     */
    public class HttpServerRequestObject extends ScriptObject {

        private String method;
        private String query;
        private String path;
        private String fullPath;
        private JsonObject headers;
        private JSObject response;
        private JsonObject httpRequest;
        private Buffer body = null;
        private String bodyToken;

        public HttpServerRequestObject(JsonObject httpRequest, JSObject response) {
            // A missing method defaults to "GET" and a missing query to "", while path, fullPath
            // and headers stay null when absent.
            method = httpRequest.getString("method", "GET");
            query = httpRequest.getString("query", "");
            path = httpRequest.getString("path");
            fullPath = httpRequest.getString("fullPath");
            headers = httpRequest.getObject("headers");
            this.response = response;
            this.httpRequest = httpRequest;
        }

        public Object method() {
            return method;
        }

        public Object query() {
            return query;
        }

        /**
         * Splits on "&" and "=" without URL decoding, and a later duplicate key overwrites an
         * earlier one. A pair without a value gets "", so "a=1&b&c=3" and "a=1&b=&c=3" both give
         * {a: "1", b: "", c: "3"}, and "a=x=y" gives {a: "x"}.
         */
        public Object queryObj() {
            JsonObject obj = new JsonObject();
            try {
                if (query != null && !query.isEmpty()) {
                    String[] splt = query.split("&");
                    for (String str : splt) {
                        String[] pair = str.split("=", -1);
                        String key = pair[0];
                        String val = pair.length > 1 ? pair[1] : "";
                        obj.putValue(key, val);
                    }
                }
            } catch (Exception e) {}
            return ScriptUtil.jsonToNative(obj);
        }

        public Object path() {
            return path;
        }

        public Object fullPath() {
            return fullPath;
        }

        public Object containsHeader(String header) {
            return headers.containsField(header);
        }

        /**
         * Header values are stored as arrays and looked up by exact key; a missing header gives an
         * empty array instead of null.
         */
        public Object[] getHeader(String header) {
            JsonArray values = headers.getArray(header);
            if (values != null) {
                return values.toArray();
            }
            return new Object[0];
        }

        public Object headers() {
            return ScriptUtil.jsonToNative(headers);
        }

        @Deprecated
        public Object containsBody() {
            return hasBody();
        }

        /**
         * True once a body has been loaded or when the message carries a "bodyRef", even if
         * loading it later finds nothing.
         */
        public Object hasBody() {
            return body != null || httpRequest.containsField("bodyRef");
        }

        @Deprecated
        public Object getBody() {
            return body();
        }

        /**
         * Loads the body at most once and caches it in body; later calls return a new BufferObject
         * around the same Buffer.
         */
        public Object body() {
            if (body != null) {
                return new BufferObject(body);
            }
            if (!httpRequest.containsField("bodyRef")) {
                return null;
            }
            JsonObject bodyRef = httpRequest.getObject("bodyRef");
            String type = bodyRef.getString("type", "empty");
            String token = bodyRef.getString("token");
            // The token is kept so cleanup() can delete the stored body after it has been read.
            bodyToken = token;
            // Only "inMemory" and "virtualFile" are loaded; any other type, or data that is no
            // longer stored, returns null and leaves body null.
            if (type.equals("inMemory")) {
                if (inMemoryBodyCache.containsKey(token)) {
                    byte[] data = inMemoryBodyCache.get(token);
                    body = new Buffer(data);
                    return new BufferObject(body);
                }
            } else if (type.equals("virtualFile")) {
                VirtualFile file = VirtualFileSystem.getUserFile(context().getUser(), token);
                if (file != null) {
                    body = VirtualFileSystem.readFileData(file);
                    return new BufferObject(body);
                }
            }
            return null;
        }

        public Object response() {
            return response;
        }

        @Override
        protected void cleanup() {
            // Storage is deleted only when the body was actually read, checking the in-memory
            // cache before the user's virtual files.
            if (body != null) {
                if (inMemoryBodyCache.containsKey(bodyToken)) {
                    inMemoryBodyCache.remove(bodyToken);
                } else if (VirtualFileSystem.containsUserFile(context().getUser(), bodyToken)) {
                    VirtualFileSystem.deleteUserFile(context().getUser(), bodyToken);
                }
            }
        }

        @Override
        public String toString() {
            return "[object HttpServerRequest]";
        }
    }

    /**
     * Collects status, headers and caching options, then sends them in a single reply to the
     * request's event-bus message.
     */
    public class HttpServerResponseObject extends ScriptObject {

        /**
         * Set by replyNow(); once true, end(), sendFile() and sendPath() throw.
         */
        private boolean responseSent = false;
        private Message message;
        private int statusCode = 200;
        private String statusMessage = "OK";
        private JsonObject headers;
        private boolean disableClientCaching = false;
        private boolean enableClientCaching = false;
        private long clientCacheTimeout = 0;
        private String jsProcessor = null;
        private String cssProcessor = null;
        private boolean enableWebProcessing = false;
        private String error404Content = null;
        private String error404File = null;

        public HttpServerResponseObject(Message message) {
            this.message = message;
            headers = new JsonObject();
        }

        public Object responseSent() {
            return responseSent;
        }

        public Object handled() {
            return responseSent;
        }

        public boolean containsHeader(String header) {
            if (header == null || header.isEmpty()) {
                throw new IllegalArgumentException("containsHeader requires a valid string as the first parameter.");
            }
            return headers.containsField(header);
        }

        public Object[] getHeader(String header) {
            if (header == null || header.isEmpty()) {
                throw new IllegalArgumentException("getHeader requires a valid string as the first parameter.");
            }
            if (headers.containsField(header)) {
                return headers.getArray(header).toArray();
            }
            return new Object[0];
        }

        /**
         * Appends to the header's existing values, so calling it twice for one header sends both
         * values.
         */
        public void setHeader(String header, String value) {
            if (header == null || header.isEmpty()) {
                throw new IllegalArgumentException("setHeader requires a valid string as the first parameter.");
            }
            // Empty values are rejected, so a header cannot be set to an empty string.
            if (value == null || value.isEmpty()) {
                throw new IllegalArgumentException("setHeader requires a valid string as the second parameter.");
            }
            JsonArray values = new JsonArray();
            if (headers.containsField(header)) {
                values = headers.getArray(header);
            }
            values.add(value);
            headers.putArray(header, values);
        }

        public void removeHeader(String header) {
            if (header == null || header.isEmpty()) {
                throw new IllegalArgumentException("removeHeader requires a valid string as the first parameter.");
            }
            headers.removeField(header);
        }

        public Object headers() {
            return ScriptUtil.jsonToNative(headers);
        }

        /**
         * The old value is removed first so the header holds exactly one content type.
         */
        public void setContentType(String contentType) {
            if (contentType == null || contentType.isEmpty()) {
                throw new IllegalArgumentException("setContentType requires a valid string as the first parameter.");
            }
            removeHeader("Content-Type");
            setHeader("Content-Type", contentType);
        }

        public void setContentLength(Number contentLength) {
            if (contentLength == null) {
                throw new IllegalArgumentException("setContentLength requires a valid number as the first parameter.");
            }
            removeHeader("Content-Length");
            // The number's own toString() is used, so an Integer 12 gives "12" and a Double 12.0
            // gives "12.0".
            setHeader("Content-Length", contentLength.toString());
        }

        public void setStatusCode(Number statusCode) {
            if (statusCode == null) {
                throw new IllegalArgumentException("setStatusCode requires a valid number as the first parameter.");
            }
            // intValue() truncates, so 404.9 becomes 404.
            this.statusCode = statusCode.intValue();
        }

        public void setStatusMessage(String statusMessage) {
            if (statusMessage == null || statusMessage.isEmpty()) {
                throw new IllegalArgumentException("setStatusMessage requires a valid string as the first parameter.");
            }
            this.statusMessage = statusMessage;
        }

        public Object statusCode() {
            return statusCode;
        }

        public Object statusMessage() {
            return statusMessage;
        }

        public void enableWebProcessing() {
            enableWebProcessing = true;
        }

        public void disableWebProcessing() {
            enableWebProcessing = false;
        }

        public Object webProcessingEnabled() {
            return enableWebProcessing;
        }

        public void setJsProcessor(String processor) {
            if (processor == null || processor.isEmpty()) {
                throw new IllegalArgumentException("setJsProcessor requires a valid string as the first parameter.");
            }
            jsProcessor = processor;
        }

        public void setCssProcessor(String processor) {
            if (processor == null || processor.isEmpty()) {
                throw new IllegalArgumentException("setCssProcessor requires a valid string as the first parameter.");
            }
            cssProcessor = processor;
        }

        /**
         * Sets the timeout and turns caching on without clearing disableClientCaching; replyNow()
         * gives enableClientCaching precedence, so disableClientCaching() followed by
         * cacheResource(60) still sends caching enabled with a timeout of 60.
         */
        public void cacheResource(Number timeout) {
            if (timeout == null) {
                throw new IllegalArgumentException("cacheResource requires a valid number as the first parameter.");
            }
            clientCacheTimeout = timeout.intValue();
            enableClientCaching = true;
        }

        public void disableClientCaching() {
            enableClientCaching = false;
            disableClientCaching = true;
        }

        public void enableClientCaching() {
            enableClientCaching = true;
            disableClientCaching = false;
        }

        public void setClientCacheTimeout(Number timeout) {
            if (timeout == null) {
                throw new IllegalArgumentException("setClientCacheTimeout requires a valid number as the first parameter.");
            }
            clientCacheTimeout = timeout.intValue();
        }

        /**
         * Null is ignored; JSON values are encoded and other objects use toString(). sendFile()
         * and sendPath() send this content in preference to error404File.
         */
        public void setError404Content(Object content) {
            if (content != null) {
                if (content instanceof JsonObject) {
                    error404Content = ((JsonObject) content).encode();
                } else if (content instanceof JsonArray) {
                    error404Content = ((JsonArray) content).encode();
                } else {
                    error404Content = content.toString();
                }
            }
        }

        public void setError404File(String file) {
            if (file != null) {
                error404File = ScriptUtil.normalizePath(file);
            }
        }

        /**
         * With a non-null response, the body is encoded and Content-Length is set from its byte
         * count, so "hi" gives 2. A null response sends no body and leaves any existing
         * Content-Length header as it was.
         */
        public void end(Object response) {
            JsonObject httpResponse = new JsonObject();
            if (response != null) {
                Buffer responseBody = new Buffer();
                if (response instanceof JsonObject) {
                    responseBody.appendString(((JsonObject) response).encode());
                } else if (response instanceof JsonArray) {
                    responseBody.appendString(((JsonArray) response).encode());
                } else if (response instanceof BufferObject) {
                    responseBody.appendBytes(((BufferObject) response).getBytes());
                } else {
                    responseBody.appendString(response.toString());
                }
                httpResponse.putBinary("body", responseBody.getBytes());
                setContentLength(responseBody.length());
            }
            httpResponse.putNumber("statusCode", statusCode);
            httpResponse.putString("statusMessage", statusMessage);
            httpResponse.putObject("headers", headers);
            httpResponse.putString("type", "end");
            replyNow(httpResponse);
        }

        /**
         * The reply names a normalized virtual file path and the user's token, which the receiver
         * uses to read the file; a missing Content-Type falls back to text/html.
         */
        public void sendFile(String fileName) {
            if (fileName == null) {
                throw new IllegalArgumentException("sendFile requires a valid string as the first parameter.");
            }
            JsonObject httpResponse = new JsonObject();
            fileName = ScriptUtil.normalizePath(fileName);
            httpResponse.putString("virtualFile", fileName);
            if (!containsHeader("Content-Type")) {
                // Default to HTML when no content type was set.
                setContentType("text/html");
            }
            httpResponse.putNumber("statusCode", statusCode);
            httpResponse.putString("statusMessage", statusMessage);
            httpResponse.putObject("headers", headers);
            httpResponse.putString("type", "sendFile");
            httpResponse.putString("userToken", ctx.getUser().token());
            if (error404Content != null) {
                httpResponse.putString("error404Content", error404Content);
            } else if (error404File != null) {
                httpResponse.putString("error404File", error404File);
            }
            replyNow(httpResponse);
        }

        public void sendPath(String path) {
            if (path == null) {
                throw new IllegalArgumentException("sendPath requires a valid string as the first parameter.");
            }
            JsonObject httpResponse = new JsonObject();

            // The path is wrapped in slashes, so a normalized "assets" becomes "/assets/" and
            // "/assets/" is left as it is.
            String pathAlias = ScriptUtil.normalizePath(path);
            if (!pathAlias.startsWith("/")) {
                pathAlias = "/" + pathAlias;
            }
            if (!pathAlias.endsWith("/")) {
                pathAlias = pathAlias + "/";
            }

            httpResponse.putString("pathAlias", pathAlias);
            if (!containsHeader("Content-Type")) {
                // Default to HTML when no content type was set.
                setContentType("text/html");
            }
            httpResponse.putNumber("statusCode", statusCode);
            httpResponse.putString("statusMessage", statusMessage);
            httpResponse.putObject("headers", headers);
            httpResponse.putString("type", "sendPath");
            httpResponse.putString("userToken", ctx.getUser().token());
            if (error404Content != null) {
                httpResponse.putString("error404Content", error404Content);
            } else if (error404File != null) {
                httpResponse.putString("error404File", error404File);
            }

            httpResponse.putString("userToken", ctx.getUser().token());
            replyNow(httpResponse);
        }

        /**
         * Adds the caching and processing options to the response and sends it wrapped under
         * "http", the same key requests arrive in. The flag is set only after reply() returns, so
         * a failing reply leaves the response unsent.
         */
        private void replyNow(JsonObject response) {
            if (responseSent) {
                throw new RuntimeException("The response was already sent for this HttpRequest.");
            }
            JsonObject nMessage = new JsonObject();
            // Enabling caching overrides any earlier disable request and also clears the flag so
            // the check below does not set it again.
            if (enableClientCaching) {
                response.putBoolean("enableClientCaching", true);
                response.putBoolean("disableClientCaching", false);
                disableClientCaching = false;
            }
            // A timeout of zero or below is left out of the reply.
            if (clientCacheTimeout > 0) {
                response.putNumber("clientCacheTimeout", clientCacheTimeout);
            }
            if (disableClientCaching) {
                response.putBoolean("disableClientCaching", true);
            }
            if (jsProcessor != null) {
                response.putString("jsProcessor", jsProcessor);
            }
            if (cssProcessor != null) {
                response.putString("cssProcessor", cssProcessor);
            }
            if (enableWebProcessing) {
                response.putBoolean("enableWebProcessing", true);
            }
            nMessage.putObject("http", response);
            message.reply(nMessage);
            responseSent = true;
        }

        @Override
        protected void cleanup() {

        }

        @Override
        public String toString() {
            return "[object HttpServerResponse]";
        }
    }
}
