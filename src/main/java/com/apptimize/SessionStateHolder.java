/*
 * Collects session configuration and a user id from two separate calls and, once both have
 * arrived, schedules a StateNotifier on the running core's scheduler. The setters and the
 * readiness check share the instance monitor, and static accessors expose the stored values. The
 * two ready flags are never cleared, so once both are set, every further setConfig or setUserId
 * schedules another notification.
 */
package com.apptimize;

class SessionStateHolder {

	private long timestamp;
	private Boolean debugMode;
	private Boolean verbose;
	private Long sampleRate;
	private boolean configReady;
	private long userId;
	private boolean userReady;
    private boolean enabled;


	private SessionStateHolder() {
		// The boxed fields stay null and the primitives 0 until setConfig runs; these two flags
		// gate notifyIfReady.
		this.configReady = false;
		this.userReady = false;
	}

	SessionStateHolder(SessionStateAccess access) {
		this();
	}

	public synchronized void setConfig(long sessionId,
									   Long startEvent, boolean testMode, boolean sdkMode) {
		DebugTrace.log(strings[5] + sessionId
				+ strings[7] + testMode
				+ strings[6] + sdkMode);
		// Records whether setConfig ran on the main thread; isEnabled reads it back.
		this.enabled = DeviceUtils.isOnMainThread();
		// The parameters land in differently named fields: sessionId goes into timestamp,
		// startEvent into sampleRate, testMode into debugMode and sdkMode into verbose.
		this.timestamp = sessionId;
		this.sampleRate = startEvent;
		this.debugMode = testMode;
		this.verbose = sdkMode;
		this.configReady = true;
		this.notifyIfReady();
	}

	public synchronized void setUserId(long userId) {
		DebugTrace.log(strings[1] + userId
				+ strings[0]);
		this.userId = userId;
		this.userReady = true;
		notifyIfReady();
	}

	private synchronized void notifyIfReady() {
		if (!configReady) return;
		if (!userReady) return;
		// The string passed to StateNotifier depends on TaskDispatcher.dispatchMode: SYNC takes
		// strings[4], ASYNC takes strings[2], and any other mode takes strings[3].
		final String sessionId = (TaskDispatcher.dispatchMode == DispatchMode.SYNC) ? strings[4] :
				(TaskDispatcher.dispatchMode == DispatchMode.ASYNC) ? strings[2] : strings[3];
		Apptimize.runningCore.getScheduler().schedule(ErrorCode.SESSION_STATE, new StateNotifier(this, sessionId));
	}

	static boolean isEnabled(SessionStateHolder holder) {
		return holder.enabled;
	}

	static long getTimestamp(SessionStateHolder holder) {
		return holder.timestamp;
	}

	static long getUserId(SessionStateHolder holder) {
		return holder.userId;
	}

	static Long getSampleRate(SessionStateHolder holder) {
		return holder.sampleRate;
	}

	static Boolean getDebugMode(SessionStateHolder holder) {
		return holder.debugMode;
	}

	static Boolean getVerbose(SessionStateHolder holder) {
		return holder.verbose;
	}

	private static final String[] strings;

	// Decodes the XOR-obfuscated string table.
	static {
		String[] inputs = {"", "", "", "", "", "", "", ""};
		String[] decoded = new String[inputs.length];
		// Each of the eight entries is decoded by XOR with five position-cycled keys and then
		// interned.
		for (int index = 0; index < inputs.length; index++) {
			char[] cryptedChars = inputs[index].toCharArray();
			int swap;
			if (cryptedChars.length <= 1) {
				swap = 1;
			} else {
				swap = cryptedChars.length;
			}
			if (cryptedChars.length == 0) swap = 0;
			for (int i = 0; i < swap; i++) {
				int rot;
				switch (i % 5) {
					case 0:
						rot = 82;
						break;
					case 1:
						rot = 22;
						break;
					case 2:
						rot = 107;
						break;
					case 3:
						rot = 80;
						break;
					default:
						rot = 30;
						break;
				}
				cryptedChars[i] = ((char) (cryptedChars[i] ^ rot));
			}
			decoded[index] = new String(cryptedChars).intern();
		}
		strings = decoded;
	}
}
