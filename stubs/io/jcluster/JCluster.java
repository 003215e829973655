// Stand-in for io.jcluster's JCluster, the older entry to the running cluster (served by no registry here).
package io.jcluster;

import io.jsync.app.core.Cluster;

public class JCluster {
    private static JCluster active;

    private final Cluster cluster;

    /**
     * Makes the given, started cluster the one that activeInstance() hands out.
     */
    public JCluster(Cluster cluster) {
        this.cluster = cluster;
        active = this;
    }

    public static JCluster activeInstance() {
        return active;
    }

    public Cluster cluster() {
        return cluster;
    }
}
