/*
 * Tests UserData's handling of users and metas on the shared in-process program started from
 * TestServer's config. It covers the users created from that config, unique names, password
 * checks, meta defaults, deletion with purge, and that a forced stale check leaves no worker
 * thread running.
 */
package garveto.core.data;

import garveto.core.TestServer;
import garveto.core.file.VirtualFile;

import com.hazelcast.core.IMap;

import io.jsync.app.core.Cluster;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class UserDataTest {
    private static Cluster cluster;

    @BeforeAll
    static void start() throws Exception {
        cluster = TestServer.start().cluster();
    }

    @Test
    void startCreatesTheConfiguredUsers() {
        // root and alice come from the users list that TestServer.writeConfig writes.
        User root = UserData.getUserByUsername("root");
        assertTrue(root.admin);
        assertTrue(UserData.validateUserPassword(root, "rootpass"));
        User alice = UserData.getUserByUsername("alice");
        assertFalse(alice.admin);
        assertEquals(true, UserData.getMeta(alice, "ssh_enabled").value);
    }

    @Test
    void createRefusesATakenName() {
        User bobby = UserData.createUser("bobby", "secret");
        assertNotNull(bobby);
        // A second create with a taken name returns null instead of replacing the existing user.
        assertNull(UserData.createUser("bobby", "other"));
        assertEquals(bobby.token(), UserData.getUserByToken(bobby.token()).token());
    }

    @Test
    void passwordCheck() {
        // The password is set with surrounding spaces, yet the test expects it to check against
        // the trimmed value.
        User carol = UserData.createUser("carol", " right ");
        assertTrue(UserData.validateUserPassword(carol, "right"));
        assertFalse(UserData.validateUserPassword(carol, "wrong"));
    }

    @Test
    void metasAndTheirDefaults() {
        User dave = UserData.createUser("dave", "pw");
        // A fresh user gets the defaults max_jobs 250 and max_lite_browsers 0.
        assertEquals(250, UserData.getMeta(dave, "max_jobs").value);
        assertEquals(0, UserData.getMeta(dave, "max_lite_browsers").value);
        UserData.setMeta(dave, "max_jobs", 3);
        assertEquals(3, UserData.getMeta(dave, "max_jobs").value);
        UserData.setUserMetaDefaults(dave);
        assertEquals(3, UserData.getMeta(dave, "max_jobs").value, "a default never replaces a set meta");
        assertNull(UserData.getMeta(dave, "missing"));
    }

    @Test
    void deleteWithPurge() {
        User erin = UserData.createUser("erin", "pw");
        User keep = UserData.createUser("frank", "pw");
        Job job = new Job();
        job.userToken = erin.token();
        IMap<String, Job> jobs = cluster.data().persistentMap("jobs");
        jobs.set(job.token(), job);
        IMap<String, String> dataBus = cluster.data().persistentMap("dataBus");
        // Stores a dataBus key containing erin's token, which the purge must remove, next to an
        // unrelated key that it must keep.
        String busKey = "internal.private_..." + erin.token() + "_job_dataBus_internal_x";
        dataBus.set(busKey, "v");
        dataBus.set("other", "v");
        VirtualFile file = new VirtualFile();
        file.userToken = erin.token();
        IMap<String, VirtualFile> files = cluster.data().persistentMap("files");
        files.set(file.token(), file);

        // Passing true also purges erin's jobs, files and dataBus entries along with her metas.
        // Checking frank's metas shows the purge does not reach other users.
        assertTrue(UserData.deleteUser(erin, true));
        assertNull(UserData.getUserByUsername("erin"));
        assertTrue(UserData.getMeta(erin).isEmpty());
        assertFalse(jobs.containsKey(job.token()));
        assertFalse(files.containsKey(file.token()));
        assertFalse(dataBus.containsKey(busKey));
        assertTrue(dataBus.containsKey("other"));
        assertFalse(UserData.getMeta(keep).isEmpty());
    }

    @Test
    void forcedStaleCheckLeavesNoThreadBehind() throws Exception {
        Job job = new Job();
        job.status = "running";
        cluster.data().getSet("jobs.executing").add(job.token());
        // Takes a snapshot of live threads before the check. Any thread added afterwards whose
        // name starts with pool- must end within 5 seconds.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());

        assertTrue(UserData.isJobStale(job, true), "no job server answers for it");
        Set<Thread> added = new HashSet<>(Thread.getAllStackTraces().keySet());
        added.removeAll(threads);
        for (Thread thread : added) {
            if (thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), thread.getName());
            }
        }
    }
}
