package garveto.core.util;

import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for creating and extracting zip archives.
 */
public class ZipUtil {
	
	private static FileSystem createZipFileSystem(String zipFilename, boolean create) throws IOException {
		Path path = Paths.get(zipFilename);
		URI uri = URI.create("jar:" + path.toUri());
		Map<String, String> env = new HashMap<>();
		if(create) {
			Files.deleteIfExists(path);
			env.put("create", "true");
		}
		return FileSystems.newFileSystem(uri, env);
	}
	
	/**
	 * Extract a zip archive into a directory.
	 * 
	 * @param zipFilename The path of the zip archive.
	 * @param destDirname The directory to extract into (created if missing).
	 */
	public static void unzip(String zipFilename, String destDirname) throws IOException {
		Path destDir = Paths.get(destDirname);
		if(Files.notExists(destDir)) {
			Files.createDirectories(destDir);
		}
		Path normalizedDestDir = destDir.toAbsolutePath().normalize();
		try(FileSystem zipFileSystem = createZipFileSystem(zipFilename, false)) {
			Path root = zipFileSystem.getPath("/");
			Path[] files = Files.walk(root).filter(Files::isRegularFile).toArray(Path[]::new);
			for(Path file : files) {
				Path dest = Paths.get(destDir.toString(), file.toString());
				//Skip entries that would land outside the destination directory
				if(!dest.toAbsolutePath().normalize().startsWith(normalizedDestDir)) {
					continue;
				}
				if(Files.notExists(dest.getParent())) {
					Files.createDirectories(dest.getParent());
				}
				Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
	
	/**
	 * Create a zip archive from a directory.
	 * 
	 * @param zipFilename The path of the zip archive to create.
	 * @param directory The directory to compress.
	 */
	public static void create(String zipFilename, String directory) throws IOException {
		create(zipFilename, directory, new Object[0]);
	}
	
	/**
	 * Create a zip archive from a directory, leaving out files matching the ignore rules. The rules
	 * are matched against each file's path inside the directory, such as "/sub/a.txt".
	 * 
	 * @param zipFilename The path of the zip archive to create.
	 * @param directory The directory to compress.
	 * @param ignored Extra ignore patterns, checked along with the default rules.
	 */
	public static void create(String zipFilename, String directory, Object[] ignored) throws IOException {
		try(FileSystem zipFileSystem = createZipFileSystem(zipFilename, true)) {
			Path root = zipFileSystem.getPath("/");
			Path src = Paths.get(directory);
			if(!Files.isDirectory(src)) {
				throw new RuntimeException(directory + " is not a valid directory");
			}
			Path[] files = Files.walk(src).filter(Files::isRegularFile).toArray(Path[]::new);
			for(Path file : files) {
				Set<Object> shouldIgnore = new HashSet<>();
				Collections.addAll(shouldIgnore, ignored);
				boolean ignore = IgnoredFiles.check("/" + src.relativize(file), shouldIgnore);
				if(!ignore) {
					Path relPath = src.relativize(file);
					Path dest = zipFileSystem.getPath(root.toString(), relPath.toString());
					if(Files.notExists(dest.getParent())) {
						Files.createDirectories(dest.getParent());
					}
					Files.copy(file, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
	
}
