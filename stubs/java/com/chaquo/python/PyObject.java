/*
 * Stand-in for Chaquopy's PyObject. The stand-in runtime loads no module, so no PyObject is ever
 * made; the members exist for the callers to compile.
 */
package com.chaquo.python;

public final class PyObject {
    private PyObject() {
    }

    public PyObject callAttr(String name, Object... args) {
        throw new UnsupportedOperationException(name);
    }

    public <T> T toJava(Class<T> type) {
        throw new UnsupportedOperationException(type.getName());
    }
}
