/*
 * Tests UserData's job queries, status updates and stale-job checks against the persistent "jobs"
 * map of the shared in-process program. Each test makes its own user, so one test's jobs do not
 * show up in another test's queries. The job helper builds a Job from the given fields and stores
 * it under its token before returning it.
 */
package garveto.core.data;

import garveto.core.TestServer;

import com.hazelcast.core.IMap;

import io.jsync.app.core.Cluster;
import io.jsync.json.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class JobRecordsTest {
    /**
     * Set once in start and shared by all tests; jobs is the persistent map that UserData reads.
     */
    private static Cluster cluster;
    private static IMap<String, Job> jobs;

    @BeforeAll
    static void start() throws Exception {
        cluster = TestServer.start().cluster();
        jobs = cluster.data().persistentMap("jobs");
    }

    /**
     * Writes the job to the map before returning, so UserData can see it as soon as this call
     * ends.
     */
    private static Job job(User user, String status, boolean service, boolean lite, String serviceName) {
        Job job = new Job();
        job.userToken = user.token();
        job.status = status;
        job.service = service;
        job.lite = lite;
        job.serviceName = serviceName;
        jobs.set(job.token(), job);
        return job;
    }

    @Test
    void aUsersJobsPagedNewestFirst() {
        User user = UserData.createUser("pager", "pw");
        List<String> tokens = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            Job job = new Job();
            job.userToken = user.token();
            // Sets creation times of 0, 1000, … 4000 ms. Inserting each token at the front leaves
            // tokens ordered newest first, which is the order getUserJobs is expected to page in.
            job.created = new Date(1000L * i);
            jobs.set(job.token(), job);
            tokens.add(0, job.token());
        }
        // Adds a job belonging to another user, which must not count toward the five.
        job(UserData.createUser("stranger", "pw"), "queued", false, false, "");

        assertEquals(5, UserData.getUserJobs(user).size());
        // Page 0 of size 2 holds the two newest tokens and page 1 the next two, so pages are
        // zero-based and start at page times size.
        assertEquals(tokens.subList(0, 2), UserData.getUserJobs(user, 0, 2).stream().map(Job::token).collect(Collectors.toList()));
        assertEquals(tokens.subList(2, 4), UserData.getUserJobs(user, 1, 2).stream().map(Job::token).collect(Collectors.toList()));
        assertEquals(tokens.get(3), UserData.getUserJob(user, tokens.get(3)).token());
    }

    @Test
    void runningLiteAndServiceFilters() {
        User user = UserData.createUser("runner", "pw");
        // Creates one job per filter case: a plain running job, a running lite job, a running
        // service named web, and a finished service named old.
        Job regular = job(user, "running", false, false, "");
        Job lite = job(user, "running", false, true, "");
        Job service = job(user, "running", true, false, "web");
        job(user, "complete", true, false, "old");

        // Each running-jobs query returns only its own kind, so a lite or service job never shows
        // up among the regular running jobs.
        assertEquals(List.of(regular.token()), UserData.getUserRunningJobs(user).stream().map(Job::token).collect(Collectors.toList()));
        assertEquals(List.of(lite.token()), UserData.getUserRunningLiteJobs(user).stream().map(Job::token).collect(Collectors.toList()));
        assertEquals(List.of(service.token()), UserData.getUserRunningServiceJobs(user).stream().map(Job::token).collect(Collectors.toList()));
        assertEquals(service.token(), UserData.getUserServiceJob(user, "web").token());
        // A service job that is no longer running is not returned by its name.
        assertNull(UserData.getUserServiceJob(user, "old"));
    }

    @Test
    void updateJobStatusPublishesItsEvents() throws Exception {
        User user = UserData.createUser("watcher", "pw");
        Job job = job(user, "queued", false, false, "");
        BlockingQueue<Object> events = new ArrayBlockingQueue<>(4);
        // Registers two listeners. The job's own events address receives the bare status, and the
        // user's SDK address receives a JSON object naming the job and the event.
        cluster.eventBus().registerHandler("job.server." + job.token() + ".events", message -> events.add(message.body()));
        cluster.eventBus().registerHandler("messageBus_internal_" + user.token() + "_sdk.private." + user.key + ".sdk.job.all.events",
                message -> events.add(message.body()));

        // Passes the status with spaces and a capital letter; it must be stored trimmed and
        // lower-cased.
        UserData.updateJobStatus(job, " Running ");

        assertEquals("running", jobs.get(job.token()).status);
        // The two messages may arrive in either order. List.of rejects null, so a poll that times
        // out after 5 seconds fails the test with a NullPointerException.
        List<Object> received = List.of(events.poll(5, TimeUnit.SECONDS), events.poll(5, TimeUnit.SECONDS));
        assertTrue(received.contains("running"));
        JsonObject all = (JsonObject) received.stream().filter(JsonObject.class::isInstance).findFirst().orElseThrow();
        assertEquals(job.token(), all.getString("job"));
        assertEquals("running", all.getString("event"));
    }

    @Test
    void isJobStaleInEachCase() {
        User user = UserData.createUser("stale", "pw");
        // job.server.nodes holds the registered job servers, and jobs.executing.nodes maps a job
        // token to the node running it. Only node-up is registered here.
        IMap<String, JsonObject> servers = cluster.data().getMap("job.server.nodes");
        IMap<String, String> nodes = cluster.data().getMap("jobs.executing.nodes");
        servers.set("node-up", new JsonObject());

        // A null job throws an exception instead of returning false.
        assertThrows(NullPointerException.class, () -> UserData.isJobStale(null));
        assertFalse(UserData.isJobStale(job(user, "complete", false, false, "")), "a finished job");

        // A running job that is missing from the jobs.executing set counts as stale; it is then
        // marked complete with success set to false.
        Job notExecuting = job(user, "running", false, false, "");
        assertTrue(UserData.isJobStale(notExecuting), "running but in no node's set");
        assertEquals("complete", jobs.get(notExecuting.token()).status);
        assertFalse(jobs.get(notExecuting.token()).results.getBoolean("success"));

        // A job in the executing set whose node is not registered counts as stale and is removed
        // from the set.
        Job nodeGone = job(user, "running", false, false, "");
        cluster.data().getSet("jobs.executing").add(nodeGone.token());
        nodes.set(nodeGone.token(), "node-gone");
        assertTrue(UserData.isJobStale(nodeGone), "its node is no longer registered");
        assertFalse(cluster.data().getSet("jobs.executing").contains(nodeGone.token()));

        Job alive = job(user, "running", false, false, "");
        cluster.data().getSet("jobs.executing").add(alive.token());
        nodes.set(alive.token(), "node-up");
        // Without force, a job on a registered node is not stale. With force, UserData asks the
        // job's node; since nothing listens here, the job is marked stale with the error code
        // "Stale Job".
        assertFalse(UserData.isJobStale(alive), "without a forced check");
        assertTrue(UserData.isJobStale(alive, true), "no node answers for it");
        assertEquals("Stale Job", jobs.get(alive.token()).results.getObject("error").getString("code"));

        Job answered = job(user, "running", false, false, "");
        cluster.data().getSet("jobs.executing").add(answered.token());
        nodes.set(answered.token(), "node-up");
        // The forced check treats a reply on the job's printStreamBuffer address as an answer from
        // its node, so this job is not stale.
        cluster.eventBus().registerHandler("job.server." + answered.token() + ".printStreamBuffer", message -> message.reply(""));
        assertFalse(UserData.isJobStale(answered, true), "its node answers");
    }
}
