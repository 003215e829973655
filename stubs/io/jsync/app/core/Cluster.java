// Stand-in for io.jsync's Cluster (the io.jsync library is served by no registry here).
package io.jsync.app.core;

import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.MapStoreConfig;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import io.jsync.Async;
import io.jsync.AsyncFactory;
import io.jsync.app.core.persistence.FileMapStore;
import io.jsync.eventbus.EventBus;

/**
 * One embedded Hazelcast member that reaches nothing beyond this machine, with the event bus and
 * the timers of one Async.
 */
public class Cluster {
    private final Config config;
    private final Logger logger;
    private final Async async = AsyncFactory.newAsync();
    private HazelcastInstance hazelcast;
    private Data data;

    public Cluster(Config config) {
        this.config = config;
        this.logger = new Logger(config.isDebug());
    }

    public synchronized void start() {
        com.hazelcast.config.Config hzConfig = new com.hazelcast.config.Config();
        hzConfig.setProperty("hazelcast.phone.home.enabled", "false");
        hzConfig.setProperty("hazelcast.logging.type", "none");
        // The program's own shutdown hook stops the member last, after the jobs that still use it.
        hzConfig.setProperty("hazelcast.shutdownhook.enabled", "false");
        hzConfig.setProperty("hazelcast.local.localAddress", "127.0.0.1");
        hzConfig.setProperty("hazelcast.socket.bind.any", "false");
        hzConfig.getNetworkConfig().setPortAutoIncrement(true);
        hzConfig.getNetworkConfig().getInterfaces().setEnabled(true).addInterface("127.0.0.1");
        JoinConfig join = hzConfig.getNetworkConfig().getJoin();
        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(false);
        join.getAwsConfig().setEnabled(false);

        MapStoreConfig store = new MapStoreConfig()
                .setEnabled(true)
                .setWriteDelaySeconds(0)
                .setInitialLoadMode(MapStoreConfig.InitialLoadMode.EAGER)
                .setFactoryImplementation((com.hazelcast.core.MapStoreFactory<Object, Object>) (mapName, properties) ->
                        new FileMapStore(config.dataFolder().resolve(mapName.substring(Data.PERSISTENT_PREFIX.length()))));
        hzConfig.addMapConfig(new MapConfig(Data.PERSISTENT_PREFIX + "*").setMapStoreConfig(store));

        hazelcast = Hazelcast.newHazelcastInstance(hzConfig);
        data = new Data(hazelcast);
        logger.info("Cluster member started, keeping its data in " + config.dataFolder().toAbsolutePath());
    }

    public synchronized void stop() {
        if (hazelcast != null) {
            hazelcast.shutdown();
            hazelcast = null;
        }
    }

    public Config config() {
        return config;
    }

    public Logger logger() {
        return logger;
    }

    public Data data() {
        return data;
    }

    public HazelcastInstance hazelcast() {
        return hazelcast;
    }

    public Async async() {
        return async;
    }

    public EventBus eventBus() {
        return async.eventBus();
    }
}
