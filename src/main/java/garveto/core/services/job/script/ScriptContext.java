package garveto.core.services.job.script;

import garveto.core.data.Job;
import garveto.core.data.User;
import garveto.core.services.job.script.objects.network.MessageBusObject;
import garveto.core.services.job.script.objects.network.SmtpClientObject;
import garveto.core.services.job.script.objects.network.SshClientObject;
import garveto.core.services.job.script.objects.network.TcpSocketObject;
import garveto.core.services.job.script.objects.network.http.HttpServerObject;
import garveto.core.services.job.script.objects.network.tcp.TcpClientObject;
import garveto.core.services.job.script.objects.network.webdriver.WebDriverObject;

import io.jsync.app.core.Cluster;

import java.io.PrintStream;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.JSObject;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * The run of one job: its script engine, with each script object class as a global, what it has
 * printed, and the thread that runs its asynchronous work, named job-script-async-execution-ID.
 */
public class ScriptContext {

  /**
   * The script object classes that every job sees as globals, each under the name its class
   * shows in scripts ("MessageBus" for MessageBusObject).
   */
  private static final List<Class<? extends ScriptObject>> SCRIPT_OBJECTS = List.of(
      MessageBusObject.class, SmtpClientObject.class, TcpSocketObject.class, TcpClientObject.class,
      SshClientObject.class, HttpServerObject.class, WebDriverObject.class);

  private final String id;
  private final Cluster cluster;
  private final Job job;
  private final User user;
  private final PrintStream out;
  private final StringBuffer printed = new StringBuffer();
  private final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
  private final ExecutorService asyncExecutor;

  ScriptContext(String id, Cluster cluster, Job job, User user, PrintStream out) {
    this.id = id;
    this.cluster = cluster;
    this.job = job;
    this.user = user;
    this.out = out;
    this.asyncExecutor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "job-script-async-execution-" + id));

    Writer writer = new Writer() {
      @Override
      public void write(char[] text, int offset, int length) {
        record(new String(text, offset, length));
      }

      @Override
      public void flush() {
        out.flush();
      }

      @Override
      public void close() {
      }
    };
    engine.getContext().setWriter(writer);
    engine.getContext().setErrorWriter(writer);
    for (Class<? extends ScriptObject> scriptObject : SCRIPT_OBJECTS) {
      engine.put(scriptObject.getSimpleName().replaceAll("Object$", ""), ScriptObject.toJSObject(scriptObject));
    }
  }

  /**
   * The run of hex digits that names this job's threads.
   */
  public String id() {
    return id;
  }

  public Cluster getCluster() {
    return cluster;
  }

  public Job getJob() {
    return job;
  }

  public User getUser() {
    return user;
  }

  /**
   * The javax.script context of the job's engine.
   */
  public javax.script.ScriptContext getNashornContext() {
    return engine.getContext();
  }

  private synchronized void record(String text) {
    printed.append(text);
    out.print(text);
  }

  public void print(String text) {
    record(text + "\n");
  }

  public void debugPrint(String text) {
    if (cluster.config().isDebug()) {
      print(text);
    }
  }

  /**
   * Everything the job has printed so far.
   */
  public String printed() {
    return printed.toString();
  }

  /**
   * Runs the job's script on the calling thread and returns its value.
   */
  public Object evaluate() throws ScriptException {
    return engine.eval(job.script);
  }

  /**
   * Runs the work on the job's async thread; an error there is printed to the job.
   */
  public void evaluateAsync(Runnable runnable) {
    asyncExecutor.execute(() -> {
      try {
        runnable.run();
      } catch (Exception e) {
        print("Error: " + e.getMessage());
      }
    });
  }

  /**
   * Calls the script function with the arguments on the job's async thread. A null or a value
   * that is no script object is ignored.
   */
  public void evaluateAsync(Object function, Object... args) {
    if (function instanceof JSObject) {
      evaluateAsync(() -> ((JSObject) function).call(null, args));
    }
  }

  /**
   * Ends the async work of the job and forgets the context.
   */
  public void close() {
    asyncExecutor.shutdownNow();
    ScriptContextFactory.contextsPerThread.remove(id);
  }
}
