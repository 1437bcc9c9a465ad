/*
 * Process-wide Executor that forwards every task to one cached thread pool, which creates threads
 * on demand and reuses idle ones.
 */
package app.palm.log;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SharedExecutor implements Executor {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public static volatile SharedExecutor instance;

    public final ExecutorService executor;

    public SharedExecutor() {
        executor = Executors.newCachedThreadPool();
    }

    public static SharedExecutor getInstance() {
        if (instance == null) {
            synchronized (SharedExecutor.class) {
                if (instance == null) {
                    instance = new SharedExecutor();
                }
            }
        }
        return instance;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
