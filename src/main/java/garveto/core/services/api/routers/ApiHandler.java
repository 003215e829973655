package garveto.core.services.api.routers;

import garveto.core.data.User;
import garveto.core.data.UserData;

import com.hazelcast.core.IMap;

import io.jcluster.JCluster;
import io.jsync.Handler;
import io.jsync.app.core.Cluster;
import io.jsync.http.HttpServerRequest;
import io.jsync.json.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The base of the REST API's handlers. A request whose HTTP Basic credentials check out reaches
 * handleAuthorized with its user; any other request reaches it with no user only when
 * handleUnauthorized says so, and gets 401 otherwise.
 */
public abstract class ApiHandler implements Handler<HttpServerRequest> {

  private final Cluster cluster = JCluster.activeInstance().cluster();

  public abstract void handleAuthorized(HttpServerRequest request, User user);

  public boolean handleUnauthorized(HttpServerRequest request) {
    return false;
  }

  @Override
  public void handle(HttpServerRequest request) {
    User user = authenticate(request.headers().get("Authorization"));
    if (user != null) {
      handleAuthorized(request, user);
    } else if (handleUnauthorized(request)) {
      handleAuthorized(request, null);
    } else {
      request.response().headers().set("WWW-Authenticate", "Basic realm=\"garveto\"");
      errorResponse(request, "Unauthorized", "Valid credentials are required.", 401);
    }
  }

  /**
   * Returns the enabled user that the Basic credentials name, or null when they don't check out.
   */
  private User authenticate(String authorization) {
    if (authorization == null || !authorization.startsWith("Basic ")) {
      return null;
    }
    String credentials;
    try {
      credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
    } catch (IllegalArgumentException e) {
      return null;
    }
    int colon = credentials.indexOf(':');
    if (colon < 0) {
      return null;
    }
    User user = UserData.getUserByUsername(credentials.substring(0, colon));
    if (user != null && user.enabled && UserData.validateUserPassword(user, credentials.substring(colon + 1))) {
      return user;
    }
    return null;
  }

  public Cluster cluster() {
    return cluster;
  }

  public IMap<String, User> users() {
    return cluster.data().persistentMap("users");
  }

  public void defaultResponse(HttpServerRequest request) {
    errorResponse(request, "Not found", "There is nothing at " + request.path() + ".", 404);
  }

  public void errorResponse(HttpServerRequest request, String title, String message, int code) {
    request.response().setContentType("application/json");
    request.response().setStatusCode(code);
    request.response().end(new JsonObject().putString("error", title).putString("message", message).encode());
  }
}
