/*
 * Runs an SSH server whose SFTP subsystem and SCP command work on the virtual file store rather
 * than the local disk, and which checks passwords against stored users. start reads the "sshd"
 * section of the core configuration, writes and saves defaults when it is incomplete, then builds,
 * configures and starts the server only if SFTP is enabled. stop shuts down whatever server start
 * created. The server reference is the only state the two share, so stop does nothing unless start
 * built a server first.
 */
package garveto.core.services.extra.sshd;

import garveto.core.data.Meta;
import garveto.core.data.User;
import garveto.core.data.UserData;
import garveto.core.services.core.GarvetoService;
import garveto.core.services.extra.sshd.virtualfs.VirtualFileSystemFactory;

import io.jsync.app.core.Cluster;
import io.jsync.app.core.Logger;
import io.jsync.json.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.SshBuilder;
import org.apache.sshd.SshServer;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.server.Command;
import org.apache.sshd.server.command.ScpCommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.sftp.SftpSubsystem;

public class VirtualSshServer extends GarvetoService
{
	private Cluster cluster;
	private Logger logger;
	/**
	 * Stays null when SFTP is disabled, and stop relies on that.
	 */
	private SshServer server = null;

	public void start(Cluster owner) {
		cluster = owner;
		logger = cluster.logger();

		// setup the default configuration
		JsonObject sshdConfig = coreConfig().getObject("sshd", new JsonObject());
		// A missing value for any of the four keys resets all four, so existing values for the
		// other keys are overwritten too.
		if(!sshdConfig.containsField("sftp_enabled") ||
				!sshdConfig.containsField("port") ||
				!sshdConfig.containsField("host") ||
				!sshdConfig.containsField("host_key")
		) {
			logger.info("Creating default configuration.");
			sshdConfig.putBoolean("sftp_enabled", true);
			sshdConfig.putNumber("port", 2282);
			sshdConfig.putString("host", "0.0.0.0");
			sshdConfig.putString("host_key", "garveto_sshd.ser");

			coreConfig().putObject("sshd", sshdConfig);
			cluster.config().save();
		}

		// Start the SFTP daemon if it's enabled.
		if(sshdConfig.getBoolean("sftp_enabled", true)) {
			SshBuilder.ServerBuilder builder = SshBuilder.server();
			// Every SFTP and SCP path goes through this factory, which opens a view for each
			// session's user.
			builder.fileSystemFactory(new VirtualFileSystemFactory());
			server = builder.build();

			List<NamedFactory<Command>> namedFactoryList = new ArrayList<>();
			namedFactoryList.add(new SftpSubsystem.Factory());
			server.setSubsystemFactories(namedFactoryList);

			server.setCommandFactory(new ScpCommandFactory());
			// A login succeeds only when the user exists, their "ssh_enabled" meta parses to true
			// (case-insensitively) or the cluster is in debug mode, and the password validates;
			// every other case returns false.
			server.setPasswordAuthenticator((user, password, serverSession) -> {
				User mUser = UserData.getUserByUsername(user);
				if (mUser != null) {

					logger.info("Authenticating: " + mUser.username);

					Meta userSshEnabled = UserData.getMeta(mUser, "ssh_enabled");
					if(Boolean.parseBoolean(userSshEnabled.value.toString()) || cluster.config().isDebug()) {

						boolean passed = UserData.validateUserPassword(mUser, password);
						if (!passed) { logger.info("Authentication Failed: " + mUser.username); }
						return passed;

					} else {
						logger.info("SSH Not Enabled: " + mUser.username);
					}
				}
				return false;
			});

			server.setHost(sshdConfig.getString("host", "0.0.0.0"));
			server.setPort(sshdConfig.getNumber("port", 2282).intValue());

			String hostKey = sshdConfig.getString("host_key", "garveto_sshd.ser");
			logger.info("Using the hostkey " + hostKey);
			// The key pair is kept in this file, so the host identity stays the same across
			// restarts.
			server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(hostKey));

			try {
				logger.info("Starting the SshServer Daemon on port " + server.getPort());
				server.start();
			} catch(IOException e) {
				// A start failure is only printed, so start returns normally with a server that is
				// not listening.
				e.printStackTrace();
			}
		}
	}

	public void stop() {
		if(server != null) {
			try {
				// The true argument asks Apache SSHD to stop immediately rather than wait for open
				// sessions to close.
				server.stop(true);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String name() {
		return (this.getClass().getCanonicalName());
	}
}
