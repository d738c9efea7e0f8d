package com.tencent.tmselfupdatesdk.patch;

/**
 * A loaded patch and whether TMSelfUpdateManager has initialized it (main init, push init).
 */
public class PatchInfo {
    public boolean initialized;
    public boolean pushInitialized;
    public final Entry entry;

    PatchInfo(Entry entry) {
        this.entry = entry;
    }

    /**
     * The patch's class loader and its entry class (a singleton with getInstance() and the same
     * methods as TMSelfUpdateManager).
     */
    public static class Entry {
        public final ClassLoader classLoader;
        public final Class<?> entryClass;

        Entry(ClassLoader classLoader, Class<?> entryClass) {
            this.classLoader = classLoader;
            this.entryClass = entryClass;
        }
    }
}
