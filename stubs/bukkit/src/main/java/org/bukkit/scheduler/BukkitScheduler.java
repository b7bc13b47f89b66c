// Stand-in for the Bukkit server API: runs the plugins' asynchronous tasks one after another
// on a thread of its own. The Server waits for them when it stops.
package org.bukkit.scheduler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		executor.execute(task);
	}

	// Called by the Server when it stops.
	public void shutdown() throws InterruptedException {
		executor.shutdown();
		executor.awaitTermination(1, TimeUnit.MINUTES);
	}
}
