package garveto.core;

import garveto.core.data.Job;
import garveto.core.data.Meta;
import garveto.core.data.User;
import garveto.core.data.UserData;
import garveto.core.file.VirtualFileService;
import garveto.core.services.api.ApiService;
import garveto.core.services.core.GarvetoService;
import garveto.core.services.job.JobService;
import garveto.core.services.job.script.objects.network.http.HttpServerService;
import garveto.core.services.ssh.SSHDaemonService;

import io.jcluster.JCluster;
import io.jsync.app.core.Cluster;
import io.jsync.app.core.Config;
import io.jsync.json.JsonArray;
import io.jsync.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: loads the config file named on the command line, starts the cluster, creates the
 * users that the config lists and starts the services, which stop again on shutdown. A user and a
 * local script file after the config run that script as a job of the user, a service job with
 * --service; the program ends with a regular job.
 */
public class Main {
    private final Cluster cluster;
    private final JobService jobService = new JobService();
    private final List<GarvetoService> services = List.of(new VirtualFileService(), new ApiService(), new SSHDaemonService(), new HttpServerService(), jobService);

    public Main(Path configFile) {
        cluster = new Cluster(new Config(configFile));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length == 2) {
            System.err.println("Usage: java -jar garveto-core.jar CONFIG.json [USER SCRIPT.js [--service]]");
            System.exit(2);
        }
        Main main = new Main(Path.of(args[0]));
        main.start();
        Runtime.getRuntime().addShutdownHook(new Thread(main::stop));

        if (args.length > 2) {
            User user = UserData.getUserByUsername(args[1]);
            if (user == null) {
                System.err.println("No such user: " + args[1]);
                System.exit(2);
            }
            Job job = new Job();
            job.userToken = user.token();
            job.script = Files.readString(Path.of(args[2]));
            job.service = args.length > 3 && args[3].equals("--service");
            job = main.jobService().run(job, System.out).join();
            if (!job.service) {
                System.exit(job.results.getBoolean("success", false) ? 0 : 1);
            }
        }
    }

    public Cluster cluster() {
        return cluster;
    }

    public JobService jobService() {
        return jobService;
    }

    public void start() {
        cluster.start();
        new JCluster(cluster);
        createUsers();

        for (GarvetoService service : services) {
            cluster.logger().info("Starting " + service.name());
            service.initialize(cluster);
        }
    }

    public void stop() {
        List<GarvetoService> reversed = new ArrayList<>(services);
        Collections.reverse(reversed);
        for (GarvetoService service : reversed) {
            service.stop();
        }
        cluster.stop();
    }

    /**
     * Creates each user of the config's "garveto.core.users" list that does not exist yet:
     * {"username", "password", "admin", "metas": {KEY: VALUE}}.
     */
    private void createUsers() {
        JsonObject core = cluster.config().rawConfig().getObject("garveto", new JsonObject()).getObject("core", new JsonObject());
        JsonArray users = core.getArray("users", new JsonArray());
        for (Object entry : users) {
            JsonObject account = (JsonObject) entry;
            String username = account.getString("username");
            if (UserData.getUserByUsername(username) != null) {
                continue;
            }
            User user = UserData.createUser(username, account.getString("password"));
            user.admin = account.getBoolean("admin", false);
            cluster.data().persistentMap("users").set(user.token(), user);
            JsonObject metas = account.getObject("metas", new JsonObject());
            for (String key : metas.getFieldNames()) {
                UserData.setMeta(user, new Meta(key, metas.getValue(key)));
            }
            cluster.logger().info("Created the user " + username);
        }
    }
}
