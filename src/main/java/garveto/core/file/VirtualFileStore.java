/*
 * Backend contract for file contents: raw reads and writes keyed by a VirtualFile, local cache
 * queries, and initialize and stop lifecycle calls.
 */
package garveto.core.file;

import io.jsync.app.core.Cluster;
import io.jsync.buffer.Buffer;

public interface VirtualFileStore {
    void initialize(Cluster cluster);

    void stop();

    Buffer readRawData(VirtualFile file);

    void writeRawData(VirtualFile file, Buffer data);

    Buffer readCachedData(VirtualFile file);

    boolean cachedLocally(VirtualFile file);

    boolean validateLocalCache(VirtualFile file);
}
