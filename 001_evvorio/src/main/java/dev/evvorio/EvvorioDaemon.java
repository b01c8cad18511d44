/*
 * Sweeps the repository at a fixed interval for tasks due within one interval ahead. Each waiting
 * one is saved as PENDING, its payload goes to every injector, and it is scheduled on the
 * context's executor for its stored time. After a run, a task is rescheduled at a fixed rate
 * (saved before the run) or after a fixed delay (saved after it), or deleted if one-shot. Errors
 * in a sweep or a task run are logged, not rethrown, so the periodic sweep is not stopped by an
 * exception.
 */
package dev.evvorio;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.val;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class EvvorioDaemon {
    private static final Logger log = LoggerFactory.getLogger(EvvorioDaemon.class);

    @NonNull
    private EvvorioContext context;
    @NonNull
    private Duration interval;
    @NonNull
    private List<ResourceInjector> injectors;

    public void start() {
        context.getScheduledExecutorService().scheduleAtFixedRate(
                this::sweep, 0, interval.toMillis(), TimeUnit.MILLISECONDS
        );
    }

    void sweep() {
        try {
            val repository = context.getRepository();
            val clock = context.getClock();
            val scheduledExecutorService = context.getScheduledExecutorService();
            // Looks ahead by one interval so a task due before the next sweep is caught now; e.g.
            // with a 1 s interval at 12:00:00, the query time is 12:00:01.
            repository.findByTime(
                    LocalDateTime.now(clock).plus(interval)
            ).stream().filter(EvvorioTask::isWaiting).forEach(task -> {
                repository.save(task.withState(EvvorioTask.State.PENDING));
                injectors.forEach(injector -> injector.inject(task.getTask()));
                // An overdue task gives a zero or negative delay, which the executor treats as run
                // now.
                val delay = Duration.between(LocalDateTime.now(clock), task.getTime());
                scheduledExecutorService.schedule(() -> {
                    // The fixed-rate slot is counted from the stored time, not from when the run
                    // ends; e.g. time 10:00 with repeatAfter 5 minutes is saved as 10:05.
                    if (task.isRepeatedAtFixedRate())
                        reschedule(task, task.getTime().plus(task.getRepeatAfter()));
                    try {
                        task.getMaybeRunnable().ifPresent(Runnable::run);
                        // The callable's result is discarded; a checked exception is wrapped in
                        // EvvorioException so that it reaches the catch below, the same as a
                        // failing runnable.
                        task.getMaybeCallable().map(callable -> {
                            try {
                                return callable.call();
                            } catch (Exception exception) {
                                throw new EvvorioException(String.format(
                                        "An exception occurred while running task %s", task.getId()
                                ), exception);
                            }
                        }).orElse(null);
                    } catch (Exception exception) {
                        log.error("An error occurred while running task {}", task.getId(), exception);
                    }
                    // The fixed-delay repeat is counted from the end of this run, so a slow run
                    // pushes the next one later.
                    if (task.isRepeatedAfterDelay())
                        reschedule(task, LocalDateTime.now(clock).plus(task.getRepeatAfter()));
                    else if (task.isOneShot()) repository.delete(task.getId());
                }, delay.toMillis(), TimeUnit.MILLISECONDS);
            });
        } catch (Exception exception) {
            log.error("An error occurred while sweeping for tasks", exception);
        }
    }

    private void reschedule(EvvorioTask task, LocalDateTime time) {
        context.getRepository().save(task.reschedule(time));
    }

    public void shutdown() {
        context.getScheduledExecutorService().shutdown();
    }
}
