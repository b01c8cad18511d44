/*
 * Callback that the daemon hands each due task's payload to before it schedules the task.
 */
package dev.evvorio;

public interface ResourceInjector {
    void inject(Object resource);
}
