// Stand-in for io.jsync's cluster data access (the io.jsync library is served by no registry here).
package io.jsync.app.core;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;

/**
 * The cluster's shared structures. A persistent map keeps its entries on disk across a restart.
 */
public class Data {
    static final String PERSISTENT_PREFIX = "persistent.";

    private final HazelcastInstance hazelcast;

    Data(HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
    }

    public <K, V> IMap<K, V> persistentMap(String name) {
        return hazelcast.getMap(PERSISTENT_PREFIX + name);
    }

    public <K, V> IMap<K, V> getMap(String name) {
        return hazelcast.getMap(name);
    }

    public <E> ISet<E> getSet(String name) {
        return hazelcast.getSet(name);
    }
}
