/*
 * Chooses and starts the file store when the cluster starts, then hands control to
 * VirtualFileSystem. start resolves a store class from configuration, instantiates it and keeps it
 * in a static slot. It initializes the store and only then initializes VirtualFileSystem, which
 * copies that slot. A one-time pass afterwards fills in sizes for files recorded with size 0,
 * guarded by a flag in a persistent map.
 */
package garveto.core.file;

import garveto.core.file.stores.AmazonS3Store;
import garveto.core.file.stores.FileSystemStore;
import garveto.core.services.core.GarvetoService;

import com.hazelcast.core.IMap;

import io.jsync.app.core.Cluster;
import io.jsync.buffer.Buffer;
import io.jsync.json.JsonObject;

public class VirtualFileService extends GarvetoService {
    /**
     * Default used when the file section of the core configuration names no store.
     */
    public static String DEFAULT_STORE = FileSystemStore.class.getCanonicalName();
    private static VirtualFileStore fileStore = null;

    public static VirtualFileStore getFileStore() {
        return fileStore;
    }

    public static void setFileStore(VirtualFileStore fileStore) {
        if (fileStore == null) {
            throw new NullPointerException("The fileStore cannot be null!");
        }
        VirtualFileService.fileStore = fileStore;
    }

    @Override
    public void start(Cluster owner) {
        owner.logger().info("Initializing the VirtualFileSystem.");
        // The value is a fully qualified class name, or "aws" as a shorthand for AmazonS3Store.
        String store = coreConfig().getObject("file", new JsonObject()).getString("store", DEFAULT_STORE);
        if (store.equals("aws")) {
            store = AmazonS3Store.class.getCanonicalName();
        }

        try {
            ClassLoader classLoader = getClass().getClassLoader();
            Class clazz = classLoader.loadClass(store);
            if (clazz != null) {
                if (VirtualFileStore.class.isAssignableFrom(clazz)) {
                    cluster().logger().info("Using \"" + store + "\" as the VirtualFileStore.");
                    // newInstance needs an accessible no-argument constructor; any failure is
                    // logged and start returns before VirtualFileSystem is initialized.
                    setFileStore((VirtualFileStore) clazz.newInstance());
                } else {
                    cluster().logger().fatal("\"" + store + "\" is not a valid VirtualFileStore.");
                }
            }
        } catch (Exception e) {
            cluster().logger().fatal(e.getMessage());
            return;
        }

        if (fileStore == null) {
            owner.logger().fatal("No FileStore was found!");
            return;
        }

        // The store must be set before the next call: VirtualFileSystem.initialize reads
        // getFileStore once and keeps its own copy.
        fileStore.initialize(cluster());
        VirtualFileSystem.initialize(owner);

        IMap<String, Object> persistentGlobalTmpData = owner.data().persistentMap("global.temp.data");
        persistentGlobalTmpData.loadAll(true);
        if (!persistentGlobalTmpData.containsKey("checked_empty_files")) {
            owner.logger().info("Checking for files with a size of 0 and ensuring they are not empty.");
            try {
                IMap<String, VirtualFile> files = owner.data().persistentMap("files");
                for (VirtualFile file : files.values()) {
                    if (file.size == 0) {
                        Buffer data = VirtualFileSystem.readFileData(file);
                        if (data != null) {
                            file.size = data.length();
                        }
                        // putUserFile resolves the owner from userToken and saves the updated
                        // size. An exception from any file ends the loop, and the flag below is
                        // still set, so the pass does not run again.
                        VirtualFileSystem.putUserFile(file.userToken, file);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            persistentGlobalTmpData.put("checked_empty_files", true);
        }
    }

    @Override
    public void stop() {
        if (fileStore != null) {
            fileStore.stop();
        }
    }

    @Override
    public String name() {
        return getClass().getCanonicalName();
    }
}
