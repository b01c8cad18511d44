/*
 * Unchecked exception thrown by the scheduler and repository, optionally wrapping the underlying
 * cause.
 */
package dev.evvorio;

public class EvvorioException extends RuntimeException {
    public EvvorioException(String message) {
        super(message);
    }

    public EvvorioException(String message, Throwable cause) {
        super(message, cause);
    }
}
