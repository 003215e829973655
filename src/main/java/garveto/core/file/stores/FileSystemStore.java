package garveto.core.file.stores;

import garveto.core.file.VirtualFile;
import garveto.core.file.VirtualFileStore;

import io.jsync.app.core.Cluster;
import io.jsync.app.core.Logger;
import io.jsync.buffer.Buffer;
import io.jsync.impl.Windows;
import io.jsync.json.JsonObject;
import io.jsync.utils.CryptoUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The default VirtualFileStore: each file's bytes in one file on the local disk, under the folder
 * that the core.file config section names in "fs_path". The bytes on disk are the only copy, so
 * they are always "cached locally" and always valid.
 */
public class FileSystemStore implements VirtualFileStore {
    private Logger logger = null;
    private Path fileData = null;

    /**
     * Debug mode and Windows default to a relative directory, resolved against the working
     * directory. The default is written to the config only when no "fs_path" entry exists.
     */
    @Override
    public void initialize(Cluster cluster) {
        this.logger = cluster.logger();

        JsonObject coreConfig = cluster.config().rawConfig().getObject("garveto", new JsonObject()).getObject("core", new JsonObject());
        if (!coreConfig.containsField("file")) {
            coreConfig.putValue("file", new JsonObject());
        }
        JsonObject fileConfig = coreConfig.getObject("file");

        if (!fileConfig.containsField("fs_path")) {
            String defaultPath = "/var/run/garveto/fs/data/";
            if (cluster.config().isDebug() || Windows.isWindows()) {
                defaultPath = "fs/data/";
            }
            fileConfig.putString("fs_path", defaultPath);
            cluster.config().save();
        }
        this.fileData = Paths.get(fileConfig.getString("fs_path"));

        this.logger.info("Verifying access to " + this.fileData.toAbsolutePath());
        try {
            Files.createDirectories(this.fileData);
        } catch (IOException ex) {
            this.logger.fatal("There was a problem when verifying access to " + this.fileData);
        }
        if (!Files.isWritable(this.fileData)) {
            this.logger.fatal("Cannot write to " + this.fileData.toAbsolutePath());
        }
    }

    @Override
    public void stop() {

    }

    /**
     * The file name is an HMAC-SHA1 of the token and the user token, so the token itself does not
     * appear on disk.
     */
    private Path dataPath(VirtualFile file) {
        return this.fileData.resolve(CryptoUtils.calculateHmacSHA1(file.token(), file.userToken));
    }

    /**
     * Returns null when no bytes were ever written for the file.
     */
    @Override
    public Buffer readRawData(VirtualFile file) {
        Path path = dataPath(file);
        try {
            if (Files.exists(path)) {
                return new Buffer(Files.readAllBytes(path));
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void writeRawData(VirtualFile file, Buffer data) {
        try {
            Files.write(dataPath(file), data.getBytes());
        } catch (IOException ex) {
            this.logger.error("Could not write the data of " + file.token() + ": " + ex.getMessage());
        }
    }

    @Override
    public Buffer readCachedData(VirtualFile file) {
        return readRawData(file);
    }

    @Override
    public boolean cachedLocally(VirtualFile file) {
        return Files.exists(dataPath(file));
    }

    @Override
    public boolean validateLocalCache(VirtualFile file) {
        return cachedLocally(file);
    }
}
