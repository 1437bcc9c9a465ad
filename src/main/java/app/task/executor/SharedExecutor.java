/*
 * Runs each submitted task on one lazily created shared instance's cached thread pool, which
 * starts threads on demand and reuses idle ones.
 */
package app.task.executor;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedExecutor implements Executor {

	public final ExecutorService pool = Executors.newCachedThreadPool();
	public static volatile SharedExecutor instance;
	
	public static SharedExecutor getInstance() {
		if (instance == null) {
			synchronized (SharedExecutor.class) {
				// Rechecking inside the lock stops two threads that both passed the first check
				// from each creating an instance.
				if (instance == null) {
					instance = new SharedExecutor();
				}
			}
		}
		return instance;
	}
	
	@Override
	public void execute(Runnable command) {
		pool.execute(command);
	}

}
