/*
 * Checks that EvvorioConfiguration's builder fills in defaults for whatever is not set and keeps
 * what is set.
 */
package dev.evvorio.configuration;

import dev.evvorio.repositories.file.FileRepository;
import dev.evvorio.serialization.JavaSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import lombok.val;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class EvvorioConfigurationTest {
    @Test
    void buildFillsInWhatIsNotSet(@TempDir Path folder) throws IOException {
        // every field is @NonNull: defaultConfiguration() fails if build() leaves one unset
        EvvorioConfiguration.defaultConfiguration().getScheduledExecutorService().shutdown();
        // Files.delete throws if the path is missing, so this also checks that the default
        // configuration created the evvorio folder; removing it lets the later check prove that a
        // builder given its own repository creates no such folder.
        Files.delete(Paths.get("evvorio"));

        val repository = new FileRepository(folder, new JavaSerializer());
        val configuration = EvvorioConfiguration.builder()
                .repository(repository)
                .sweepInterval(Duration.ofMillis(50))
                .build();
        // The builder supplied an executor; shutting it down keeps its threads from outliving the
        // test.
        configuration.getScheduledExecutorService().shutdown();
        assertFalse(Files.exists(Paths.get("evvorio")));
        assertSame(repository, configuration.getRepository());
        assertEquals(Duration.ofMillis(50), configuration.getSweepInterval());
    }
}
