package unity.util;

/**
 * The thread the driver starts when it is loaded to report its use.
 * <p>
 * There is no usage server for this project, so this thread sends nothing,
 * opens no connection and records nothing: it ends at once. It is a daemon
 * thread, so it never keeps the JVM running.
 */
public class UsageTracker extends Thread {

	private final String email;

	/**
	 * @param email	the licence holder's e-mail address (kept, never sent)
	 */
	public UsageTracker(String email) {
		super("UsageTracker");
		this.email = email;
		setDaemon(true);
	}

	/**
	 * Does nothing: there is no usage server to report to.
	 */
	@Override
	public void run() {
	}

	@Override
	public String toString() {
		return "UsageTracker(" + email + ", sends nothing)";
	}
}
