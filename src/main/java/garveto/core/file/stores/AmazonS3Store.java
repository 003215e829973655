/*
 * Stores virtual file contents as objects in one S3 bucket, keyed by the file's token, with a
 * 15-minute per-node cache in front. initialize must run first: it reads or writes the file
 * section of the cluster config, builds the client and the cache directory, and binds a
 * cluster-wide map of invalidation tokens. readRawData tries readCachedData and falls back to a
 * GET, caching what it downloads; writeRawData caches locally at once and uploads on a thread
 * pool. After each upload a fresh random token goes into the shared map, and validateLocalCache
 * rejects a local copy whose recorded token no longer matches, so other nodes refetch changed
 * files.
 */
package garveto.core.file.stores;

import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileStore;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.hazelcast.core.IMap;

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

import org.apache.commons.io.IOUtils;

/**
 * The AmazonS3Store implementation of the VirtualFileStore
 */
public class AmazonS3Store implements VirtualFileStore {

    /**
     * Set these before initialize to replace the "ChangeMe" and "garveto" defaults. A value
     * already present in the config file still takes precedence over them.
     */
    public static String ACCESS_ID = null;
    public static String ACCESS_TOKEN = null;
    public static String BUCKET = null;

    private Async async = null;
    private Logger logger = null;
    private AmazonS3 amazonS3 = null;
    private String bucketName = null;
    /**
     * Replaced in initialize, which picks a relative fs/cache/ in debug mode or on Windows and
     * /var/run/garveto/fs/cache/ otherwise.
     */
    private Path cacheData = Paths.get("/var/run/garveto/fs/tmp/");
    /**
     * Runs the uploads. By default it has 25 threads per processor, so 8 processors give 200
     * threads; a positive executor_threads setting replaces it in initialize.
     */
    private ExecutorService taskExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 25);
    /**
     * Cluster-wide map from a file token to the random token set after that file's latest upload;
     * each node reads it to decide whether its own copy is stale.
     */
    private IMap<String, String> invalidatedFiles = null;

    /**
     * Byte limit at or under which a cached buffer stays in memory; larger buffers go to disk.
     * initialize overwrites it from in_memory_cache_max.
     */
    private long maxInMemoryCachedFileSize = 500000L;
    /**
     * Expiry time per token. A token with no entry here counts as not cached, whatever sits in
     * memory or on disk.
     */
    private ConcurrentHashMap<String, Date> cachedDataExpires = new ConcurrentHashMap<>();
    private ConcurrentHashMap<String, byte[]> inMemoryCache = new ConcurrentHashMap<>();
    /**
     * The invalidation token this node saw when it last cached the file, compared with the current
     * one in validateLocalCache.
     */
    private ConcurrentHashMap<String, String> locallyValidatedCachedFiles = new ConcurrentHashMap<>();

    /**
     * Must run before any other method, since it sets async, logger, the client and
     * invalidatedFiles, which the other methods use directly.
     */
    @Override
    public void initialize(Cluster cluster) {
        this.async = cluster.async();
        this.logger = cluster.logger();
        Config config = cluster.config();

        // Looks up garveto.core, with empty objects used when either level is absent.
        JsonObject coreConfig = config.rawConfig().getObject("garveto", new JsonObject()).getObject("core", new JsonObject());
        if (!coreConfig.containsField("file")) {
            coreConfig.putValue("file", new JsonObject());
        }

        String defaultAccessId = "ChangeMe";
        String defaultAccessToken = "ChangeMe";
        String defaultBucket = "garveto";
        long defaultInMemoryMaxCachedFileSize = 500000L;
        if (ACCESS_ID != null) {
            defaultAccessId = ACCESS_ID;
        }
        if (ACCESS_TOKEN != null) {
            defaultAccessToken = ACCESS_TOKEN;
        }
        if (BUCKET != null) {
            defaultBucket = BUCKET;
        }

        // write default configuration
        if (!coreConfig.getObject("file").containsField("store")) {
            // Defaults are written only when the file section has no store entry, so an existing
            // configuration is not overwritten here.
            cluster.logger().info("Using the AmazonS3Store. Please be sure to update your config with your aws credentials.");
            coreConfig
                    .getObject("file")
                    .putString("store",
                            this.getClass().getCanonicalName())
                    .putString("aws_access_token", defaultAccessToken)
                    .putString("aws_access_id", defaultAccessId)
                    .putString("aws_bucket", defaultBucket)
                    .putNumber("in_memory_cache_max", defaultInMemoryMaxCachedFileSize);
        }
        // Saves on every start, whether or not defaults were added.
        config.save();

        JsonObject fileConfig = coreConfig.getObject("file");

        // Setup the files API
        if (fileConfig.containsField("executor_threads") &&
                fileConfig.getInteger("executor_threads") > 0) {
            // Reached only for a positive setting, which is multiplied by the processor count:
            // executor_threads 2 on 4 processors gives 8 threads.
            int threads = fileConfig.getInteger("executor_threads", 25) * Runtime.getRuntime().availableProcessors();
            this.taskExecutor = Executors.newFixedThreadPool(threads);
        }

        String accessId = fileConfig.getString("aws_access_id", defaultAccessId);
        String accessToken = fileConfig.getString("aws_access_token", defaultAccessToken);
        // Config values win over the defaults above; with neither set, the client is built with
        // the literal ChangeMe credentials.
        this.amazonS3 = new AmazonS3Client(new BasicAWSCredentials(accessId, accessToken));
        // "aws_endpoint" points the client at another S3-compatible server, with path-style access
        // and whole-payload signing, since not every such server decodes aws-chunked bodies.
        if (fileConfig.containsField("aws_endpoint")) {
            this.amazonS3.setEndpoint(fileConfig.getString("aws_endpoint"));
            this.amazonS3.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).disableChunkedEncoding().build());
        }
        this.bucketName = fileConfig.getString("aws_bucket", defaultBucket);

        // Debug mode and Windows both cache under the working directory; other systems use an
        // absolute path.
        if (cluster.config().isDebug()) {
            this.cacheData = Paths.get("fs/cache/");
        } else if (Windows.isWindows()) {
            this.logger.warn("The AmazonS3Store is not currently secure on Windows since it stores data in a temporary folder.");
            this.cacheData = Paths.get("fs/cache/");
        }else {
            this.cacheData = Paths.get("/var/run/garveto/fs/cache/");
        }

        this.logger.info("Verifying access to " + this.cacheData.toAbsolutePath().toString());
        // Fails only for a directory that exists but is not writable; a missing one passes and is
        // created below. Returning here leaves in_memory_cache_max unread and invalidatedFiles
        // unset.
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

            // A creation failure is only logged, and initialization still goes on to bind the
            // cluster map.
            this.logger.fatal("There was a problem when verifying access to " + this.cacheData);

        }

        this.invalidatedFiles = cluster.hazelcast().getMap("amazon.s3.store.files.cached.invalidated");

    }

    @Override
    public void stop() {

        // Queued uploads still run. Later writeRawData calls have their submission rejected and
        // caught, but they still update the local cache.
        this.taskExecutor.shutdown();

    }

    /**
     * Returns the cached bytes only when validateLocalCache passes, the expiry is still in the
     * future and the data is non-empty. Otherwise it returns null, so readRawData goes to S3; an
     * empty file therefore never comes from the cache.
     */
    @Override
    public Buffer readCachedData(VirtualFile file) {

        if (this.validateLocalCache(file)) {

            logger.debug("Reading cached data for the VirtualFile " + file.token());
            Date expires = cachedDataExpires.get(file.token());
            if (expires != null && expires.after(new Date())) {

                Buffer finalResult = new Buffer();
                // Memory wins when a token is in both places; the disk copy is read only for a
                // token missing from memory.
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

                        // A read error leaves the empty buffer, which falls through to null below.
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

                // Only the expiry and in-memory entries are dropped. A disk copy stays until the
                // next write for this file overwrites or removes it.
                logger.debug("Removing cached data for " + file.token());
                cachedDataExpires.remove(file.token());
                inMemoryCache.remove(file.token());

            }

        }

        return null;
    }

    /**
     * Caches one copy for 15 minutes (900000 ms). Buffers larger than maxInMemoryCachedFileSize go
     * to disk and the rest go to memory, and the file's older copy in the other place is dropped.
     * With the default of 500000, a 500000-byte buffer stays in memory and a 500001-byte buffer
     * goes to disk.
     */
    private void writeCachedData(VirtualFile file, Buffer buffer) {

        try {

            try {

                // Write the data to the in-memory or file cache
                logger.debug("Writing cached data for " + file.token());
                // Each call schedules its own timer, so a copy cached at time t expires at t +
                // 900000 ms in both the map and the timer.
                cachedDataExpires.put(file.token(), new Date(new Date().getTime() + 900000));
                this.async.setTimer(900000, event -> {

                    cachedDataExpires.remove(file.token());
                    inMemoryCache.remove(file.token());

                });

                // Records the invalidation token current at caching time. If a later upload sets a
                // new one, validateLocalCache treats this copy as stale.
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
                    inMemoryCache.put(file.token(), buffer.getBytes());
                    Files.deleteIfExists(Paths.get(getLocalCachedPath(file)));

                }

            } catch (Exception ex) {

                ex.printStackTrace();

            }

        } catch (Exception ex) {

            ex.printStackTrace();

        }

    }

    /**
     * Names the disk copy by an HMAC-SHA1 over the file's token and userToken, so the same token
     * under another userToken maps to a different file. Only the separator depends on the
     * platform.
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
     * A token absent from the shared map never counts as invalidated. When present, the copy is
     * valid only if this node recorded the same token when caching: cached under token A, then an
     * upload sets B, so this returns false until the file is cached again.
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
     * Checks only the disk copy at the path getLocalCachedPath builds. It ignores memory entries,
     * expiry and invalidation, so a small file cached in memory reports false.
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

            // The object key is the file token, the same key that writeRawData uploads to.
            GetObjectRequest objectRequest = new GetObjectRequest(this.bucketName, file.token());
            S3Object object = this.amazonS3.getObject(objectRequest);

            // A response whose key differs from the requested token yields null and is not cached.
            if (!object.getKey().equals(file.token())) {

                return null;
            }

            try (S3ObjectInputStream inputStream = object.getObjectContent()) {

                Buffer data = new Buffer(IOUtils.toByteArray(inputStream));
                // Caches the download under whatever invalidation token the shared map holds at
                // this moment.
                writeCachedData(file, data);
                return data;

            } catch (IOException ex) {

                ex.printStackTrace();

            }

        } catch (Exception ex) {

            // Client errors, such as a key missing from the bucket, are printed and give null.
            ex.printStackTrace();

        }

        return null;
    }

    /**
     * Returns before the upload finishes. The cache is written on the caller's thread, so this
     * node serves the new data at once, and upload errors are only printed.
     */
    @Override
    public void writeRawData(VirtualFile file, Buffer data) {


        try {

            this.taskExecutor.submit(() -> {

                try {

                    ObjectMetadata metadata = new ObjectMetadata();
                    metadata.setContentType(file.type);
                    // Gives the client the exact byte count of the in-memory stream.
                    metadata.setContentLength(data.length());
                    InputStream inputStream = new ByteArrayInputStream(data.getBytes());

                    PutObjectRequest objectRequest = new PutObjectRequest(this.bucketName, file.token(), inputStream, metadata);
                    this.amazonS3.putObject(objectRequest);
                    // Set only after a successful put. If the put finishes after writeCachedData
                    // below has recorded its token, the two tokens differ, so this node's copy
                    // also counts as stale and its next read goes back to S3.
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
