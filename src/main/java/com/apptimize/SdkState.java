/*
 * Holds the SDK's per-process state: named event loggers, a cross-process lock, an event
 * dispatcher and a message router. Until start runs, it uses a placeholder lock, a SinkAdapter
 * dispatcher and a placeholder router. start needs an Application context and swaps in a file lock
 * and a ServiceClient dispatcher, which it binds at once. It installs a ServiceBridge router only
 * in the service's own process. Event logging and lifecycle calls go straight to whichever
 * dispatcher is current.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SdkState {
    private static final String tag;
    private static final String[] strings;
	/**
	 * put replaces any logger already registered under the same name, and the map is not
	 * synchronized.
	 */
	private Map<String, EventLogger> registry;
	private SyncLock lock;
	private SessionSink dispatcher;
	private MessageRouter router;
    private boolean started = false;
	private ErrorListener errorListener;
	private Context context;
	private boolean closed = false;

	public SdkState(ErrorListener errorListener) {
		this.errorListener = errorListener;
		lock = new NoOpLock();
		registry = new HashMap<String, EventLogger>();
		dispatcher = new SinkAdapter(this);
		router = new NoOpRouter();
	}

	public void registerVariable(String name, EventLogger eventLogger) {
		registry.put(name, eventLogger);
	}

	public void start(Context context) {
        if (!(context instanceof Application)) {
            // This throws before any field changes, so a failed start leaves the placeholders in
            // place.
            throw new IllegalArgumentException(strings[1]);
        }
        // context must be set before the lock file is placed in its files directory. started must
        // be true before isRunningInOwnProcess is called; otherwise that method returns true and
        // ServiceBridge would be chosen in every process.
        this.context = context;
        lock = new FileLock(new File(context.getFilesDir(), strings[0]));
        this.started = true;
        this.router = isRunningInOwnProcess() ? new ServiceBridge(this, context, errorListener) : new NoOpRouter();
        this.dispatcher = new ServiceClient(this, context, errorListener);
        dispatcher.bind();
	}

    public Messenger getMessenger() {
        if (!started) {
            return null;
        }
        return router.getMessenger();
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * These fields are static, so the comparison is made once per process, by whichever started
     * instance asks first.
     */
    private static boolean serviceRunning = false;
    private static boolean serviceChecked = false;

    // Compares the service's process with the current one; the result is computed once.
    public boolean isRunningInOwnProcess() {
        if (!started) {
            return true;
        }
        if (!serviceChecked) {
            serviceRunning = DeviceUtils.getServiceProcessName(context, ApptimizeService.class.getName()).equals(DeviceUtils.getCurrentProcessName(context));
            serviceChecked = true;
        }
        return serviceRunning;
    }

	public void checkService() {
		if (!isRunningInOwnProcess()) {
			ApptimizeLogger.errorThrowable(tag, strings[2], new Exception());
			errorListener.onError(ErrorCode.WRONG_PROCESS, new Exception());
		}
	}

	/**
	 * The task runs only if lock succeeds, and unlock runs even if the task throws. An IOException
	 * from either call is logged and reported as LOCK_FAILED instead of being thrown, while a
	 * RuntimeException from the task still propagates.
	 */
	public void runLocked(Task task) {
		try {
			lock.lock();
			try {
                task.run();
			} finally {
				lock.unlock();
			}
        } catch (IOException e) {
        	ApptimizeLogger.errorThrowable(tag, strings[3], e);
        	errorListener.onError(ErrorCode.LOCK_FAILED, e);
        }
	}

	public void logEvent(final String eventName, final String responseId,
			final long now, final Object[] args) {
		dispatcher.logEvent(eventName, responseId, now, args);
	}

	public void logSystemEvent(final String eventName, final String responseId,
			final long now, final Object[] args) {
		dispatcher.logSystemEvent(eventName, responseId, now, args);
	}

	void routeMessage(Message message) {
		router.routeMessage(message);
	}

    public void sendMessage(Message message) {
        router.sendMessage(message);
    }

    public static int apiVersion;

	public void recordTime(final String eventId, final long now) {
        if (started) {
            router.recordTime(eventId, now);
        }
	}

	public void dispatch(EventCallback callback) {
		dispatcher.setCallback(callback);
	}

	public void pause() {
		dispatcher.onStop();
	}

	public void resume() {
		dispatcher.close();
	}

	public int getProcessId() {
		return dispatcher.getProcessId();
	}

	EventLogger getVariable(String name) {
		return registry.get(name);
	}

	public void stop() {
		// Resets the dispatcher at most once; closed is never cleared.
		if (!closed) {
			closed = true;
			dispatcher.reset();
		}
	}

	static {
		// Index 0 is used as the lock file name, 1 as the start error message, and 2 and 3 as log
		// messages.
		strings = new String[] { decode(""), decode(""), decode(""), decode("") };
		tag = SdkState.class.getSimpleName();
	}

	// Reverses the XOR obfuscation applied to the string constants.
	private static String decode(String value) {
		char[] chars = value.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 50;
				break;
			case 1:
				key = 9;
				break;
			case 2:
				key = 8;
				break;
			case 3:
				key = 106;
				break;
			default:
				key = 90;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
