/*
 * Wraps a JSch SSH session for scripts: the setters record hostname, port, username and password,
 * connect() opens a fresh session from them, and then either execute() runs one command on an exec
 * channel or startShell() opens an interactive shell fed by write(). The two modes are kept apart
 * by shellActive, so execute() refuses to run while a shell is open until stopShell() is called.
 * execute() stores its output and channel so that getLastResult() and getLastExitStatus() can
 * report on them afterwards, and cleanup() disconnects the session. Each setter and action returns
 * this, so script calls can be chained.
 */
package garveto.core.services.job.script.objects.network;

import garveto.core.services.job.script.ScriptObject;
import garveto.core.services.job.script.ScriptUtils;
import garveto.core.services.job.script.objects.core.BufferObject;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import io.jsync.buffer.Buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.JSObject;

public class SshClientObject extends ScriptObject {
	private JSch ssh = new JSch();
	private Session session = null;
	private String hostname = "";
	private int port = 22;
	private String username = "";
	private String password = "";
	/**
	 * Output of the most recent execute(); it starts empty, so calling getLastResult() before any
	 * command returns an empty buffer.
	 */
	private Buffer lastResult = new Buffer();
	/**
	 * Channel of the most recent execute(), kept after its disconnect only to read its exit
	 * status; connect() clears it so an old status does not carry over to a new session.
	 */
	private Channel lastChannel = null;

	/**
	 * A null hostname leaves the current value unchanged; an empty string is rejected after the
	 * ScriptUtils.checkHost call.
	 */
	public Object setHostname(String hostname) {
		if (hostname != null) {
			ScriptUtils.checkHost(hostname);
			if(hostname.isEmpty()) {
				throw new RuntimeException("Error calling setHostname: The hostname cannot be empty");
			}
			this.hostname = hostname;
		}

		return this;
	}

	/**
	 * intValue truncates fractions, so 22.9 becomes 22; null keeps the current port, which
	 * defaults to 22.
	 */
	public Object setPort(Number port) {
		if (port != null) {
			this.port = port.intValue();
		}

		return this;
	}

	public Object setUsername(String username) {
		if (username != null) {
			if(username.isEmpty()) {
				throw new RuntimeException("Error calling setUsername: The username cannot be empty");
			}
			else this.username = username;
		}

		return this;
	}

	/**
	 * Only a string first argument replaces the password; anything else, including a missing
	 * argument, keeps the previous value, which starts empty.
	 */
	public Object setPassword(Object... args) {
		Object mPassword = ScriptUtils.getArg(0, args);

		if (mPassword != null && mPassword instanceof String) {
			password = (String) mPassword;
		}

		return this;
	}
	
	/**
	 * The default timeout of 3000 is in milliseconds, as JSch's Session.connect(int) expects.
	 */
	public Object connect() {
		return connect(3000);
	}

	public Object connect(Number timeout) {
		try {
			ScriptUtils.checkHost(hostname);
			// Any earlier session is disconnected first, so reconnecting with new settings does
			// not leave the old connection open.
			if (session != null) session.disconnect();
			session = ssh.getSession(username, hostname, port);
			lastChannel = null;
			session.setHost(hostname);
			session.setPort(port);
			session.setPassword(password);
			session.setConfig("StrictHostKeyChecking", "no");
			session.connect(timeout.intValue());
		} catch (JSchException e) {
			throw new RuntimeException(e);
		}

		return this;
	}
	
	/**
	 * Shell state; startShell sets all three together and stopShell clears them together.
	 */
	private boolean shellActive = false;
	private Channel shellChannel = null;
	private PipedOutputStream shellWriter = null;

	/**
	 * All three pieces of shell state must be present, so a partly set up shell counts as
	 * inactive.
	 */
	private boolean isShellActive() {
		return shellActive && shellWriter != null && shellChannel != null;
	}

