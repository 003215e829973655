package garveto.core.services.core;

import io.jsync.app.core.Cluster;
import io.jsync.json.JsonObject;

/**
 * A part of the server that the start starts on the cluster and stops on shutdown.
 */
public abstract class GarvetoService {
    private Cluster cluster;

    /**
     * Binds the service to its cluster, then starts it. cluster() and coreConfig() answer from here on.
     */
    public void initialize(Cluster owner) {
        cluster = owner;
        start(owner);
    }

    public abstract void start(Cluster owner);

    public abstract void stop();

    public abstract String name();

    public Cluster cluster() {
        return cluster;
    }

    /**
     * The config's "garveto.core" object, live: what is put in it is written by the next config save.
     */
    public JsonObject coreConfig() {
        JsonObject raw = cluster.config().rawConfig();
        if (!raw.containsField("garveto")) {
            raw.putObject("garveto", new JsonObject());
        }
        JsonObject garveto = raw.getObject("garveto");
        if (!garveto.containsField("core")) {
            garveto.putObject("core", new JsonObject());
        }
        return garveto.getObject("core");
    }
}
