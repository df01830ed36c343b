/*
 * Stand-in for the maker's WorkerRunner: runs a Worker on a thread from the given factory, with
 * the given idle strategy, through Agrona's AgentRunner.
 */
package lansaren.anvil.util.concurrent;

import lansaren.anvil.util.concurrent.strategy.IdleStrategy;

import java.util.concurrent.ThreadFactory;

import org.agrona.ErrorHandler;
import org.agrona.concurrent.Agent;
import org.agrona.concurrent.AgentRunner;

public class WorkerRunner implements AutoCloseable {

    private final ThreadFactory threadFactory;
    private final AgentRunner runner;

    public WorkerRunner(ThreadFactory threadFactory, Worker worker, IdleStrategy idleStrategy) {
        this(threadFactory, worker, idleStrategy, Throwable::printStackTrace);
    }

    public WorkerRunner(ThreadFactory threadFactory, Worker worker, IdleStrategy idleStrategy, ErrorHandler errorHandler) {
        this.threadFactory = threadFactory;
        this.runner = new AgentRunner(idleStrategy, errorHandler, null, new Agent() {
            @Override
            public void onStart() {
                worker.onOpen();
            }

            @Override
            public int doWork() throws Exception {
                return worker.doWork();
            }

            @Override
            public void onClose() {
                worker.onClose();
            }

            @Override
            public String roleName() {
                return worker.getClass().getSimpleName();
            }
        });
    }

    public void open() {
        AgentRunner.startOnThread(runner, threadFactory);
    }

    @Override
    public void close() {
        runner.close();
    }
}
