// Stand-in for io.jsync's URIUtils (the io.jsync library is served by no registry here).
package io.jsync.utils;

public final class URIUtils {

    private URIUtils() {
    }

    /**
     * Removes "." and ".." segments from a path as RFC 3986 section 5.2.4 specifies, e.g.
     * "/a/b/c/./../../g" gives "/a/g" and "mid/content=5/../6" gives "mid/6".
     */
    public static String removeDotSegments(String path) {
        String input = path;
        StringBuilder output = new StringBuilder(path.length());
        while (!input.isEmpty()) {
            if (input.startsWith("../")) {
                // A: drop a leading "../" or "./".
                input = input.substring(3);
            } else if (input.startsWith("./")) {
                input = input.substring(2);
            } else if (input.startsWith("/./")) {
                // B: "/./" or a final "/." becomes "/".
                input = input.substring(2);
            } else if (input.equals("/.")) {
                input = "/";
            } else if (input.startsWith("/../")) {
                // C: "/../" or a final "/.." becomes "/" and the last output segment goes.
                input = input.substring(3);
                removeLastSegment(output);
            } else if (input.equals("/..")) {
                input = "/";
                removeLastSegment(output);
            } else if (input.equals(".") || input.equals("..")) {
                // D: a lone "." or ".." is dropped.
                input = "";
            } else {
                // E: move the first segment, with its leading "/" if any, to the output.
                int end = input.indexOf('/', input.startsWith("/") ? 1 : 0);
                if (end < 0) {
                    end = input.length();
                }
                output.append(input, 0, end);
                input = input.substring(end);
            }
        }
        return output.toString();
    }

    /** Removes the last "/" of the output and everything after it (all of it if it has none). */
    private static void removeLastSegment(StringBuilder output) {
        int slash = output.lastIndexOf("/");
        output.setLength(Math.max(slash, 0));
    }
}
