/*
 * Immutable record of one scheduled job: its id, the time it is due, the payload object, how and
 * how often it repeats, and whether it is WAITING or PENDING. Lombok generates the getters, a
 * constructor that rejects null for every field, and withState for swapping the state. The payload
 * is typed as Object and is exposed by getMaybeRunnable or getMaybeCallable only when it
 * implements that interface. reschedule builds a fresh copy at a new time, always back in WAITING.
 */
package dev.evvorio;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.Callable;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.With;

@Getter
@RequiredArgsConstructor
public class EvvorioTask {
    @NonNull
    private final String id;
    @NonNull
    private final LocalDateTime time;
    @NonNull
    private final Object task;
    @NonNull
    private final Duration repeatAfter;
    @NonNull
    private final RepeatMode repeatMode;
    @NonNull
    @With
    private final State state;

    public enum State {
        WAITING, PENDING
    }

    public enum RepeatMode {
        ONE_SHOT, FIXED_RATE, FIXED_DELAY
    }

    public boolean isWaiting() {
        return state == State.WAITING;
    }

    public boolean isOneShot() {
        return repeatMode == RepeatMode.ONE_SHOT;
    }

    public boolean isRepeatedAtFixedRate() {
        return repeatMode == RepeatMode.FIXED_RATE;
    }

    public boolean isRepeatedAfterDelay() {
        return repeatMode == RepeatMode.FIXED_DELAY;
    }

    public Optional<Runnable> getMaybeRunnable() {
        // A payload implementing both Runnable and Callable is returned by both methods, and one
        // implementing neither gives two empty Optionals.
        return Optional.of(task).filter(Runnable.class::isInstance).map(Runnable.class::cast);
    }

    public Optional<Callable<?>> getMaybeCallable() {
        return Optional.of(task).filter(Callable.class::isInstance).map(Callable.class::cast);
    }

    public EvvorioTask reschedule(@NonNull LocalDateTime time) {
        return new EvvorioTask(id, time, task, repeatAfter, repeatMode, State.WAITING);
    }
}
