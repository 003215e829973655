package garveto.core.util;

import garveto.core.data.comparators.JsonFieldComparator;

import io.jsync.json.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {
    @Test
    void ignoredFilesDefaultAndExtraRules() {
        assertTrue(IgnoredFiles.check("/src/.git/config"));
        assertTrue(IgnoredFiles.check("/project/app.iml"));
        assertFalse(IgnoredFiles.check("/src/main.js"));
        assertTrue(IgnoredFiles.check("/src/main.log", Set.of(".*\\.log", 42)));
        assertFalse(IgnoredFiles.check("/src/main.js", Set.of(".*\\.log", 42)));
    }

    @Test
    void zipCreateHonoursIgnoreRules(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("src/sub"));
        Files.writeString(src.resolve("a.txt"), "a");
        Files.writeString(src.resolve("b.log"), "b");
        Files.writeString(dir.resolve("src/.gitignore"), "x");
        Path zip = dir.resolve("out.zip");

        ZipUtil.create(zip.toString(), dir.resolve("src").toString(), new Object[]{".*\\.log"});

        try (ZipFile file = new ZipFile(zip.toFile())) {
            assertNotNull(file.getEntry("sub/a.txt"));
            assertNull(file.getEntry("sub/b.log"));
            assertNull(file.getEntry(".gitignore"));
        }
    }

    @Test
    void zipCreateUnderAGitNamedFolderReplacesTheOldArchive(@TempDir Path dir) throws Exception {
        Path src = Files.createDirectories(dir.resolve("me.github.io/src"));
        Files.writeString(src.resolve("kept.txt"), "k");
        Files.writeString(src.resolve("removed.txt"), "r");
        Path zip = dir.resolve("site.zip");

        ZipUtil.create(zip.toString(), src.toString());
        Files.delete(src.resolve("removed.txt"));
        ZipUtil.create(zip.toString(), src.toString());

        try (ZipFile file = new ZipFile(zip.toFile())) {
            assertNotNull(file.getEntry("kept.txt"));
            assertNull(file.getEntry("removed.txt"));
        }
    }

    @Test
    void unzipExtractsAndNeverWritesOutsideTheTarget(@TempDir Path dir) throws Exception {
        Path good = dir.resolve("good.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(good.toFile()))) {
            out.putNextEntry(new ZipEntry("ok/inside.txt"));
            out.write("in".getBytes());
        }
        Path evil = dir.resolve("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil.toFile()))) {
            out.putNextEntry(new ZipEntry("../../escaped.txt"));
            out.write("out".getBytes());
        }
        Path target = dir.resolve("a/b");

        ZipUtil.unzip(good.toString(), target.toString());
        try {
            ZipUtil.unzip(evil.toString(), target.toString());
        } catch (ZipException refusedByTheJdk) {
            // this JDK's zip file system refuses such an archive outright
        }

        assertEquals("in", Files.readString(target.resolve("ok/inside.txt")));
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
        assertFalse(Files.exists(dir.resolve("a/escaped.txt")));
    }

    @Test
    void jsonFieldComparatorInBothOrders() {
        Map.Entry<String, JsonObject> low = new AbstractMap.SimpleEntry<>("a", new JsonObject().putNumber("n", 1));
        Map.Entry<String, JsonObject> high = new AbstractMap.SimpleEntry<>("b", new JsonObject().putNumber("n", 2.5));
        Map.Entry<String, JsonObject> text = new AbstractMap.SimpleEntry<>("c", new JsonObject().putString("n", "x"));

        assertTrue(new JsonFieldComparator("n").compare(low, high) < 0);
        assertTrue(new JsonFieldComparator("n", true).compare(low, high) > 0);
        assertEquals(0, new JsonFieldComparator("n").compare(low, text));
        assertEquals(0, new JsonFieldComparator("n").compare(low, low));
    }
}
