package com.dalverix.services;

import com.dalverix.dto.LogEntry;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

/**
 * Keeps the latest submission log entries in memory for the live log. The oldest entry is dropped
 * once the log holds MAX_ENTRIES.
 */
@Service(SubmissionLoggingService.class)
@Component
public class SubmissionLoggingService {

    private static final int MAX_ENTRIES = 100;

    private final LinkedList<LogEntry> entries = new LinkedList<>();

    public synchronized void log(LogEntry entry) {
        entries.addLast(entry);
        if (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }

    /**
     * The entries after the one that the key names. When no entry held matches the key (a first
     * request, or an entry already dropped), the entries newer than the key's timestamp.
     */
    public synchronized List<LogEntry> getLogs(LogEntryKey lastKey) {
        int lastIndex = -1;
        for (int i = entries.size() - 1; i >= 0 && lastIndex < 0; i--) {
            if (lastKey.isKeyOf(entries.get(i))) {
                lastIndex = i;
            }
        }
        if (lastIndex >= 0) {
            return new ArrayList<>(entries.subList(lastIndex + 1, entries.size()));
        }
        List<LogEntry> newer = new ArrayList<>();
        for (LogEntry entry : entries) {
            if (entry.getTimestamp().getTime() > lastKey.timestamp) {
                newer.add(entry);
            }
        }
        return newer;
    }

    /**
     * Names an entry by its timestamp (milliseconds) and its message hash code, the two values the
     * live log reads from the last entry it received.
     */
    public static class LogEntryKey {
        private final long timestamp;
        private final int hashCode;

        private LogEntryKey(long timestamp, int hashCode) {
            this.timestamp = timestamp;
            this.hashCode = hashCode;
        }

        public static LogEntryKey getNewKey(long timestamp, int hashCode) {
            return new LogEntryKey(timestamp, hashCode);
        }

        private boolean isKeyOf(LogEntry entry) {
            return entry.getTimestamp().getTime() == timestamp && entry.getMessageHashCode() == hashCode;
        }
    }
}
