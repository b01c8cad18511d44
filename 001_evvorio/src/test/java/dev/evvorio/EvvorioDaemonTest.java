/*
 * Runs a live EvvorioDaemon over a FileRepository in a JUnit temp folder and checks by polling how
 * saved tasks are executed. One-shot tasks run once and leave the folder empty, even when they
 * throw; fixed-rate tasks are saved again at their next time; fixed-delay tasks keep repeating;
 * cancelling through PersistedScheduledFuture succeeds only for a task not yet due. Each task
 * records a timestamp per run in the shared RUNS map under the id it was built with, and the tests
 * assert on those counts and times.
 */
package dev.evvorio;

import dev.evvorio.concurrent.PersistedScheduledFuture;
import dev.evvorio.repositories.file.FileRepository;
import dev.evvorio.serialization.JavaSerializer;

import java.io.Serializable;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import lombok.RequiredArgsConstructor;
import lombok.val;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EvvorioDaemonTest {
    /**
     * Static so that the task copies read back from the repository write to the same map the test
     * reads, and concurrent because the pool runs tasks on two threads.
     */
    static final Map<String, List<LocalDateTime>> RUNS = new ConcurrentHashMap<>();

    @TempDir
    Path folder;
    FileRepository repository;
    EvvorioContext context;
    EvvorioDaemon daemon;

    static void record(String id) {
        // CopyOnWriteArrayList lets the test thread read counts while pool threads append.
        RUNS.computeIfAbsent(id, key -> new CopyOnWriteArrayList<>()).add(LocalDateTime.now());
    }

    @RequiredArgsConstructor
    static class Task implements Runnable, Serializable {
        private final String id;

        @Override
        public void run() {
            record(id);
            LockSupport.parkNanos(300_000_000); // outlasts sweeps, which must skip the PENDING task
        }
    }

    @RequiredArgsConstructor
    static class CallableTask implements Callable<String>, Serializable {
        private final String id;

        @Override
        public String call() {
            record(id);
            return id;
        }
    }

    static class FailingTask implements Runnable, Serializable {
        @Override
        public void run() {
            throw new IllegalStateException("failing");
        }
    }

    @BeforeEach
    void start() {
        repository = new FileRepository(folder, new JavaSerializer());
        context = new EvvorioContext(Clock.systemDefaultZone(), Executors.newScheduledThreadPool(2), repository);
        // The empty list is where SpringResourceInjectorTest passes its injector; these tasks need
        // none.
        daemon = new EvvorioDaemon(context, Duration.ofMillis(100), List.of());
        daemon.start();
    }

    @AfterEach
    void shutdown() {
        daemon.shutdown();
    }

    static int runs(String id) {
        return RUNS.getOrDefault(id, List.of()).size();
    }

    /**
     * Polls every 10 ms for up to 20 seconds, using nanoTime because it is monotonic; the
     * assertion inside the loop fails the test with "timed out" once the deadline passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        val deadline = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(10);
        }
    }

    /**
     * Writes straight to the repository as WAITING under a random UUID, so the daemon has to find
     * the task on its own.
     */
    EvvorioTask save(Object task, LocalDateTime time, Duration repeatAfter, EvvorioTask.RepeatMode mode) {
        val saved = new EvvorioTask(UUID.randomUUID().toString(), time, task, repeatAfter, mode, EvvorioTask.State.WAITING);
        repository.save(saved);
        return saved;
    }

    List<EvvorioTask> saved() {
        // LocalDateTime.MAX is later than any task time, so every saved task is returned.
        return repository.findByTime(LocalDateTime.MAX);
    }

    @Test
    void oneShotTasksRunOnceAtTheirTimeAndAreDeleted() throws InterruptedException {
        val time = LocalDateTime.now().plusNanos(300_000_000);
        val runnable = save(new Task("runnable"), time, Duration.ZERO, EvvorioTask.RepeatMode.ONE_SHOT);
        save(new CallableTask("callable"), time, Duration.ZERO, EvvorioTask.RepeatMode.ONE_SHOT);
        await(() -> runs("runnable") == 1 && runs("callable") == 1 && folder.toFile().list().length == 0);
        // A further 300 ms, about three sweeps, then shows that no second run of the one-shot task
        // happened.
        Thread.sleep(300);
        assertEquals(1, runs("runnable"));
        // The run must not have started before the saved time.
        assertFalse(RUNS.get("runnable").get(0).isBefore(runnable.getTime()));
    }

    @Test
    void aOneShotTaskThatThrowsIsDeletedAllTheSame() throws InterruptedException {
        save(new FailingTask(), LocalDateTime.now(), Duration.ZERO, EvvorioTask.RepeatMode.ONE_SHOT);
        await(() -> folder.toFile().list().length == 0);
    }

    @Test
    void fixedRateTaskRunsAgainAndStaysSavedAtItsNextTime() throws InterruptedException {
        val time = LocalDateTime.now().plusNanos(100_000_000);
        save(new Task("fixed rate"), time, Duration.ofSeconds(1), EvvorioTask.RepeatMode.FIXED_RATE);
        await(() -> runs("fixed rate") >= 2);
        val next = saved().get(0);
        // Each run moves the saved time one second on from the previous scheduled time, so after 2
        // runs it is time plus 2 s, counted from the schedule and not from when a run ended.
        assertEquals(time.plusSeconds(runs("fixed rate")), next.getTime());
        assertTrue(next.isWaiting());
    }

    @Test
    void fixedDelayTaskRunsAgainAndAgain() throws InterruptedException {
        save(new Task("fixed delay"), LocalDateTime.now(), Duration.ofMillis(200), EvvorioTask.RepeatMode.FIXED_DELAY);
        await(() -> runs("fixed delay") >= 3);
    }

    @Test
    void cancelDeletesOnlyATaskThatIsStillAhead() throws InterruptedException {
        val ahead = save(new Task("cancelled"), LocalDateTime.now().plusSeconds(1), Duration.ZERO,
                EvvorioTask.RepeatMode.ONE_SHOT);
        // cancel(false) returns true for the task one second ahead and false below for the one
        // already due.
        assertTrue(new PersistedScheduledFuture<>(ahead.getId(), ahead.getTime(), context).cancel(false));
        val passed = save(new Task("passed"), LocalDateTime.now().minusSeconds(1), Duration.ZERO,
                EvvorioTask.RepeatMode.ONE_SHOT);
        assertFalse(new PersistedScheduledFuture<>(passed.getId(), passed.getTime(), context).cancel(false));
        // Waiting until half a second past the cancelled task's time gives a failed deletion the
        // chance to show up as a run.
        await(() -> runs("passed") == 1 && LocalDateTime.now().isAfter(ahead.getTime().plusNanos(500_000_000)));
        assertEquals(0, runs("cancelled"));
    }
}
