/*
 * Reads the "sshd" section of the core configuration, writes default values and saves them when
 * any of its four keys is missing, and starts an embedded Apache SSHD server if the sftp_enabled
 * flag is true. The server takes its files from SSHFileSystemFactory, registers password and
 * public-key login methods, SCP commands and the SFTP subsystem, and checks passwords against
 * stored user records. The start method sets the fields that the password callback and stop read.
 * stop does nothing when no server was created.
 */
package garveto.core.services.ssh;

import garveto.core.data.Meta;
import garveto.core.data.User;
import garveto.core.data.UserData;
import garveto.core.services.core.GarvetoService;
import garveto.core.services.ssh.sftp.SSHFileSystemFactory;

import io.jsync.app.core.Cluster;
import io.jsync.app.core.Logger;
import io.jsync.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.SshServer;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.UserAuth;
import org.apache.sshd.server.auth.UserAuthPassword;
import org.apache.sshd.server.auth.UserAuthPublicKey;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.sftp.SftpSubsystem;

public class SSHDaemonService extends GarvetoService {

    /**
     * Set by start, and read again inside the password callback to check debug mode.
     */
    private Cluster cluster;
    private Logger logger;

    /**
     * Stays null unless sftp_enabled is true, which stop relies on.
     */
    private SshServer server = null;

    @Override
    public void start(Cluster owner) {
        cluster = owner;
        logger = cluster.logger();

        // getObject falls back to a fresh empty object when the section is absent, so the check
        // below then always writes the defaults.
        JsonObject sshdConfig = coreConfig().getObject("sshd", new JsonObject());
        // If any one key is missing, all four are overwritten, so a partly filled section also
        // loses its own values for the keys it did have.
        if (!sshdConfig.containsField("sftp_enabled") || !sshdConfig.containsField("port") || !sshdConfig.containsField("host") || !sshdConfig.containsField("host_key")) {
            logger.info("Creating default configuration.");
            sshdConfig.putBoolean("sftp_enabled", true);
            sshdConfig.putNumber("port", 2282);
            sshdConfig.putString("host", "0.0.0.0");
            sshdConfig.putString("host_key", "sshd.ser"); // TODO: figure out a better way to get this path?
            // Putting the object back makes sure a section that was absent is now part of the
            // config before save runs.
            coreConfig().putObject("sshd", sshdConfig);
            cluster.config().save();
        }

        // The flag gates the whole daemon, not only SFTP: when it is false no server is created
        // and stop has nothing to do.
        if (sshdConfig.getBoolean("sftp_enabled", false)) {
            logger.info("The SSH Daemon is enabled. This is experimental right now.");
            server = SshServer.setUpDefaultServer();

            server.setFileSystemFactory(new SSHFileSystemFactory());

            List<NamedFactory<UserAuth>> userAuthFactory = new ArrayList<NamedFactory<UserAuth>>();
            userAuthFactory.add(new UserAuthPassword.Factory());
            userAuthFactory.add(new UserAuthPublicKey.Factory());
            server.setUserAuthFactories(userAuthFactory);

            server.setCommandFactory(new ScpCommandFactory());

            List<NamedFactory<Command>> subSystemFactoryList = new ArrayList<NamedFactory<Command>>();
            subSystemFactoryList.add(new SftpSubsystem.Factory());

            server.setSubsystemFactories(subSystemFactoryList);

            // Unknown users are rejected. A known user gets in only if their password validates
            // and either their ssh_enabled meta says true or the cluster runs in debug mode.
            server.setPasswordAuthenticator((user, password, serverSession) -> {

                User mUser = UserData.getUserByUsername(user);
                if (mUser != null) {
                    logger.info("Authenticating: " + mUser.username);

                    // Check if SSH Login is enabled for the given user.
                    Meta userSshEnabled = UserData.getMeta(mUser, "ssh_enabled");
                    // Boolean.parseBoolean ignores case and gives false for anything but "true",
                    // so a meta value such as "yes" or 1 denies login; in debug mode the meta is
                    // not consulted at all.
                    if ((userSshEnabled != null  && Boolean.parseBoolean(userSshEnabled.value.toString())) || cluster.config().isDebug()) {
                        boolean passed = UserData.validateUserPassword(mUser, password);
                        if (!passed) {
                            logger.info("Authentication Failed: " + mUser.username);
                        } else {
                            logger.info("Authentication Success: " + mUser.username);
                        }
                        return passed;
                    } else {
                        logger.info("SSH not enabled for the user " + mUser.username);
                        return false;
                    }
                }

                return false;
            });

            server.setHost(sshdConfig.getString("host", "0.0.0.0"));
            // The stored value is a Number, so a stored 2282.0 still gives port 2282.
            server.setPort(sshdConfig.getNumber("port", 2282).intValue());

            String hostKey = sshdConfig.getString("host_key", "sshd.ser");
            logger.info("Using the hostkey " + hostKey);

            // The provider creates the key file on first start and loads it afterwards, so clients
            // see the same host key across restarts. An EC (ecdsa-sha2-nistp256) key, as today's
            // clients refuse the library's default ssh-dss host key.
            server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey, "EC", 256));

            // A failure to bind or start is only printed. start still returns normally and server
            // stays non-null, so stop will call server.stop on it.
            try {
                logger.info("Starting the SshServer Daemon on port " + server.getPort());
                server.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stop() {
        if (server != null) {
            try {
                // Passing true asks the library to close sessions immediately rather than wait for
                // them to finish.
                server.stop(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String name() {
        // The fully qualified class name is used as the service name.
        return getClass().getCanonicalName();
    }

}
