/*
 * Stores each task as one file in a directory, named by its id and scheduled time joined with '@'.
 * The file holds the serialized payload, the repeat settings and the state. Because the id and
 * time live in the name, findByTime filters on names and reads only files that are due. A save
 * first deletes any file with the same id, so a rescheduled task leaves no file at its old time.
 * Lookup by id searches the directory tree for a name prefix.
 */
package dev.evvorio.repositories.file;

import dev.evvorio.EvvorioException;
import dev.evvorio.EvvorioTask;
import dev.evvorio.repositories.EvvorioRepository;
import dev.evvorio.serialization.JavaSerializer;
import dev.evvorio.serialization.Serializer;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.val;

public class FileRepository implements EvvorioRepository {
    @NonNull
    private Path path;
    @NonNull
    private Serializer serializer;

    public FileRepository() {
        this(Paths.get("evvorio"), new JavaSerializer());
    }

    public FileRepository(@NonNull Path path, @NonNull Serializer serializer) {
        this.path = path;
        this.serializer = serializer;
        // Missing directories are created at construction, so a path that cannot be created fails
        // here rather than on the first save.
        if (Files.notExists(path)) {
            try {
                Files.createDirectories(path);
            } catch (IOException exception) {
                throw new EvvorioException("Could not create missing directories", exception);
            }
        }
    }

    @Override
    public void save(@NonNull EvvorioTask task) {
        try {
            // The new time produces a different file name, so the old file must be removed first
            // or two files would share the id. The delete and the write are separate steps.
            findById(task.getId()).ifPresent(existing -> delete(task.getId()));
            // LocalDateTime.toString gives ISO-8601 text, such as HH:mm when seconds are zero,
            // which LocalDateTime.parse in findByTime reads back.
            val taskPath = path.resolve(String.join("@", task.getId(), task.getTime().toString()));
            Files.write(taskPath, serializer.serialize(new SerializedEvvorioTask(task)));
        } catch (IOException exception) {
            throw new EvvorioException("Could not save task", exception);
        }
    }

    @Override
    public List<EvvorioTask> findByTime(@NonNull LocalDateTime time) {
        try (Stream<Path> list = Files.list(path)) {
            val tasks = new LinkedList<EvvorioTask>();
            list.forEach(path -> {
                val filename = path.getFileName().toString();
                // Splits at the first '@', so the id is everything before it. A name with no '@'
                // gives -1 and makes substring throw.
                val separator = filename.indexOf('@');
                val id = filename.substring(0, separator);
                val scheduledTime = LocalDateTime.parse(filename.substring(separator + 1));
                // Keeps tasks whose time is at or before the query; e.g. a query of 12:00:01 keeps
                // a task at 12:00:01 and skips one at 12:00:02.
                if (!time.isBefore(scheduledTime))
                    try {
                        // The id and time come from the file name, and only the remaining fields
                        // come from the file contents.
                        val serializedTask = (SerializedEvvorioTask) serializer.deserialize(Files.readAllBytes(path));
                        tasks.add(new EvvorioTask(
                                id,
                                scheduledTime,
                                serializedTask.getTask(),
                                serializedTask.getRepeatAfter(),
                                serializedTask.getRepeatMode(),
                                serializedTask.getState()
                        ));
                    } catch (IOException exception) {
                        // Rethrown unchecked because the forEach lambda cannot throw checked
                        // exceptions; this ends the whole listing.
                        throw new EvvorioException("Could not read task", exception);
                    }
            });
            return Collections.unmodifiableList(tasks);
        } catch (IOException exception) {
            throw new EvvorioException("Could not find tasks", exception);
        }
    }

    @Override
    public void delete(@NonNull String id) {
        // Does nothing when no file matches, and removes at most one file when one does.
        findById(id).ifPresent(path -> path.toFile().delete());
    }

    private Optional<Path> findById(String id) {
        // Searches every depth below the directory. Matching on "id@" keeps id "a" from matching a
        // file named "ab@…", and findAny returns just one match if several exist.
        try (Stream<Path> found = Files.find(path, Integer.MAX_VALUE, (path, basicFileAttributes) -> {
            val filename = path.getFileName().toString();
            // Task files are named "<id>@<time>"
            return filename.startsWith(id + "@");
        })) {
            return found.findAny();
        } catch (IOException exception) {
            throw new EvvorioException("Could not find task", exception);
        }
    }

    @Getter
    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    static class SerializedEvvorioTask implements Serializable {
        @NonNull
        private Object task;
        @NonNull
        private Duration repeatAfter;
        @NonNull
        private EvvorioTask.RepeatMode repeatMode;
        @NonNull
        private EvvorioTask.State state;

        /**
         * Used by save to copy a task's payload, repeat settings and state, leaving out its id and
         * time.
         */
        private SerializedEvvorioTask(EvvorioTask task) {
            this.task = task.getTask();
            this.repeatAfter = task.getRepeatAfter();
            this.repeatMode = task.getRepeatMode();
            this.state = task.getState();
        }
    }
}
