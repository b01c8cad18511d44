/*
 * Shows that a SpringResourceInjector passed to EvvorioDaemon fills @Autowired fields of a task
 * loaded from the repository before it runs. The Greeter field is transient, so it is empty after
 * the task is read back and only injection can set it. The run then completes the static GREETING
 * future, which the test waits on for up to 20 seconds.
 */
package dev.evvorio;

import dev.evvorio.repositories.file.FileRepository;
import dev.evvorio.serialization.JavaSerializer;

import java.io.Serializable;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpringResourceInjectorTest {

	/**
	 * Static because the task that runs is a copy read back from the repository, not the instance
	 * the test created.
	 */
	static final CompletableFuture<String> GREETING = new CompletableFuture<>();

	static class Greeter {
		String greet(String name) {
			return "Hello, " + name;
		}
	}

	static class GreetingTask implements Runnable, Serializable {

		@Autowired
		private transient Greeter greeter;

		public void run() {
			GREETING.complete(greeter.greet("evvorio"));
		}
	}

	@Test
	void injectsBeansIntoTheTaskBeforeItRuns(@TempDir Path folder) throws Exception {
		// Both classes are registered as beans, so Greeter can be found for injection and the
		// injector comes from Spring rather than being built by hand.
		try (AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext(Greeter.class, SpringResourceInjector.class)) {
			FileRepository repository = new FileRepository(folder, new JavaSerializer());
			EvvorioContext context = new EvvorioContext(Clock.systemDefaultZone(), Executors.newScheduledThreadPool(2), repository);
			EvvorioDaemon daemon = new EvvorioDaemon(context, Duration.ofMillis(100), List.of(spring.getBean(SpringResourceInjector.class)));
			// Saved due now and before start, so the first sweep finds it.
			repository.save(new EvvorioTask("greeting", LocalDateTime.now(), new GreetingTask(), Duration.ZERO, EvvorioTask.RepeatMode.ONE_SHOT, EvvorioTask.State.WAITING));
			daemon.start();
			try {
				assertEquals("Hello, evvorio", GREETING.get(20, TimeUnit.SECONDS));
			} finally {
				// Shut down inside the Spring block so the daemon stops before the context closes.
				daemon.shutdown();
			}
		}
	}
}
