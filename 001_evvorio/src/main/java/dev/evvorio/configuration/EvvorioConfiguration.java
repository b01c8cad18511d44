package dev.evvorio.configuration;

import dev.evvorio.ResourceInjector;
import dev.evvorio.repositories.EvvorioRepository;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

@Getter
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
}
