/*
 * Stand-in for the maker's WorkerRunnerUtil: shares workers out over runners, each runner running
 * its share in turn on one thread.
 */
package lansaren.anvil.util.concurrent;

import lansaren.anvil.util.concurrent.strategy.IdleStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.function.Supplier;

public final class WorkerRunnerUtil {

    private WorkerRunnerUtil() {
    }

    /**
     * Worker i goes to runner i % min(threads, workers). The list returned can be added to.
     */
    public static List<WorkerRunner> splitWorkersBetweenRunners(
            List<? extends Worker> workers,
            int threads,
            ThreadFactory threadFactory,
            Supplier<IdleStrategy> idleStrategySupplier) {
        int runnerCount = Math.min(threads, workers.size());
        List<List<Worker>> shares = new ArrayList<>();
        for (int i = 0; i < runnerCount; i++) {
            shares.add(new ArrayList<>());
        }
        for (int i = 0; i < workers.size(); i++) {
            shares.get(i % runnerCount).add(workers.get(i));
        }
        List<WorkerRunner> runners = new ArrayList<>();
        for (List<Worker> share : shares) {
            runners.add(new WorkerRunner(threadFactory, new CompositeWorker(share), idleStrategySupplier.get()));
        }
        return runners;
    }

    private static final class CompositeWorker implements Worker {

        private final List<Worker> workers;

        private CompositeWorker(List<Worker> workers) {
            this.workers = workers;
        }

        @Override
        public void onOpen() {
            workers.forEach(Worker::onOpen);
        }

        @Override
        public int doWork() throws Exception {
            int work = 0;
            for (Worker worker : workers) {
                work += worker.doWork();
            }
            return work;
        }

        @Override
        public void onClose() {
            workers.forEach(Worker::onClose);
        }
    }
}
