// Stand-in for the Bukkit/Paper API, which is not served: only the members the plug-in calls.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run on the thread that advances the ticks (20 a second on a server); async tasks
 * run one after another on a worker thread of their own.
 */
public class BukkitScheduler {

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private long nextRun;
        private volatile boolean cancelled;

        private Task(int id, Plugin plugin, Runnable runnable, long nextRun, long period, boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
            this.async = async;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final ExecutorService asyncWorker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler async worker");
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> pending = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1, -1, false);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task scheduled;
        synchronized (this) {
            scheduled = new Task(nextId++, plugin, task, currentTick, -1, true);
        }
        asyncWorker.execute(() -> runGuarded(scheduled));
        return scheduled;
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, period, true);
    }

    private synchronized BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period, async);
        pending.add(task);
        return task;
    }

    /** Advances one tick: runs the sync tasks that are due and hands the due async ones to the worker. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            pending.removeIf(task -> task.cancelled);
            for (Task task : pending) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                    task.nextRun = currentTick + Math.max(1, task.period);
                }
            }
            // A timer with period 0 runs only once here, whereas Bukkit treats period 0 as 1 and
            // repeats the task every tick.
            pending.removeIf(task -> task.period <= 0 && due.contains(task));
        }
        for (Task task : due) {
            if (task.async) {
                asyncWorker.execute(() -> runGuarded(task));
            } else {
                runGuarded(task);
            }
        }
    }

    private void runGuarded(Task task) {
        if (task.cancelled) {
            return;
        }
        try {
            task.runnable.run();
        } catch (RuntimeException e) {
            task.plugin.getLogger().warning("Task #" + task.id + " generated an exception: " + e);
            e.printStackTrace();
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        // Tasks from runTaskAsynchronously never enter pending, so they still run unless their own
        // cancel() came first; Bukkit's cancelTasks reaches them too.
        for (Task task : pending) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** Waits until every async task handed to the worker so far has finished. */
    public void awaitAsyncTasks() {
        try {
            asyncWorker.submit(() -> { }).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    public void shutdown() {
        asyncWorker.shutdown();
    }
}
