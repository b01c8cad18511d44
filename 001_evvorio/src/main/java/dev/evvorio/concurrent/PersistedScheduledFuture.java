/*
 * Presents a persisted task, known only by its id and stored time, as a ScheduledFuture. The delay
 * is measured against the context clock, and cancelling deletes the task from the repository, but
 * only while its time is still in the future. It has no view of the run itself, so isDone and both
 * get methods always throw EvvorioException.
 */
package dev.evvorio.concurrent;

import dev.evvorio.EvvorioContext;
import dev.evvorio.EvvorioException;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.val;

@RequiredArgsConstructor
public class PersistedScheduledFuture<V> implements ScheduledFuture<V> {
    @NonNull
    private String id;
    @NonNull
    private LocalDateTime time;
    @NonNull
    private EvvorioContext context;
    private boolean cancelled;

    @Override
    public long getDelay(TimeUnit unit) {
        val between = Duration.between(LocalDateTime.now(context.getClock()), time);
        // Converting from milliseconds truncates toward zero, e.g. 1999 ms becomes 1 second.
        return unit.convert(between.toMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed delayed) {
        return Objects.compare(this, delayed, (t1, t2) -> {
            // Reducing the long difference to its sign avoids the overflow a cast to int could
            // cause; e.g. delays of 3000 and 5000 ms give -1.
            val diff = t1.getDelay(TimeUnit.MILLISECONDS) - t2.getDelay(TimeUnit.MILLISECONDS);
            return diff == 0 ? 0 : (diff < 0 ? -1 : 1);
        });
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // A second cancel returns true again without touching the repository. When the stored time
        // is now or past, nothing is deleted and false is returned, so the task still runs.
        if (isCancelled()) return this.cancelled;
        else if (time.isAfter(LocalDateTime.now(context.getClock()))) {
            context.getRepository().delete(id);
            return this.cancelled = true;
        }
        return false;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        throw new EvvorioException("Can not determine if persisted scheduled future is done");
    }

    @Override
    public V get() {
        throw new EvvorioException("Can not get persisted scheduled future");
    }

    @Override
    public V get(long timeout, TimeUnit unit) {
        throw new EvvorioException("Can not get persisted scheduled future");
    }
}
