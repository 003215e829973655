package garveto.core.services.job;

import garveto.core.data.Job;
import garveto.core.data.UserData;
import garveto.core.services.core.GarvetoService;
import garveto.core.services.job.script.ScriptContext;
import garveto.core.services.job.script.ScriptContextFactory;

import com.hazelcast.core.ICountDownLatch;
import com.hazelcast.core.IMap;
import com.hazelcast.core.ISet;

import io.jsync.Handler;
import io.jsync.app.core.Cluster;
import io.jsync.eventbus.Message;
import io.jsync.json.JsonObject;
import io.jsync.utils.Token;

import java.io.PrintStream;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The job server of this node: runs each job's script on a thread of its own, named
 * job-execution-thread-ID, and keeps the job's record and the cluster's job maps as UserData
 * reads them. A regular or lite job ends when its script returns, a service job when the
 * program stops.
 */
public class JobService extends GarvetoService {

    private final String nodeId = Token.generateToken().toHex();
    private final Map<String, CountDownLatch> runningServiceJobs = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<Job>> runningJobs = new ConcurrentHashMap<>();

    @Override
    public void start(Cluster owner) {
        owner.data().<String, JsonObject>getMap("job.server.nodes").set(nodeId, new JsonObject().putNumber("started", System.currentTimeMillis()));
    }

    /**
     * Ends the service jobs and waits for every job of this node to finish.
     */
    @Override
    public void stop() {
        runningServiceJobs.values().forEach(CountDownLatch::countDown);
        runningJobs.values().forEach(CompletableFuture::join);
        cluster().data().getMap("job.server.nodes").remove(nodeId);
    }

    @Override
    public String name() {
        return getClass().getCanonicalName();
    }

    /**
     * Stores the job as queued and runs its script as its user; what it prints goes to out as well.
     *
     * @return Completes with the job at its end.
     */
    public CompletableFuture<Job> run(Job job, PrintStream out) {
        Cluster cluster = cluster();
        IMap<String, Job> jobs = cluster.data().persistentMap("jobs");
        ISet<String> executing = cluster.data().getSet("jobs.executing");
        IMap<String, String> executingNodes = cluster.data().getMap("jobs.executing.nodes");
        String printAddress = "job.server." + job.token() + ".printStreamBuffer";

        jobs.set(job.token(), job);
        UserData.updateJobStatus(job, "queued");
        ScriptContext context = ScriptContextFactory.createContext(cluster, job, UserData.getUserByToken(job.userToken), out);
        CountDownLatch stopped = new CountDownLatch(1);
        CompletableFuture<Job> finished = new CompletableFuture<>();
        runningJobs.put(job.token(), finished);

        new Thread(() -> {
            executing.add(job.token());
            executingNodes.set(job.token(), nodeId);
            Handler<Message> printStreamBuffer = message -> message.reply(context.printed());
            cluster.eventBus().registerHandler(printAddress, printStreamBuffer);
            UserData.updateJobStatus(job, "running");
            try {
                context.evaluate();
                job.results.putBoolean("success", true);
                if (job.service) {
                    runningServiceJobs.put(job.token(), stopped);
                    stopped.await();
                }
            } catch (Exception e) {
                context.print("Error: " + e.getMessage());
                job.results.putObject("error", new JsonObject().putString("message", String.valueOf(e.getMessage())).putString("code", "Script Error"));
                job.results.putBoolean("success", false);
            } finally {
                runningServiceJobs.remove(job.token());
                executing.remove(job.token());
                executingNodes.remove(job.token());
                cluster.eventBus().unregisterHandler(printAddress, printStreamBuffer);
                UserData.updateJobStatus(job, "complete");
                cluster.eventBus().publish("job.server." + job.token() + ".finished", job.token());
                ICountDownLatch finishLatch = cluster.hazelcast().getCountDownLatch(job.token() + "_job_finish_latch");
                if (finishLatch.trySetCount(1)) {
                    finishLatch.countDown();
                }
                context.close();
                runningJobs.remove(job.token());
                finished.complete(job);
            }
        }, "job-execution-thread-" + context.id()).start();
        return finished;
    }
}
