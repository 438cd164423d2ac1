/*
 * Keeps a registry of named ModuleHandler objects and routes a module-plus-key call to the handler
 * registered under that module name. Subclasses supply the onUpdate and onStart work, which update
 * runs once per call.
 */
package app.dispatch;

import app.GameTexts;

import java.util.Vector;

public abstract class ModuleHost implements GameTexts {
    /**
     * Parallel lists where names[i] belongs to handlers[i]. Only register and clear change them,
     * and each touches both, so the two sizes stay equal.
     */
    private Vector names = new Vector(10), handlers = new Vector(10);
    /**
     * While a subclass keeps this true, every update call also runs onStart.
     */
    protected boolean busy = false;

    public final void clear() {
        names.removeAllElements();
        handlers.removeAllElements();
    }

    public final void register(String name, ModuleHandler handler) {
        names.addElement(name);
        handlers.addElement(handler);
    }

    /**
     * key and arg go unchanged to the matched handler, and its result is returned as is.
     */
    protected final Object dispatch(String module, String key, Object arg) {
        // 从后往前遍历，后注册的同名模块优先
        for (int i = handlers.size() - 1; i >= 0; i--)
            if (((String) names.elementAt(i)).equals(module))
                return ((ModuleHandler) handlers.elementAt(i)).handle(key, arg);

        // Reached when no registered name equals module, including when nothing is registered.
        throw new IllegalArgumentException("lib not exists!");
    }

    /**
     * onUpdate runs on every call. onStart runs only while busy is true.
     */
    public final void update() {
        onUpdate();
        if (busy) onStart();
    }

    protected abstract void onUpdate();

    protected abstract void onStart();
}
