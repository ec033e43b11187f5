package com.pelvelin.sourcebuilder;

import java.util.ArrayList;

/**
 * Progress of a schema extraction: written by ExtractThread, read by SourceFrame's timer on
 * the Swing thread.
 */
public class ExtractStatus {

	private int totalTables;
	private int processedTables;
	private final ArrayList<String> messages = new ArrayList<String>();
	/**
	 * error and complete are volatile so the Swing timer reads them without the lock. The counts
	 * and messages are guarded by this object's lock instead.
	 */
	private volatile String error;
	private volatile boolean complete;

	public synchronized int getTotalTables() { return totalTables; }
	public synchronized void setTotalTables(int n) { totalTables = n; }

	public synchronized int getProcessedTables() { return processedTables; }
	public synchronized void incrementProcessedTables() { processedTables++; }

	/**
	 * @return a copy of the messages so far (never null)
	 */
	public synchronized ArrayList<String> getMessages() { return new ArrayList<String>(messages); }

	public synchronized String getLastMessage() { return messages.isEmpty() ? null : messages.get(messages.size() - 1); }
	public synchronized void addMessage(String msg) { messages.add(msg); }

	/**
	 * @return the error that ended the extraction, or null
	 */
	public String getError() { return error; }

	/**
	 * Records the error that ends the extraction; it is also added to the messages.
	 */
	public void setError(String msg) {
		// The error is written before its message is added. A reader that sees the message under
		// the lock therefore also sees hasError() true.
		error = msg;
		addMessage(msg);
	}

	public boolean hasError() { return error != null; }

	public boolean isComplete() { return complete; }
	public void setComplete(boolean done) { complete = done; }
}
