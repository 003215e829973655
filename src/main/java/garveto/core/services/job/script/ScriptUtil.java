package garveto.core.services.job.script;

import garveto.core.util.NetworkUtil;

import io.jsync.json.JsonArray;
import io.jsync.json.JsonElement;
import io.jsync.json.JsonObject;
import io.jsync.utils.URIUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import org.openjdk.nashorn.api.scripting.ScriptUtils;
import org.openjdk.nashorn.internal.objects.NativeJSON;
import org.openjdk.nashorn.internal.runtime.ConsString;

/**
 * Performs common tasks for the job scripting system.
 */
public class ScriptUtil {

  private ScriptUtil() {

  }


  public static boolean isExecutionThread() {
    // Matches names like job-execution-thread- followed by hex digits, with an optional 0x.
    return Thread.currentThread().getName().matches("(job\\-execution-thread\\-|job\\-script\\-execution-thread\\-)(?:0[xX])?[0-9a-fA-F]+");
  }

  public static boolean isAsyncExecutionThread() {
    return Thread.currentThread().getName().matches("job\\-script\\-(setInterval|setTimeout|async\\-execution)\\-(?:0[xX])?[0-9a-fA-F]+");
  }

  /**
   * Performs a Regex check on the current [script] execution thread name to find
   * the current executing ScriptContext.
   *
   * @return The current {@link ScriptContext}, null if not found
   */
  public static ScriptContext getCurrentContext() {
    String threadName = Thread.currentThread().getName();
    if (isExecutionThread() || isAsyncExecutionThread()) {
      Pattern p = Pattern.compile("((?:0[xX])?[0-9a-fA-F]{4,10})");

      Matcher m = p.matcher(threadName);
      if (m.find()) {
        // The fixed words of both thread-name patterns contain no run of four hex digits, so the
        // first match is the numeric suffix, with any 0x kept. A suffix under 4 digits gives no
        // context, and one over 10 is cut to its first 10.
        String jobToken = m.group(0).trim();
        if (ScriptContextFactory.contextsPerThread.containsKey(jobToken)) {
          return ScriptContextFactory.contextsPerThread.get(jobToken);
        }
      }
    }
    return null;
  }

  /**
   * Based on the current working path, this will determine the path
   * of the current module on the filesystem.
   *
   * @param path The path to normalize
   * @return The normalized path
   */
  public static String normalizePath(String path) {
    String newPath = path.trim();
    if (!newPath.startsWith("/") && !newPath.startsWith("./") && !newPath .startsWith("../")) {
      // A bare name such as "x" is treated as "./x".
      newPath = "./" + newPath;
    }

    // Must run on a script thread, since a missing context throws NullPointerException here.
    String currentWorkingPath = (String) getCurrentContext().getNashornContext()
        .getAttribute("__lastLoadPath__", 100);
    if (currentWorkingPath == null) {
      currentWorkingPath = "/";
    }

    // "../" is resolved against the working path: "/lib/" plus "../a.js" gives "/a.js".
    if (newPath.startsWith("../")) {
      newPath = URIUtils.removeDotSegments(currentWorkingPath + newPath);
    }
    if (newPath.startsWith("./")) {
      // The working path replaces "./" as is, so it needs a trailing slash: "/lib/" plus "./x"
      // gives "/lib/x". A "$" or "\" in it is read as a regex replacement token.
      newPath = newPath.replaceFirst("\\./", currentWorkingPath);
    }

    return newPath;
  }

  /**
   * Rejects local or loopback hostnames unless the current user is an admin
   * or the cluster runs in debug mode.
   * @param hostname to check
   */
  public static void checkHost(String hostname) {
    ScriptContext ctx = getCurrentContext();
    if (ctx == null) {
      throw new RuntimeException("checkHost must be called on a ScriptContext thread.");
    }
    // Admin users and clusters in debug mode may reach local hosts.
    if (NetworkUtil.isLocalOrLoopback(hostname) && !ctx.getUser().admin && !ctx.getCluster().config().isDebug()) {
      throw new RuntimeException("Local addresses or loopback address are not supported script objects");
    }
  }

  /**
   * Converts a Nashorn Object into a Java object which is more usable in the JVM.
   *
   * <li> Strings, numbers, booleans and byte arrays are returned as Java types
   * <li> Arrays and objects are converted to {@link JsonArray} and {@link JsonObject}
   * <li> Functions and other objects are converted to a string
   *
   * @param o The object which might be a {@link org.openjdk.nashorn.internal.runtime.ScriptObject}
   * @return The converted object.
   */
  public static Object toJava(Object o) {
    return toJava(o, true);
  }

  /**
   * Converts a Nashorn Object into a Java object which is more usable in the JVM.
   *
   * @param o The object which might be a {@link org.openjdk.nashorn.internal.runtime.ScriptObject}
   * @param stringify Whether or not we should force a stringification of the given object. Usually
   *                  this applies to a function.
   * @return The converted object.
   */
  public static Object toJava(Object o, boolean stringify) {
    if (o != null) {
      if (o instanceof String) {
        return o;
      } else if (o instanceof ConsString) {
        return o.toString();
      } else if (o instanceof Number) {
        return o;
      } else if (o instanceof Boolean) {
        return o;
      } else if (o instanceof byte[]) {
        return o;
      }

      Object wrapped = wrap(o);
      if (wrapped instanceof ScriptObjectMirror) {
        ScriptObjectMirror mirror = (ScriptObjectMirror) wrapped;
        if (mirror.isArray()) {
          return arrayToJava(mirror);
        } else if (mirror.isFunction()) {
          // Without stringify, functions stay callable from Java.
          if (!stringify) {
            // Check if it's already a JSObject before sending to another layer
            return o instanceof JSObject ? o : mirror;
          }
          return mirror.toString();
        }
        return objectToJava(mirror);
      }
      // Non-script objects pass through unchanged, or become their string form when stringify is
      // set.
      if (!stringify) {
        return o;
      }
      return o.toString();
    }
    return null;
  }

  private static JsonArray arrayToJava(ScriptObjectMirror array) {
    if (array != null && array.isArray()) {
      JsonArray jsonArray = new JsonArray();
      for (String key : array.keySet()) {
        if (array.containsKey(key)) {
          Object member = array.get(key);
          // Nested values are converted with stringify on, so nested functions become source
          // strings.
          jsonArray.add(ScriptUtil.toJava(member));
        }
      }
      return jsonArray;
    }
    return null;
  }

  private static JsonObject objectToJava(ScriptObjectMirror object) {
    if (object != null && !object.isArray() && !object.isFunction()) {
      JsonObject jsonObject = new JsonObject();
      for (String key : object.keySet()) {
        if (object.containsKey(key)) {
          jsonObject.putValue(key, toJava(object.get(key)));
        }
      }
      return jsonObject;
    }
    return null;
  }

  public static Object unwrap(Object object) {
    return ScriptUtils.unwrap(object);
  }

  public static Object wrap(Object object) {
    if (object instanceof org.openjdk.nashorn.internal.runtime.ScriptObject) {
      return ScriptUtils.wrap((org.openjdk.nashorn.internal.runtime.ScriptObject) object);
    }

    return object;
  }

  public static Object jsonToNative(JsonElement json) {
    try {
      String encoded = null;
      if (json.isArray()) {
        encoded = json.asArray().encode();
      } else {
        encoded = json.asObject().encode();
      }
      return NativeJSON.parse(null, encoded, null);
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
    return null;
  }

}
