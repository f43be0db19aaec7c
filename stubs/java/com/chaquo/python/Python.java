/*
 * Stand-in for Chaquopy's Python runtime (com.chaquo.python.Python): start, the started instance
 * and module lookup. It embeds no interpreter and holds no modules, so getModule fails the way an
 * import of a missing module does.
 */
package com.chaquo.python;

public final class Python {
    private static Platform platform;
    private static Python instance;

    public abstract static class Platform {
    }

    public static synchronized void start(Platform started) {
        if (instance != null) throw new IllegalStateException("Python already started");
        platform = started;
        instance = new Python();
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public static synchronized Platform getPlatform() {
        return platform;
    }

    public PyObject getModule(String name) {
        throw new RuntimeException("ModuleNotFoundError: No module named '" + name + "'");
    }
}
