// Stand-in for io.jsync's RouteMatcher (the io.jsync library is served by no registry here).
package io.jsync.http;

import io.jsync.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes requests by method and path, trying routes in the order they were added. A pattern such
 * as "/files/:token/data" adds its named parts to the request params; a regex route must match
 * the whole path and adds its groups as param0, param1, ... Unmatched requests go to the
 * noMatch handler, by default a 404.
 */
public class RouteMatcher implements Handler<HttpServerRequest> {

    private static final Pattern NAMED_PART = Pattern.compile(":([A-Za-z][A-Za-z0-9_]*)");

    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private volatile Handler<HttpServerRequest> noMatch = request -> request.response().setStatusCode(404).end();

    @Override
    public void handle(HttpServerRequest request) {
        String method = request.method();
        String path = request.path();
        for (Route route : routes) {
            if (route.method != null && !route.method.equalsIgnoreCase(method)) {
                continue;
            }
            Matcher m = route.pattern.matcher(path);
            if (!m.matches()) {
                continue;
            }
            if (route.names != null) {
                for (int i = 0; i < route.names.size(); i++) {
                    request.params().add(route.names.get(i), m.group(i + 1));
                }
            } else {
                for (int i = 0; i < m.groupCount(); i++) {
                    if (m.group(i + 1) != null) {
                        request.params().add("param" + i, m.group(i + 1));
                    }
                }
            }
            route.handler.handle(request);
            return;
        }
        noMatch.handle(request);
    }

    public RouteMatcher get(String pattern, Handler<HttpServerRequest> handler) {
        return addPattern("GET", pattern, handler);
    }

    public RouteMatcher put(String pattern, Handler<HttpServerRequest> handler) {
        return addPattern("PUT", pattern, handler);
    }

    public RouteMatcher post(String pattern, Handler<HttpServerRequest> handler) {
        return addPattern("POST", pattern, handler);
    }

    public RouteMatcher delete(String pattern, Handler<HttpServerRequest> handler) {
        return addPattern("DELETE", pattern, handler);
    }

    public RouteMatcher head(String pattern, Handler<HttpServerRequest> handler) {
        return addPattern("HEAD", pattern, handler);
    }

    public RouteMatcher options(String pattern, Handler<HttpServerRequest> handler) {
        return addPattern("OPTIONS", pattern, handler);
    }

    public RouteMatcher patch(String pattern, Handler<HttpServerRequest> handler) {
        return addPattern("PATCH", pattern, handler);
    }

    /** Any method. */
    public RouteMatcher all(String pattern, Handler<HttpServerRequest> handler) {
        return addPattern(null, pattern, handler);
    }

    public RouteMatcher getWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("GET", regex, handler);
    }

    public RouteMatcher putWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("PUT", regex, handler);
    }

    public RouteMatcher postWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("POST", regex, handler);
    }

    public RouteMatcher deleteWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("DELETE", regex, handler);
    }

    public RouteMatcher headWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("HEAD", regex, handler);
    }

    public RouteMatcher optionsWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("OPTIONS", regex, handler);
    }

    public RouteMatcher patchWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("PATCH", regex, handler);
    }

    /** Any method. */
    public RouteMatcher allWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx(null, regex, handler);
    }

    public RouteMatcher noMatch(Handler<HttpServerRequest> handler) {
        this.noMatch = handler;
        return this;
    }

    private RouteMatcher addPattern(String method, String pattern, Handler<HttpServerRequest> handler) {
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher m = NAMED_PART.matcher(pattern);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(pattern.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(pattern.substring(last)));
        routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
        return this;
    }

    private RouteMatcher addRegEx(String method, String regex, Handler<HttpServerRequest> handler) {
        routes.add(new Route(method, Pattern.compile(regex), null, handler));
        return this;
    }

    private record Route(String method, Pattern pattern, List<String> names, Handler<HttpServerRequest> handler) {
    }
}
