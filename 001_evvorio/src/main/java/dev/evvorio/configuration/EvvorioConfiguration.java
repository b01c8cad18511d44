/*
 * Holds the settings used to build a context and daemon. Its builder fills any unset value with a
 * default: the system clock in the default zone, a scheduled pool sized to the processor count, a
 * file repository in the evvorio directory, a one-second sweep interval and no injectors.
 */
package dev.evvorio.configuration;

import dev.evvorio.ResourceInjector;
import dev.evvorio.repositories.EvvorioRepository;
import dev.evvorio.repositories.file.FileRepository;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Getter
@Builder
@RequiredArgsConstructor
public class EvvorioConfiguration {
    @NonNull
    private Clock clock;
    @NonNull
    private ScheduledExecutorService scheduledExecutorService;
    @NonNull
    private EvvorioRepository repository;
    @NonNull
    private Duration sweepInterval;
    @NonNull
    private List<ResourceInjector> resourceInjectors;

    public static EvvorioConfiguration defaultConfiguration() {
        return builder().build();
    }

    public static EvvorioConfigurationBuilder builder() {
        return new EvvorioConfigurationBuilder();
    }

    public static class EvvorioConfigurationBuilder {
        /**
         * Replaces Lombok's generated build method so that unset builder fields, which start null,
         * get defaults instead of failing the non-null checks. A default creates a new thread pool
         * and a FileRepository on each build, and the repository creates its directory right away.
         */
        public EvvorioConfiguration build() {
            return new EvvorioConfiguration(
                    clock != null ? clock : Clock.systemDefaultZone(),
                    scheduledExecutorService != null ? scheduledExecutorService
                            : Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors()),
                    repository != null ? repository : new FileRepository(),
                    sweepInterval != null ? sweepInterval : Duration.ofSeconds(1),
                    resourceInjectors != null ? resourceInjectors : List.of()
            );
        }
    }
}
