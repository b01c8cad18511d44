/*
 * Bundles the clock, scheduled executor and task repository that the daemon and persisted futures
 * read through getters; Lombok rejects a null for any of them at construction.
 */
package dev.evvorio;

import dev.evvorio.repositories.EvvorioRepository;

import java.time.Clock;
import java.util.concurrent.ScheduledExecutorService;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class EvvorioContext {
    @NonNull
    private Clock clock;
    @NonNull
    private ScheduledExecutorService scheduledExecutorService;
    @NonNull
    private EvvorioRepository repository;
}
