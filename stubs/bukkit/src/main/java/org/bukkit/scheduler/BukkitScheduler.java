// Stand-in for the Bukkit API (Paper server): only the members MineTro calls, backed by the stub server.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Sync tasks run on the server's main thread when it ticks (20 times a second); async tasks run on
 * a thread pool. Delays and periods are in ticks of 50 ms.
 */
public class BukkitScheduler {
    private static final long TICK_MS = 50;

    private final class Task implements BukkitTask, Runnable, Comparable<Task> {
        private final int id = nextId.incrementAndGet();
        private final Runnable body;
        private final long period;
        private volatile boolean cancelled;
        private long dueTick;
        private ScheduledFuture<?> future;

        private Task(Runnable body, long period) {
            this.body = body;
            this.period = period;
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
            tasks.remove(id);
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            try {
                body.run();
            } catch (Throwable e) {
                Bukkit.getServer().getLogger().log(Level.WARNING, "Task #" + id + " generated an exception", e);
            }
            if (period <= 0) {
                tasks.remove(id);
            }
        }

        @Override
        public int compareTo(Task other) {
            return Long.compare(dueTick, other.dueTick);
        }
    }

    private final AtomicInteger nextId = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final PriorityBlockingQueue<Task> syncQueue = new PriorityBlockingQueue<>();
    private final ScheduledExecutorService asyncPool = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private BukkitTask sync(Runnable body, long delay, long period) {
        Task task = new Task(body, period);
        task.dueTick = currentTick + Math.max(1, delay);
        tasks.put(task.id, task);
        syncQueue.add(task);
        return task;
    }

    private BukkitTask async(Runnable body, long delay, long period) {
        Task task = new Task(body, period);
        tasks.put(task.id, task);
        task.future = period > 0
                ? asyncPool.scheduleAtFixedRate(task, delay * TICK_MS, period * TICK_MS, TimeUnit.MILLISECONDS)
                : asyncPool.schedule(task, delay * TICK_MS, TimeUnit.MILLISECONDS);
        return task;
    }

    /**
     * The plug-in argument is ignored by every method here; Bukkit's scheduler ties each task to
     * its plug-in and throws IllegalPluginAccessException when that plug-in is disabled.
     */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(task, 0, 0);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(task, delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 or less makes this a single run here, like runTaskLater; Paper turns a
        // period of 0 into 1 and repeats the task every tick.
        return sync(task, delay, period);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(task, 0, 0);
    }

    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return async(task, delay, 0);
    }

    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(task, delay, period);
    }

    public void cancelTask(int taskId) {
        Task task = tasks.get(taskId);
        if (task != null) {
            task.cancel();
        }
    }

    /** Cancels every task; the server calls this when it stops. */
    public void cancelTasks() {
        // Bukkit's cancelTasks takes a plug-in and cancels only that plug-in's tasks; this one
        // cancels every task and also shuts the async pool, so async scheduling afterwards is
        // rejected.
        tasks.values().forEach(Task::cancel);
        asyncPool.shutdownNow();
    }

    /** Runs the sync tasks due by this tick; called on the main thread once per tick. */
    public void mainThreadHeartbeat(long tick) {
        currentTick = tick;
        Task task;
        while ((task = syncQueue.peek()) != null && task.dueTick <= tick) {
            syncQueue.poll();
            if (task.cancelled) {
                continue;
            }
            task.run();
            if (task.period > 0 && !task.cancelled) {
                task.dueTick = tick + task.period;
                syncQueue.add(task);
            }
        }
    }
}
