/*
 * Queues tasks; both dispatch methods run and clear every queued task, in post order.
 */
package com.obvanex.appcloud.core.event;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds tasks until the pending navigation is done: the page was restored from the cache, or a
 * new page was made.
 */
public final class TaskRunner {

	public interface Task extends Runnable {
	}

	private final List<Task> tasks = new ArrayList<Task>();

	public void post(Task task) {
		tasks.add(task);
	}

	public void dispatchRestored() {
		runAll();
	}

	public void dispatchNavigated() {
		runAll();
	}

	private void runAll() {
		// Copies and clears first, so a task that posts again lands in the next dispatch, not in
		// this one.
		List<Task> pending = new ArrayList<Task>(tasks);
		tasks.clear();
		for (Task task : pending) {
			task.run();
		}
	}
}
