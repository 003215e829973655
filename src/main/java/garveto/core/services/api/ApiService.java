package garveto.core.services.api;

import garveto.core.services.api.routers.FilesHandler;
import garveto.core.services.core.GarvetoService;

import io.jsync.app.core.Cluster;
import io.jsync.http.HttpServer;
import io.jsync.http.RouteMatcher;
import io.jsync.json.JsonObject;

/**
 * The REST API over HTTP, on the host and port of the "api" config section. Requests under /files
 * go to the FilesHandler.
 */
public class ApiService extends GarvetoService {

    private HttpServer server = null;

    @Override
    public void start(Cluster owner) {
        JsonObject apiConfig = coreConfig().getObject("api", new JsonObject());
        if (!apiConfig.containsField("host") || !apiConfig.containsField("port")) {
            owner.logger().info("Creating the default API configuration.");
            // Keeps whichever value is already present and fills in only the missing one;
            // putObject below then attaches the section, since getObject with a default returns a
            // detached object when "api" is absent.
            apiConfig.putString("host", apiConfig.getString("host", "127.0.0.1"));
            apiConfig.putNumber("port", apiConfig.getNumber("port", 8080));
            coreConfig().putObject("api", apiConfig);
            owner.config().save();
        }

        RouteMatcher matcher = new RouteMatcher();
        // Matches /files and /files/a/b, but not /filesystem.
        matcher.allWithRegEx("^/files(/.*)?$", new FilesHandler());

        String host = apiConfig.getString("host");
        int port = apiConfig.getNumber("port").intValue();
        owner.logger().info("Starting the API on " + host + ":" + port);
        server = owner.async().createHttpServer().requestHandler(matcher).listen(port, host);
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
}
