package io.tpa.tpalib.crash;

import android.annotation.SuppressLint;
import android.util.Log;

import io.tpa.tpalib.TpaConfig;
import io.tpa.tpalib.remote.DeviceProfile;
import io.tpa.tpalib.remote.Transport;
import io.tpa.tpalib.lifecycle.AppLifecycle;
import io.tpa.tpalib.lifecycle.ForegroundListener;
import io.tpa.tpalib.protocol.ProtoMessages;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Logging manager. Using the static
 * methods, you can configure logging and manage the logging session.
 *
 */
@SuppressLint("UseValueOf")
public class LogManager {

	/**
	 * Internal session ID.
	 */
	static private String sessionId = null;
	
	/**
	 * Timer used for periodically flushing the transport.
	 */
	static private Timer flushTimer = null;
	
	/**
	 * Internal buffer of entries
	 */
	static private List<LogEntry> pendingEntries = new ArrayList<LogEntry>();
	
	/**
	 * This is the destination where we send the logging statements.
	 */
	static private LogDestination destination = LogDestination.LOGCAT;

	/**
	 * Start a new logging session for this installation. Sends the installation and device
	 * information, empties the pending buffer and starts the periodic flush timer.
	 * 
	 */
	static public void startSession() {
		// An existing ID is kept, including one created lazily by getSessionId. A second
		// startSession without endSession keeps the same session ID.
		if(sessionId == null) {
			if(TpaConfig.isDebug()) Log.d("TpaLog", "Creating new Session UUID");
			sessionId = UUID.randomUUID().toString();
		}

		// Create LogBatch
		ProtoMessages.LogBatch batch = new ProtoMessages.LogBatch();
		batch.name = InstallationId.getInstallationId();
		batch.version = TpaSettings.version;
		// Device profile
		batch.entries = DeviceProfile.getProperties();
		
		// Create payload
		ProtoMessages.LogPayload payload = Transport.newPayload();
		payload.batch = batch;

		// Send the batch
		Transport.send(payload, true);

		// Empty the buffer
		flushBuffer();

		// Periodically flush the transport
		if(flushTimer != null) flushTimer.cancel();
		// The earlier timer is cancelled first, so repeated startSession calls keep a single flush
		// timer. A cancelled Timer cannot be rescheduled, hence the new instance.
		flushTimer = new Timer();
		// The first flush runs after 120000 ms (2 minutes), then every 2 minutes. With a fixed
		// rate, delayed runs are caught up in quick succession.
		flushTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// This runs on the Timer's own background thread, not the caller's thread.
				Transport.flush();
			}
		}, 120000L, 120000L);
	}
	
	/**
	 * End the current logging session: sends a heartbeat, stops the flush timer
	 * and clears the session ID.
	 */
	static public void endSession() {
		// Create the HeartBeat
		ProtoMessages.Heartbeat heartbeat = new ProtoMessages.Heartbeat();
		
		// Create payload
		ProtoMessages.LogPayload payload = Transport.newPayload();
		payload.heartbeat = heartbeat;

		// Send the heartbeat
		Transport.send(payload, true);

		// endSession also works without a prior startSession. The heartbeat is sent either way.
		if(flushTimer != null) {
			flushTimer.cancel();
			flushTimer = null;
		}
		// With the ID cleared, the next startSession or getSessionId generates a fresh UUID.
		sessionId = null;
	}

	/**
	 * Set the logging behaviour for this session.
	 * @param logging One of the logging types as defined in LogDestination{@link LogDestination}
	 * 
	 */
	static public void setLogging(String logging) {
		if(TpaConfig.isDebug()) Log.d("TpaLog", "Using logging settings: "+logging);
		
		// Set the logging behaviour
		if(logging!=null && !"".equals(logging.trim()) ) {
			// Matching ignores case and surrounding whitespace, so " both " selects BOTH.
			String uc_logging = logging.trim().toUpperCase();		
			
			// Parse the logging type
			if(uc_logging.equals("NONE")) {
				LogManager.destination = LogDestination.NONE;
			} else if(uc_logging.equals("BOTH")) {
				LogManager.destination = LogDestination.BOTH;
			} else if(uc_logging.equals("LOGCAT")) {
				LogManager.destination = LogDestination.LOGCAT;
			} else if(uc_logging.equals("FILE") || uc_logging.equals("REMOTE")) {
				// FILE is accepted as an alias, so destination is never set to the deprecated FILE
				// value.
				LogManager.destination = LogDestination.REMOTE;
			} else {
				// We don't understand, use BOTH
				LogManager.destination = LogDestination.BOTH;
				// Unknown values select BOTH rather than keeping the previous destination.
				if(TpaConfig.isDebug()) Log.d("TpaLog", "Unrecognized logging parameter "+logging);
			}
		} else {
			// Default to BOTH
			LogManager.destination = LogDestination.BOTH;
		}
		
		// Start the event listener
		AppLifecycle.getInstance().addListener(new ForegroundListener());
	}
	
	/**
	 * Get the current Session identifier.
	 * @return Session identifier
	 */
	static public String getSessionId() {
		// Create new session?
		if(sessionId == null) {
			// This creates an ID even before startSession, and startSession then keeps it.
			if(TpaConfig.isDebug()) Log.d("TpaLog", "Creating new Session UUID");
			sessionId = UUID.randomUUID().toString();
		}		
		// Return the session ID
		return sessionId;
	}
	
	/**
	 * Log a debug statement to the current destination.
	 */
	static public void debug(String tag, String message) {
		log(LogLevel.DEBUG, tag, message);
	}

	/**
	 * Log an info statement to the current destination.
	 */
	static public void info(String tag, String message) {
		log(LogLevel.INFO, tag, message);
	}

	/**
	 * Log a warning statement to the current destination.
	 */
	static public void warning(String tag, String message) {
		log(LogLevel.WARNING, tag, message);
	}

	/**
	 * Log an error statement to the current destination.
	 */
	static public void error(String tag, String message) {
		log(LogLevel.ERROR, tag, message);
	}

	/**
	 * Write the statement to Logcat, send it to the server, or both, as the destination says.
	 * Before a session starts, a statement for the server waits in the buffer.
	 */
	static private void log(LogLevel level, String tag, String message) {
		if(destination == LogDestination.LOGCAT || destination == LogDestination.BOTH) {
			switch(level) {
				case DEBUG: Log.d(tag, message); break;
				case INFO: Log.i(tag, message); break;
				case WARNING: Log.w(tag, message); break;
				case ERROR: Log.e(tag, message); break;
			}
		}
		if(destination == LogDestination.REMOTE || destination == LogDestination.BOTH) {
			LogEntry entry = new LogEntry();
			entry.level = level;
			entry.tag = tag;
			entry.message = message;
			synchronized(pendingEntries) {
				pendingEntries.add(entry);
				// A started session has a flush timer: the entry goes out with the next flush.
				if(flushTimer != null) flushBuffer();
			}
		}
	}

	/**
	 * Empty the logging buffer, sending each pending entry.
	 */
	static private void flushBuffer() {
		if(TpaConfig.isDebug()) Log.d("TpaLog", "Emptying log buffer");
		
		for(LogEntry entry : LogManager.pendingEntries) {
			ProtoMessages.LogLine line = new ProtoMessages.LogLine();
			line.tag = entry.tag;
			line.message = entry.message;
			line.level = entry.level.name();

			ProtoMessages.LogPayload payload = Transport.newPayload();
			payload.logLine = line;

			Transport.send(payload, false);
		}

		// Empty the pending entries
		LogManager.pendingEntries.clear();
	}

	/**
	 * Description of a log entry. This is a simple message with a tag from
	 * which it originated and the message itself.
	 */
	static private class LogEntry {
		public LogLevel level;
		public String tag;
		public String message;
	}
	
	/**
	 * Identifiers for logging level
	 */
	static private enum LogLevel {
		DEBUG,
		INFO,
		WARNING,
		ERROR
	}
		
	/**
	 * Logging destination. This defines the behaviour of the logger
	 * and where messages are sent. You can opt to send the messages
	 * to Android Logcat, send them to the server or to send them both.
	 */
	static public enum LogDestination {
		NONE,
		LOGCAT,
		/**
		 * @deprecated File is deprecated and is now {@link LogDestination#REMOTE}
		 */
		@Deprecated
		FILE,
		REMOTE,
		BOTH
	}
}
