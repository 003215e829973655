/*
 * Stores virtual file contents as block blobs in one configured Azure container, keyed by the
 * file's token, with a 15-minute per-node cache in front. initialize must run first: it writes
 * default config when it is absent, connects to the storage account and creates the container if
 * missing, prepares the disk cache directory and binds a cluster-wide map of invalidation tokens.
 * readRawData checks readCachedData, then downloads the blob and caches it; writeRawData queues
 * both the upload and the cache write on a thread pool. Each upload puts a fresh random token in
 * the shared map, and validateLocalCache rejects copies cached under an older token.
 */
package garveto.core.file.stores;

import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileStore;

import com.hazelcast.core.IMap;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import io.jsync.Async;
import io.jsync.app.core.Cluster;
import io.jsync.app.core.Config;
import io.jsync.app.core.Logger;
import io.jsync.buffer.Buffer;
import io.jsync.impl.Windows;
import io.jsync.json.JsonObject;
import io.jsync.utils.CryptoUtils;
import io.jsync.utils.Token;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.output.ByteArrayOutputStream;

/**
 * The AzureBlobStore implementation of the VirtualFileStore
 */
public class AzureBlobStore implements VirtualFileStore {

    /**
     * Set these before initialize to replace the "ChangeMe" and "garveto" defaults. A value
     * already present in the config file still takes precedence over them.
     */
    public static String ACCOUNT_NAME = null;
    public static String ACCOUNT_KEY = null;
    public static String CONTAINER = null;

