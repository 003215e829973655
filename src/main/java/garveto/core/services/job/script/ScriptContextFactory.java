package garveto.core.services.job.script;

import garveto.core.data.Job;
import garveto.core.data.User;

import io.jsync.app.core.Cluster;

import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates the context of each run of a job and keeps it under its id, the run of hex digits that
 * names the job's threads, so ScriptUtil.getCurrentContext finds it from any of them.
 */
public class ScriptContextFactory {

  public static final Map<String, ScriptContext> contextsPerThread = new ConcurrentHashMap<>();

  private static final SecureRandom RANDOM = new SecureRandom();

  private ScriptContextFactory() {

  }

  /**
   * Creates and registers the context of one run of the job, under a fresh id of 8 hex digits.
   */
  public static synchronized ScriptContext createContext(Cluster cluster, Job job, User user, PrintStream out) {
    String id;
    do {
      id = String.format("%08x", RANDOM.nextInt());
    } while (contextsPerThread.containsKey(id));
    ScriptContext context = new ScriptContext(id, cluster, job, user, out);
    contextsPerThread.put(id, context);
    return context;
  }
}
