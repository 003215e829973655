// Stand-in for io.jsync's MimeUtils (the io.jsync library is served by no registry here).
package io.jsync.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class MimeUtils {

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // Text and web
        put("text/html", "html", "htm", "shtml");
        put("text/plain", "txt", "text", "log", "conf", "ini", "properties");
        put("text/css", "css");
        put("text/csv", "csv");
        put("text/markdown", "md", "markdown");
        put("text/xml", "xml", "xsl");
        put("text/calendar", "ics");
        put("text/vtt", "vtt");
        put("application/javascript", "js", "mjs");
        put("application/json", "json", "map");
        put("application/ld+json", "jsonld");
        put("application/xhtml+xml", "xhtml");
        put("application/rss+xml", "rss");
        put("application/atom+xml", "atom");
        put("application/manifest+json", "webmanifest");
        put("application/wasm", "wasm");
        // Images
        put("image/png", "png");
        put("image/jpeg", "jpg", "jpeg", "jpe");
        put("image/gif", "gif");
        put("image/bmp", "bmp");
        put("image/webp", "webp");
        put("image/svg+xml", "svg", "svgz");
        put("image/x-icon", "ico");
        put("image/tiff", "tif", "tiff");
        put("image/avif", "avif");
        // Audio and video
        put("audio/mpeg", "mp3");
        put("audio/ogg", "ogg", "oga");
        put("audio/wav", "wav");
        put("audio/flac", "flac");
        put("audio/aac", "aac");
        put("audio/webm", "weba");
        put("audio/midi", "mid", "midi");
        put("video/mp4", "mp4", "m4v");
        put("video/webm", "webm");
        put("video/ogg", "ogv");
        put("video/quicktime", "mov");
        put("video/x-msvideo", "avi");
        put("video/mpeg", "mpeg", "mpg");
        // Fonts
        put("font/woff", "woff");
        put("font/woff2", "woff2");
        put("font/ttf", "ttf");
        put("font/otf", "otf");
        put("application/vnd.ms-fontobject", "eot");
        // Documents
        put("application/pdf", "pdf");
        put("application/rtf", "rtf");
        put("application/msword", "doc");
        put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        put("application/vnd.ms-excel", "xls");
        put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        put("application/vnd.ms-powerpoint", "ppt");
        put("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        put("application/vnd.oasis.opendocument.text", "odt");
        put("application/vnd.oasis.opendocument.spreadsheet", "ods");
        put("application/epub+zip", "epub");
        // Archives and binaries
        put("application/zip", "zip");
        put("application/gzip", "gz", "tgz");
        put("application/x-tar", "tar");
        put("application/x-bzip2", "bz2");
        put("application/x-7z-compressed", "7z");
        put("application/vnd.rar", "rar");
        put("application/java-archive", "jar");
        put("application/octet-stream", "bin", "exe", "dll", "so", "class", "iso", "dmg");
        // Scripts and source
        put("application/x-sh", "sh");
        put("application/x-httpd-php", "php");
        put("application/typescript", "ts");
        put("text/x-java-source", "java");
        put("text/x-python", "py");
        put("application/yaml", "yaml", "yml");
    }

    private MimeUtils() {
    }

    private static void put(String type, String... extensions) {
        for (String ext : extensions) {
            TYPES.put(ext, type);
        }
    }

    /**
     * The MIME type for a file extension given without the dot, e.g. "png" gives "image/png".
     * The lookup ignores case. Returns null for an unknown extension.
     */
    public static String getMimeTypeForExtension(String ext) {
        if (ext == null) {
            return null;
        }
        return TYPES.get(ext.toLowerCase(Locale.ROOT));
    }
}
