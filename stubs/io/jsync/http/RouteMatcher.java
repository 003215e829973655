// Stand-in for io.jsync's RouteMatcher (the io.jsync library is served by no registry here).
package io.jsync.http;

import io.jsync.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes requests by method and path, trying routes in the order they were added. A regex route
 * must match the whole path and adds its groups as param0, param1, ... Unmatched requests go to
 * the noMatch handler, by default a 404.
 */
public class RouteMatcher implements Handler<HttpServerRequest> {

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
            for (int i = 0; i < m.groupCount(); i++) {
                if (m.group(i + 1) != null) {
                    request.params().add("param" + i, m.group(i + 1));
                }
            }
            route.handler.handle(request);
            return;
        }
        noMatch.handle(request);
    }

    public RouteMatcher getWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("GET", regex, handler);
    }

    public RouteMatcher deleteWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx("DELETE", regex, handler);
    }

    /** Any method. */
    public RouteMatcher allWithRegEx(String regex, Handler<HttpServerRequest> handler) {
        return addRegEx(null, regex, handler);
    }

    public RouteMatcher noMatch(Handler<HttpServerRequest> handler) {
        this.noMatch = handler;
        return this;
    }

    private RouteMatcher addRegEx(String method, String regex, Handler<HttpServerRequest> handler) {
        routes.add(new Route(method, Pattern.compile(regex), handler));
        return this;
    }

    private record Route(String method, Pattern pattern, Handler<HttpServerRequest> handler) {
    }
}