	public Object write(String command) {
		if(!isShellActive()) {
			throw new RuntimeException("Cannot call write() when a shell is not active.");
		}
		else if(command == null || command.isEmpty()) {
			throw new RuntimeException("Error calling write: The first argument cannot be empty");
		}
		else if(session == null || !session.isConnected()) {
			throw new RuntimeException("Error calling write: You don't seem to be connected to a session");
		}
		else {
			try {
				// The bytes enter the pipe whose reading end is the channel's input, so the remote
				// shell receives them as typed input; no newline is added, so a script must
				// include one to submit a line.
				shellWriter.write(command.getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			return this;
		}
	}

	public Object stopShell() {
		if(isShellActive()) {
			shellChannel.disconnect();
			shellChannel = null;
			shellWriter = null;
			shellActive = false;
		}
		return this;
	}

	/**
	 * The remote shell's output reaches the callback one byte at a time: for each byte it gets the
	 * byte value and a function that returns everything buffered since that function was last
	 * called, then empties the buffer.
	 */
	public Object startShell(JSObject callback) {
		if(callback == null) {
			throw new RuntimeException("Error calling startShell: The first argument must be a function");
		}
		else if(session == null || !session.isConnected()) {
			throw new RuntimeException("Error calling startShell: You don't seem to be connected to a session");
		}
		else {
			Channel channel;
			try {
				channel = session.openChannel("shell");
			} catch (JSchException e) {
				throw new RuntimeException(e);
			}
			shellChannel = channel;
			shellActive = true;
			shellWriter = new PipedOutputStream();
			try {
				channel.setInputStream(new PipedInputStream(shellWriter));
			} catch (IOException e) {
				e.printStackTrace();
			}
			channel.setOutputStream(new OutputStream() {
				private Buffer buffer = new Buffer();
				
				@Override
				public void write(int b) throws IOException {
					buffer.appendByte((byte) b);
					// The second argument lets the script take (and reset) the buffered output
					callback.call(null, b, new AbstractJSObject() {
							@Override
							public Object call(Object thiz, Object... args) {
								// The buffer is copied before it is replaced, so the returned
								// BufferObject does not change as more output arrives.
								BufferObject newBuf = new BufferObject(new Buffer().appendBuffer(buffer));
								buffer = new Buffer();
								return newBuf;
							}

							@Override
							public boolean isFunction() {
								return true;
							}
					});
				}

				@Override
				public String toString() {
					return buffer.toString();
				}
			});
			try {
				// If the channel fails to connect, the shell state set above is cleared again so
				// that execute() is not blocked afterwards.
				channel.connect(3000);
			} catch (JSchException e) {
				stopShell();
				throw new RuntimeException(e);
			}

			return this;
		}
	}

	public Object execute(Object... args) {
	    // Exec and shell modes exclude each other; a script must call stopShell() first.
	    if(shellActive) {
	    	throw new RuntimeException("Cannot call execute() when a shell is active.");
		}
		String command = "";
		
		Object mCommand = ScriptUtils.getArg(0, args);

		if (mCommand != null && mCommand instanceof String) {
			command = (String) mCommand;
			if(command.isEmpty()) {
				throw new RuntimeException("Error calling execute: The first argument cannot be empty");
			}
		}
		
		if(session == null || !session.isConnected()) {
			throw new RuntimeException("Error calling execute: You don't seem to be connected to a session");
		}

		ChannelExec exec;
		try {
			exec = (ChannelExec) session.openChannel("exec");
		} catch (JSchException e) {
			throw new RuntimeException(e);
		}
		exec.setCommand(command);
		// No standard input is sent, and stdout is taken before connect() so output produced right
		// away is captured.
		exec.setInputStream(null);
		exec.setErrStream(null);
		InputStream in;
		try {
			in = exec.getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		try {
			exec.connect();
		} catch (JSchException e) {
			throw new RuntimeException(e);
		}
		
		Buffer buff = new Buffer();

		byte[] tmp = new byte[1024];
		// Read output until the channel is closed and nothing is left to read
		while (true) {
			try {
				// This drains whatever is available now. If the channel has closed with bytes
				// still pending, the loop goes round again without sleeping, so output that
				// arrives after the close is kept. Between polls the thread sleeps one second, so
				// a result can arrive up to a second after the command ends.
				while (in.available() > 0) {
					int i = in.read(tmp, 0, 1024);
					if (i < 0) {
						break;
					}
					// Only the i bytes actually read are copied, because tmp may still hold bytes
					// from an earlier, longer read.
					buff.appendBytes(Arrays.copyOf(tmp, i));
				}
				if (exec.isClosed()) {
					if (in.available() > 0) {
						continue;
					}

					break;
				}
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			
			try {
				Thread.sleep(1000);
			} catch (Exception ee) {
			}
		}
		exec.disconnect();

		lastResult = buff;
		// Kept after the disconnect so that getLastExitStatus can still read the exit code.
		lastChannel = exec;
		return this;
	}

	public Object getLastResult() {
		if(lastResult == null) lastResult = new Buffer();
		
		return new BufferObject(lastResult);
	}

	/**
	 * Returns -1 when no command has run since the last connect(); otherwise it returns JSch's
	 * exit status for that channel.
	 */
	public int getLastExitStatus() {
		if(lastChannel != null) {
			return lastChannel.getExitStatus();
		}
		return -1;
	}

	@Override
	protected void cleanup() {
		if(session != null) session.disconnect();
	}
	
	@Override
	public String toString() {
		return "[object SshClient]";
	}
}
