// Stand-in for io.jsync's persistent map storage (the io.jsync library is served by no registry here).
package io.jsync.app.core.persistence;

import com.hazelcast.core.MapStore;
import com.hazelcast.internal.serialization.InternalSerializationService;
import com.hazelcast.internal.serialization.impl.DefaultSerializationServiceBuilder;
import com.hazelcast.internal.serialization.impl.HeapData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Keeps one map's entries in a folder, one file an entry: the key's and the value's serialized
 * bytes, named by the SHA-1 of the key.
 */
public class FileMapStore implements MapStore<Object, Object> {
    private static final InternalSerializationService SERIALIZATION = new DefaultSerializationServiceBuilder().build();

    private final Path folder;

    public FileMapStore(Path folder) {
        this.folder = folder;
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path fileOf(Object key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(SERIALIZATION.toData(key).toByteArray());
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b));
            }
            return folder.resolve(name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object[] read(Path file) {
        try {
            ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(file));
            byte[] key = new byte[bytes.getInt()];
            bytes.get(key);
            byte[] value = new byte[bytes.remaining()];
            bytes.get(value);
            return new Object[]{SERIALIZATION.toObject(new HeapData(key)), SERIALIZATION.toObject(new HeapData(value))};
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized void store(Object key, Object value) {
        byte[] keyBytes = SERIALIZATION.toData(key).toByteArray();
        byte[] valueBytes = SERIALIZATION.toData(value).toByteArray();
        ByteBuffer bytes = ByteBuffer.allocate(4 + keyBytes.length + valueBytes.length);
        bytes.putInt(keyBytes.length).put(keyBytes).put(valueBytes);
        try {
            Path file = fileOf(key);
            Path tmp = Files.createTempFile(folder, ".entry", ".tmp");
            Files.write(tmp, bytes.array());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void storeAll(Map<Object, Object> map) {
        map.forEach(this::store);
    }

    @Override
    public synchronized void delete(Object key) {
        try {
            Files.deleteIfExists(fileOf(key));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void deleteAll(Collection<Object> keys) {
        keys.forEach(this::delete);
    }

    @Override
    public synchronized Object load(Object key) {
        Path file = fileOf(key);
        Object[] entry = Files.exists(file) ? read(file) : null;
        return entry == null ? null : entry[1];
    }

    @Override
    public Map<Object, Object> loadAll(Collection<Object> keys) {
        Map<Object, Object> entries = new HashMap<>();
        for (Object key : keys) {
            Object value = load(key);
            if (value != null) {
                entries.put(key, value);
            }
        }
        return entries;
    }

    @Override
    public synchronized Iterable<Object> loadAllKeys() {
        Set<Object> keys = new HashSet<>();
        try (Stream<Path> files = Files.list(folder)) {
            files.filter(file -> !file.getFileName().toString().startsWith("."))
                    .map(this::read)
                    .filter(entry -> entry != null)
                    .forEach(entry -> keys.add(entry[0]));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return keys;
    }
}
