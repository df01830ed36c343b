/*
 * Stand-in for the maker's ExclusiveTimer: timers that one thread schedules and runs; execute(now)
 * runs those due by now, earliest first.
 */
package lansaren.anvil.util.timer;

import java.util.PriorityQueue;

public class ExclusiveTimer {

    private final PriorityQueue<Task> tasks = new PriorityQueue<>();

    public void schedule(long time, Runnable action) {
        tasks.add(new Task(time, action));
    }

    public int execute(long now) {
        int count = 0;
        while (!tasks.isEmpty() && tasks.peek().time <= now) {
            tasks.poll().action.run();
            count++;
        }
        return count;
    }

    private record Task(long time, Runnable action) implements Comparable<Task> {
        @Override
        public int compareTo(Task other) {
            return Long.compare(time, other.time);
        }
    }
}
