/*
 * Contract for a module that answers a named request carrying one argument.
 */
package app.dispatch;

public interface ModuleHandler {
    Object handle(String name, Object arg);
}
