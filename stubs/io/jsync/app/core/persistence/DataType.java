// Stand-in for io.jsync's DataType (the io.jsync library is served by no registry here).
package io.jsync.app.core.persistence;

import com.hazelcast.nio.serialization.DataSerializable;

/**
 * A record kept in the cluster's maps. Subclasses write and read their own fields, in one order,
 * and need a public no-argument constructor.
 */
public abstract class DataType implements DataSerializable {
}