    private Async async = null;
    private Logger logger = null;
    /**
     * Set in initialize. It stays null if the connection string cannot be parsed or the client
     * cannot be built.
     */
    private CloudBlobContainer blobContainer = null;
    private Path cacheData = Paths.get("/var/run/garveto/fs/tmp/");
    /**
     * Runs uploads and cache writes. The default is 25 threads per processor; a positive
     * executor_threads setting replaces it in initialize.
     */
    private ExecutorService taskExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 25);
    /**
     * Cluster-wide map from a file token to the random token set after its latest upload, shared
     * by every node that binds the same map name.
     */
    private IMap<String, String> invalidatedFiles = null;

    /**
     * Buffers at or under this many bytes are cached in memory; larger ones are cached on disk.
     */
    private long maxInMemoryCachedFileSize = 500000L;
    /**
     * Expiry per token. A token without an entry here is treated as not cached.
     */
    private ConcurrentHashMap<String, Date> cachedDataExpires = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, byte[]> inMemoryCache = new ConcurrentHashMap<>();
    /**
     * The invalidation token seen when this node last cached each file.
     */
    private ConcurrentHashMap<String, String> locallyValidatedCachedFiles = new ConcurrentHashMap<>();

    /**
     * Must run before the other methods, which use async, logger, blobContainer and
     * invalidatedFiles directly.
     */
    @Override
    public void initialize(Cluster cluster) {
        this.async = cluster.async();
        this.logger = cluster.logger();
        Config config = cluster.config();

        JsonObject coreConfig = config.rawConfig().getObject("garveto", new JsonObject()).getObject("core", new JsonObject());
        if (!coreConfig.containsField("file")) {
            coreConfig.putValue("file", new JsonObject());
        }

        String defaultAccountName = "ChangeMe";
        String defaultAccountKey = "ChangeMe";
        String defaultContainer = "garveto";
        long defaultInMemoryMaxCachedFileSize = 500000L;

        if (ACCOUNT_NAME != null) {
            defaultAccountName = ACCOUNT_NAME;
        }
        if (ACCOUNT_KEY != null) {
            defaultAccountKey = ACCOUNT_KEY;
        }
        if (CONTAINER != null) {
            defaultContainer = CONTAINER;
        }

        // write default configuration
        if (!coreConfig.getObject("file").containsField("store")) {
            // Defaults are written only when the file section lacks a store entry, leaving an
            // existing configuration in place.
            cluster.logger().info("Using the AzureBlobStore. Please be sure to update your config with your Azure credentials.");
            coreConfig
                    .getObject("file")
                    .putString("store",
                            this.getClass().getCanonicalName())
                    .putString("azure_account_name", defaultAccountName)
                    .putString("azure_account_key", defaultAccountKey)
                    .putString("azure_container", defaultContainer)
                    .putNumber("in_memory_cache_max", defaultInMemoryMaxCachedFileSize);
        }
        // Saves the configuration on every start, changed or not.
        config.save();

        JsonObject fileConfig = coreConfig.getObject("file");

        // Setup the files API
        if (fileConfig.containsField("executor_threads") &&
                fileConfig.getInteger("executor_threads") > 0) {
            // Only a positive setting gets here; it is multiplied by the processor count, so 3 on
            // 8 processors gives 24 threads.
            int threads = fileConfig.getInteger("executor_threads", 25) * Runtime.getRuntime().availableProcessors();
            this.taskExecutor = Executors.newFixedThreadPool(threads);
        }

        String accountName = fileConfig.getString("azure_account_name", defaultAccountName);
        String accountKey = fileConfig.getString("azure_account_key", defaultAccountKey);
        // Config values win over the defaults above, which themselves come from the static fields
        // when those are set.
        String container = fileConfig.getString("azure_container", defaultContainer);

        try {
            // Builds a standard Azure storage connection string over HTTPS from the account name
            // and key. "azure_blob_endpoint", when set, replaces the account's blob endpoint.
            CloudStorageAccount account = CloudStorageAccount.parse("DefaultEndpointsProtocol=https;" +
                    "AccountName=" + accountName + ";AccountKey=" + accountKey +
                    (fileConfig.containsField("azure_blob_endpoint") ? ";BlobEndpoint=" + fileConfig.getString("azure_blob_endpoint") : ""));

            CloudBlobClient client = account.createCloudBlobClient();
            this.blobContainer = client.getContainerReference(container);
            // Creates the container when it is missing. Any failure in this block only logs a
            // fatal message, and initialization continues with the cache setup.
            this.blobContainer.createIfNotExists();

        } catch(Exception e) {

            this.logger.fatal("There was an issue with your Azure Storage Account credentials or container!");

        }

        // Debug mode and Windows cache under the working directory; other systems use an absolute
        // path.
        if (cluster.config().isDebug()) {
            this.cacheData = Paths.get("fs/cache/");
        } else if (Windows.isWindows()) {
            this.logger.warn("The AzureBlobStore is not currently secure on Windows since it stores data in a temporary folder.");
            this.cacheData = Paths.get("fs/cache/");
        } else {
            this.cacheData = Paths.get("/var/run/garveto/fs/cache/");
        }

        this.logger.info("Verifying access to " + this.cacheData.toAbsolutePath().toString());
        // Stops only for an existing but unwritable directory; returning here skips
        // in_memory_cache_max and leaves invalidatedFiles unset.
        if (!Files.isWritable(this.cacheData) && Files.exists(this.cacheData)) {
            this.logger.fatal("Cannot write to " + this.cacheData.toAbsolutePath().toString());
            return;
        }

        maxInMemoryCachedFileSize = fileConfig.getLong("in_memory_cache_max", defaultInMemoryMaxCachedFileSize);

        try {

            if (!Files.exists(this.cacheData)) {

                Files.createDirectories(this.cacheData);

            }

        } catch (IOException ex) {

            // A failure to create the directory is logged, and the cluster map is still bound.
            this.logger.fatal("There was a problem when verifying access to " + this.cacheData);

        }

        // Uses the same cluster map name as AmazonS3Store, so both stores read and write one set
        // of invalidation tokens within a cluster.
        this.invalidatedFiles = cluster.hazelcast().getMap("amazon.s3.store.files.cached.invalidated");

    }

    @Override
    public void stop() {

        // Shuts down the pool that runs both uploads and cache writes, so after this new
        // submissions are rejected and caught, and downloads are no longer cached.
        this.taskExecutor.shutdown();

    }

    /**
     * Gives back cached bytes only if validateLocalCache passes, the expiry is still ahead and the
     * data is non-empty; any other case returns null, sending readRawData to the container.
     */
    @Override
    public Buffer readCachedData(VirtualFile file) {

        if (this.validateLocalCache(file)) {

            logger.debug("Reading cached data for the VirtualFile " + file.token());
            Date expires = cachedDataExpires.get(file.token());
            if (expires != null && expires.after(new Date())) {

                Buffer finalResult = new Buffer();
                // writeCachedData here never deletes a disk copy when it caches in memory, so a
                // file can exist in both places; the memory copy is the one read.
                if (!inMemoryCache.containsKey(file.token())) {

                    logger.debug("Reading cached data for " + file.token() +
                            " from the file cache.");
                    String filePath = getLocalCachedPath(file);
                    try {

                        Path workingPath = Paths.get(filePath);
                        if (Files.exists(workingPath)) {

                            finalResult = new Buffer(Files.readAllBytes(workingPath));

                        } else {

                            finalResult = new Buffer();

                        }

                        logger.debug("The data has been read for " + file.token());

                    } catch (IOException ex) {

                        // On a read error the empty buffer remains and the method returns null.
                        ex.printStackTrace();

                    }

                } else {

                    logger.debug("Reading cached data for " + file.token() +
                            " from the in-memory cache.");
                    finalResult.appendBytes(inMemoryCache.get(file.token()));

                }

                if (finalResult.length() > 0) {
                    return finalResult;
                }

            } else {

                // Only the expiry and memory entries are dropped; a disk copy stays in place.
                logger.debug("Removing cached data for " + file.token());
                cachedDataExpires.remove(file.token());
                inMemoryCache.remove(file.token());

            }

        }

        return null;
    }

    /**
     * Caches one copy for 15 minutes (900000 ms), with buffers above maxInMemoryCachedFileSize
     * going to disk, where they replace the file's in-memory copy. This runs on the executor, so
     * the caller returns before the copy exists, and a read right after may miss and go to the
     * container.
     */
    private void writeCachedData(VirtualFile file, Buffer buffer) {

        try {

            this.taskExecutor.submit(() -> {

                try {

                    // Write the data to the in-memory or file cache
                    logger.debug("Writing cached data for " + file.token());
                    // The copy lives for 900000 ms from when this task runs, not from when it was
                    // queued.
                    cachedDataExpires.put(file.token(), new Date(new Date().getTime() + 900000));
                    this.async.setTimer(900000, event -> {

                        cachedDataExpires.remove(file.token());
                        inMemoryCache.remove(file.token());

                    });

                    // Stores the invalidation token current at caching time, which
                    // validateLocalCache later compares with the shared map.
                    if (this.invalidatedFiles.containsKey(file.token())) {

                        String validationToken = this.invalidatedFiles.get(file.token());
                        this.locallyValidatedCachedFiles.put(file.token(), validationToken);

                    }

                    if (buffer.length() > maxInMemoryCachedFileSize) {

                        logger.debug("Using the filesystem to cache " + file.token());
                        String filePath = getLocalCachedPath(file);
                        try {

                            Files.write(Paths.get(filePath), buffer.getBytes());
                            inMemoryCache.remove(file.token());

                        } catch (Exception ex) {

                            ex.printStackTrace();

                        }

                    } else {

                        logger.debug("Using the in-memory cache to cache " + file.token());
                        // A smaller buffer goes to memory; an existing disk copy for the token is
                        // left as it is.
                        inMemoryCache.put(file.token(), buffer.getBytes());

                    }

                } catch (Exception ex) {

                    ex.printStackTrace();

                }

            });

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }

    /**
     * Builds the disk path from an HMAC-SHA1 over the token and userToken, so equal tokens with
     * different userToken values get separate files.
     */
    public String getLocalCachedPath(VirtualFile file) {

        String filePath;
        if (Windows.isWindows()) {

            filePath = this.cacheData + "\\" +
                    CryptoUtils.calculateHmacSHA1(file.token(), file.userToken);

        } else {

            filePath = this.cacheData + "/" +
                    CryptoUtils.calculateHmacSHA1(file.token(), file.userToken);

        }

        return filePath;

    }

    /**
     * With no entry for the token in the shared map, only the expiry entry decides. With one, the
     * copy is valid only if this node recorded the same token: cached under A, uploaded again as
     * B, so this returns false until the file is cached again.
     */
    @Override
    public boolean validateLocalCache(VirtualFile file) {

        boolean invalidatedCachedFile = this.invalidatedFiles.containsKey(file.token());
        if (invalidatedCachedFile) {
            String validationToken = this.invalidatedFiles.get(file.token());
            if(locallyValidatedCachedFiles.containsKey(file.token()) &&
                    locallyValidatedCachedFiles.get(file.token()).equals(validationToken)) {
                invalidatedCachedFile = false;
            }
        }
        return cachedDataExpires.containsKey(file.token()) && !invalidatedCachedFile;

    }

    /**
     * Looks only for a disk copy at the getLocalCachedPath location, ignoring memory, expiry and
     * invalidation; a file cached in memory reports false.
     */
    @Override
    public boolean cachedLocally(VirtualFile file) {

        String filePath;
        if (Windows.isWindows()) {

            filePath = this.cacheData + "\\" +
                    CryptoUtils.calculateHmacSHA1(file.token(), file.userToken);

        } else {

            filePath = this.cacheData + "/" +
                    CryptoUtils.calculateHmacSHA1(file.token(), file.userToken);

        }

        return Files.exists(Paths.get(filePath));

    }

    @Override
    public Buffer readRawData(VirtualFile file) {

        try {

            Buffer cachedData = readCachedData(file);
            if (cachedData != null) {

                return cachedData;

            }

            // The blob name is the file token, matching the name writeRawData uploads to.
            CloudBlockBlob blob = this.blobContainer.getBlockBlobReference(file.token());
            // A missing blob returns null and caches nothing.
            if (!blob.exists()) {

                return null;

            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Downloads the whole blob into memory before wrapping it in a Buffer.
            blob.download(byteArrayOutputStream);

            Buffer data = new Buffer(byteArrayOutputStream.toByteArray());
            // Returns the data at once while the cache write waits on the executor.
            writeCachedData(file, data);
            return data;

        } catch (Exception ex) {

            // Storage errors and a null container both end here, are printed and give null.
            ex.printStackTrace();

        }

        return null;
    }

    /**
     * Queues the upload and the cache write on the executor, where they may run in either order;
     * the call returns before either finishes, and errors are only printed.
     */
    @Override
    public void writeRawData(VirtualFile file, Buffer data) {


        try {

            this.taskExecutor.submit(() -> {

                try {

                    CloudBlockBlob blob = this.blobContainer.getBlockBlobReference(file.token());
                    InputStream inputStream = new ByteArrayInputStream(data.getBytes());
                    // Passes the stream's byte count along with the stream itself.
                    blob.upload(inputStream, data.length());
                    // Set only after a successful upload. If this runs after the cache write
                    // recorded its token, this node's copy also counts as stale and the next read
                    // downloads again.
                    this.invalidatedFiles.set(file.token(), Token.generateToken().toHex());

                } catch (Exception e) {

                    e.printStackTrace();

                }

            });


        } catch (Exception ex) {

            ex.printStackTrace();

        }
        writeCachedData(file, data);

    }

}
