package unity.util;

/**
 * The thread the driver starts when it is loaded to report its use.
 * <p>
 * There is no usage server for this project, so this thread sends nothing,
 * opens no connection and records nothing: it ends at once. It is a daemon
 * thread, so it never keeps the JVM running.
 */
public class UsageTracker extends Thread {

	/**
	 * @param email	the licence holder's e-mail address (never sent)
	 */
	public UsageTracker(String email) {
		super("UsageTracker");
		// As a daemon it never keeps the JVM running, so a program that loads the driver can still
		// exit.
		setDaemon(true);
	}

	/**
	 * Does nothing: there is no usage server to report to.
	 */
	@Override
	public void run() {
	}
}
