// Stand-in for FML's ParallelDispatchEvent: a setup event whose enqueued work the start runs after posting it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * enqueueWork only stores the task. The start posts the event on each mod bus, then calls
 * runEnqueuedWork() on the same event object, which runs the tasks in the order they were enqueued
 * and completes their futures.
 */
public abstract class ParallelDispatchEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        work.add(() -> {
            try {
                task.run();
                future.complete(null);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
                throw e;
            }
        });
        return future;
    }

    public void runEnqueuedWork() {
        List<Runnable> tasks = List.copyOf(work);
        work.clear();
        tasks.forEach(Runnable::run);
    }
}
