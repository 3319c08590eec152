package com.fennovio.log;

/**
 * One Debugger entry; the creation time is kept so the log pane shows when it happened, not when
 * it was drawn.
 */
public class DebuggerLog {
    private final String type;
    private final String message;
    private final long timestamp;

    /**
     * type and message are kept as given, null included. The timestamp is in milliseconds since
     * the epoch, taken here.
     */
    public DebuggerLog(String type, String message) {
        this.type = type;
        this.message = message;
        this.timestamp = System.currentTimeMillis();
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
