/*
 * Stand-in for Chaquopy's Java API (com.chaquo.python), whose runtime is not served by the
 * package registry and runs only on Android. Only the members the app calls are here. Each call
 * of a module's function runs it in this machine's python3 (system property python.executable)
 * with the app's Python code on the path (system property python.path, src/main/python): see
 * PyObject.callAttr.
 */
package com.chaquo.python;

public class Python {

    /** What Python.start is given; AndroidPlatform is the one the app uses. */
    public static class Platform {
    }

    private static Python instance;

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null)
            throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null)
            throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** The module is imported when one of its functions is called. */
    public PyObject getModule(String name) {
        // Unlike Chaquopy, nothing is imported here; a missing module fails only in callAttr.
        return PyObject.module(name);
    }
}
