/*
 * Exercises FileRepository against a temp folder: saving again under an id replaces the earlier
 * task, findByTime returns only tasks due by the given time, and a second repository over the same
 * folder reads back every field. It also checks that repeated saves do not leave file handles
 * open.
 */
package dev.evvorio.repositories.file;

import dev.evvorio.EvvorioTask;
import dev.evvorio.serialization.JavaSerializer;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;

import lombok.val;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileRepositoryTest {
    @TempDir
    Path folder;

    /**
     * The id doubles as a String payload, so the task serializes without a helper class, and
     * PENDING with FIXED_RATE checks that non-default values survive.
     */
    static EvvorioTask task(String id, LocalDateTime time) {
        return new EvvorioTask(id, time, id, Duration.ofMinutes(1), EvvorioTask.RepeatMode.FIXED_RATE,
                EvvorioTask.State.PENDING);
    }

    @Test
    void savesReplacesAndFindsDueTasks() {
        val now = LocalDateTime.now();
        val repository = new FileRepository(folder, new JavaSerializer());
        repository.save(task("replaced", now.plusHours(2)));
        repository.save(task("replaced", now.minusMinutes(1)));
        repository.save(task("later", now.plusHours(1)));

        // A fresh instance over the same folder shows the tasks are read back from the folder.
        val due = new FileRepository(folder, new JavaSerializer()).findByTime(now);
        // Only "replaced" is due: its second save moved it from two hours ahead to a minute ago,
        // while "later" is an hour ahead.
        assertEquals(1, due.size());
        val found = due.get(0);
        assertEquals(List.of("replaced", now.minusMinutes(1), "replaced", Duration.ofMinutes(1),
                EvvorioTask.RepeatMode.FIXED_RATE, EvvorioTask.State.PENDING), List.of(found.getId(),
                found.getTime(), found.getTask(), found.getRepeatAfter(), found.getRepeatMode(), found.getState()));
        // Two, not three, because the replaced id holds a single entry.
        assertEquals(2, repository.findByTime(LocalDateTime.MAX).size());
    }

    @Test
    void savingAgainLeavesNoFileOpen() {
        val repository = new FileRepository(folder, new JavaSerializer());
        // The cast needs a Unix JVM exposing com.sun.management.
        val system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        repository.save(task("again", LocalDateTime.now()));
        val open = system.getOpenFileDescriptorCount();
        for (int i = 0; i < 100; i++) repository.save(task("again", LocalDateTime.now()));
        // A slack of 50 allows unrelated descriptors to come and go, while one left open per save
        // would add 100.
        assertTrue(system.getOpenFileDescriptorCount() < open + 50);
    }
}
