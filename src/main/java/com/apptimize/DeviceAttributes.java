/*
 * Keeps attribute maps keyed by ValueKey and reports each change through an event logger, together
 * with a checksum of the whole snapshot. The constructor creates an EventDispatcher, registers two
 * hooks for its activity event, and binds recordEvent and dropEvent by reflection into the logger.
 * It then starts the dispatcher. Reads and writes of the map synchronize on this object. stop and
 * flush assert that they run on the thread checked by the host's ThreadGuard.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class DeviceAttributes implements SyncedComponent {
    private static final String[] strings;
    static final String TAG;
    private HostContext host;
    private EventDispatcher eventBus;
    private EventLogger eventLogger;
    /**
     * Store of attribute maps. computeChecksum hashes its snapshot, so the checksum sent with each
     * log entry follows its contents.
     */
    ValueMap valueMap = new ValueMap();

    // Decodes the obfuscated string table.
    static {
        String[] table = new String[5];
        String[] target = table;
        String encoded = "";
        int next = -1;
        int slot = 0;
        decoding:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int position = 0;
            char[] buffer = chars;
            int phase;
            if (length <= 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            if (length == 0) phase = 1;
            while (true) {
                if (phase == 0) {
                    int size = length;
                    int index = position;
                    char[] source = buffer;
                    while (true) {
                        buffer[index] = (char) (buffer[index] ^ (position % 5 != 0 ? position % 5 != 1 ? position % 5 != 2 ? position % 5 != 3 ? 5 : 95 : 78 : 21 : 116));
                        position++;
                        if (size != 0) {
                            break;
                        }
                        buffer = source;
                        index = size;
                    }
                    phase = 1;
                    length = size;
                }
                if (length <= position) {
                    break;
                }
                phase = 0;
            }
            String value = new String(buffer).intern();
            switch (current) {
                case 0:
                    target[slot] = value;
                    target = table;
                    slot = 2;
                    encoded = "";
                    next = 1;
                    continue;
                case 1:
                    target[slot] = value;
                    target = table;
                    slot = 3;
                    encoded = "";
                    next = 2;
                    continue;
                case 2:
                    target[slot] = value;
                    target = table;
                    slot = 4;
                    encoded = "";
                    next = 3;
                    continue;
                case 3:
                    target[slot] = value;
                    break decoding;
                default:
                    target[slot] = value;
                    target = table;
                    slot = 1;
                    encoded = "";
                    next = 0;
                    continue;
            }
        }
        // strings[0] and strings[2] are the names that recordEvent and dropEvent are bound under.
        // strings[3] and strings[4] are the event names they log, and strings[1] is the lookup
        // error message.
        strings = table;
        TAG = DeviceAttributes.class.getSimpleName();
    }

    /**
     * The getDeclaredMethod calls must match the names and parameter types of recordEvent and
     * dropEvent below. Renaming either makes the lookup throw NoSuchMethodException, which is only
     * logged.
     */
    public DeviceAttributes(ComponentHolder componentHolder, HostContext clientEnvironment) {
        this.eventBus = new EventDispatcher(this, componentHolder, clientEnvironment);
        this.host = clientEnvironment;
        this.eventBus.register(EventDispatcher.ACTIVITY_EVENT, new ActivityHook(this));
        this.eventBus.register(EventDispatcher.ACTIVITY_EVENT, new ForegroundHook(this));
        try {
            this.eventLogger = new ReflectionBuilder(this).bind(strings[0], DeviceAttributes.class.getDeclaredMethod("recordEvent", new Class[]{ValueKey.class, Map.class})).bind(strings[2], DeviceAttributes.class.getDeclaredMethod("dropEvent", new Class[]{ValueKey.class})).build(clientEnvironment.getThreadGuard());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorFixedTagThrowable(TAG, strings[1], e);
        }
        start();
    }

    @Override
    public synchronized void start() {
        this.eventBus.start();
    }

    /**
     * Unlike start, this does not take the object's lock, and it must run on the guarded thread.
     */
    @Override
    public void stop() {
        this.host.getThreadGuard().assertOnThread();
        this.eventBus.stop();
    }

    /**
     * Pushes only the current checksum, not the values, through the logger's synchronous path.
     */
    @Override
    public synchronized void flush() {
        this.host.getThreadGuard().assertOnThread();
        this.eventLogger.logSync(computeChecksum());
    }

    @Override
    public long computeChecksum() {
        return HostContext.mapChecksum(this.valueMap.snapshot());
    }

    /**
     * Copies the incoming map so later changes by the caller do not alter the stored values. It
     * logs only when put returns true, so recording identical values again produces no event. The
     * return value tells the caller whether anything changed.
     */
    protected synchronized boolean recordEvent(ValueKey attributeKey, Map<String, Object> map) {
        HashMap<String, Object> copy = new HashMap<>(map);
        boolean changed = this.valueMap.put(attributeKey, copy);
        if (changed) {
            this.eventLogger.log(strings[3], computeChecksum(), new Object[]{attributeKey, copy});
        }
        return changed;
    }

    /**
     * Unlike recordEvent, this logs a removal even when the key held nothing.
     */
    protected synchronized void dropEvent(ValueKey attributeKey) {
        this.valueMap.remove(attributeKey);
        this.eventLogger.log(strings[4], computeChecksum(), new Object[]{attributeKey});
    }

    protected synchronized Map<String, Object> getUserProperties() {
        return this.valueMap.get(ValueKey.FILTERED);
    }

    protected synchronized Map<String, Object> getProperties() {
        return this.valueMap.get(ValueKey.ALL);
    }

    /**
     * The getters delegate to ValueMap under the same lock as the writers. Whether they return
     * live maps or copies depends on ValueMap.
     */
    protected synchronized Map<String, Object> getSnapshot() {
        return this.valueMap.snapshot();
    }

    protected synchronized Map<String, Object> getMatching(EntryFilter attributeQuery) {
        return this.valueMap.getMatching(attributeQuery);
    }

    protected synchronized Map<String, Object> getValues(ValueKey attributeKey) {
        return this.valueMap.get(attributeKey);
    }

    protected synchronized Object getValue(ValueKey attributeKey, String str) {
        return this.valueMap.get(attributeKey, str);
    }
}
