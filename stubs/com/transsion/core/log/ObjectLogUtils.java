/*
 * Stand-in for the maker's logging library (not served here): writes to android.util.Log under
 * the global tag while the log switch is on.
 */
package com.transsion.core.log;

import android.util.Log;

public class ObjectLogUtils {
    private final String tag;
    private final boolean logSwitch;

    private ObjectLogUtils(Builder builder) {
        tag = builder.globalTag;
        logSwitch = builder.logSwitch;
    }

    public void d(Object message) {
        if (logSwitch) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public void e(Object message) {
        if (logSwitch) {
            Log.e(tag, String.valueOf(message));
        }
    }

    public static class Builder {
        private String globalTag = "";
        private boolean logSwitch = true;

        public Builder setGlobalTag(String globalTag) {
            this.globalTag = globalTag;
            return this;
        }

        /** Heads are not drawn by this stand-in. */
        public Builder setLogHeadSwitch(boolean logHeadSwitch) {
            return this;
        }

        public Builder setLogSwitch(boolean logSwitch) {
            this.logSwitch = logSwitch;
            return this;
        }

        /** Borders are not drawn by this stand-in. */
        public Builder setBorderSwitch(boolean borderSwitch) {
            return this;
        }

        public ObjectLogUtils create() {
            return new ObjectLogUtils(this);
        }
    }
}
