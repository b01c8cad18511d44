/*
 * Persistence contract that the daemon and persisted futures use to store tasks, find those due by
 * a time, and remove them by id.
 */
package dev.evvorio.repositories;

import dev.evvorio.EvvorioTask;

import java.time.LocalDateTime;
import java.util.List;

import lombok.NonNull;

public interface EvvorioRepository {
    void save(@NonNull EvvorioTask task);

    List<EvvorioTask> findByTime(@NonNull LocalDateTime time);

    void delete(@NonNull String id);
}
