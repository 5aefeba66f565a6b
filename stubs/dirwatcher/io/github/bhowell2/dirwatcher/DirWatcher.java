package io.github.bhowell2.dirwatcher;

import java.io.IOException;
import java.nio.file.*;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the directory-watcher library, which no registry here serves: what ClientLauncher
 * calls, on the JDK's WatchService. A callback gets the absolute folder of the event.
 */
public class DirWatcher {
    public interface Callback {
        void onEvent(Path dir, Path name, WatchEvent.Kind<?> kind);
    }

    private record Watched(ExecutorService executor, Callback callback) {
    }

    private final ExecutorService executor;
    private final WatchService service = FileSystems.getDefault().newWatchService();
    private final Map<WatchKey, Watched> watched = new ConcurrentHashMap<>();

    public DirWatcher(ExecutorService executor) throws IOException {
        this.executor = executor;
        executor.execute(this::watch);
    }

    public void registerDirectoryForAllKinds(Path dir, boolean recursive, ExecutorService callbackExecutor, Callback callback) throws IOException {
        try (Stream<Path> tree = recursive ? Files.walk(dir) : Stream.of(dir)) {
            for (Path folder : tree.filter(Files::isDirectory).map(Path::toAbsolutePath).collect(Collectors.toList())) {
                watched.put(folder.register(service, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY), new Watched(callbackExecutor, callback));
            }
        }
    }

    public void stopWatcher() throws IOException {
        service.close();
        executor.shutdown();
    }

    private void watch() {
        try {
            while (true) {
                WatchKey key = service.take();
                Watched folder = watched.get(key);
                for (WatchEvent<?> event : key.pollEvents()) {
                    folder.executor().execute(() -> folder.callback().onEvent((Path) key.watchable(), (Path) event.context(), event.kind()));
                }
                key.reset();
            }
        } catch (ClosedWatchServiceException | InterruptedException e) {
            // Stopped.
        }
    }
}
