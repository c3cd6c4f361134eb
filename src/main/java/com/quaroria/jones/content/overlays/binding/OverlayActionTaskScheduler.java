/*
 * Runs runnables on a supplied Executor with at most a fixed number in flight and queues the rest
 * in arrival order. schedule either starts a task, wrapped so that its completion listener calls
 * onTaskComplete, or queues it. onTaskComplete frees the slot, and runNextTask sends the next
 * queued entry back through schedule. Running tasks are mapped to their Wrapper so they can be
 * cancelled by id, by id and event, or all at once, and every method holds the instance lock.
 */
package com.quaroria.jones.content.overlays.binding;

import com.quaroria.jones.articlemodel.OnEventOverlayBinding;
import com.quaroria.jones.debug.log.DpsLog;
import com.quaroria.jones.debug.log.DpsLogCategory;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

class OverlayActionTaskScheduler
{
	public OverlayActionTaskScheduler(Executor executor, int maxSimultaneousTasks)
	{
		// With a limit of 0, schedule would never start anything and every entry would stay
		// queued.
		if(maxSimultaneousTasks < 1)
			throw new IllegalArgumentException("Must be able to run at least 1 task!");
		_executor = executor;
		_maxSimultaneousTasks = maxSimultaneousTasks;
	}
	
	
	public synchronized void schedule(Runnable runnable, String id, OnEventOverlayBinding.Type event)
	{
		// With a limit of 2, the first two calls start at once and a third waits until one of them
		// completes.
		if(hasCapacityToRun() && !_isPaused)
		{
			Wrapper wrapped = wrap(runnable, id, event);
			
			// The entries are recorded before execute, so a task that finishes at once on the
			// calling thread still finds them to remove.
			_runnableToWrapper.put(runnable, wrapped);
			_runningTasks.add(runnable);
			_executor.execute(wrapped.task);
		}
		else
		{
			if(!_queue.offer(new QueuedRunnable(runnable, id, event)))
				DpsLog.e(DpsLogCategory.OVERLAYS, "Bindings - Failed to schedule runnable for '%s'", id);	
		}
	}
	
	
	public synchronized void cancelTasksById(String id)
	{
		// Queued matches are purged first because each cancel below fires the completion listener,
		// which pulls the next queued entry, so a cancelled id is not restarted.
		for (Iterator<QueuedRunnable> i = _queue.iterator(); i.hasNext();)
		{
			QueuedRunnable runnable = i.next();
			if(runnable.id.equals(id))
				i.remove();
		}
		
		// A copy is iterated because each cancel re-enters onTaskComplete on this thread and may
		// add a newly started task to the set.
		for (Iterator<Runnable> i = new ArrayList<>(_runningTasks).iterator(); i.hasNext();)
		{
			Runnable task = i.next();
			Wrapper wrapper = _runnableToWrapper.get(task);
			if(wrapper != null && wrapper.id.equals(id))
			{
				_runnableToWrapper.remove(task);
				_runningTasks.remove(task);
				wrapper.cancel();
			}
		}
	}
	
	
	public synchronized void cancelTasksByIdAndEventType(String id, OnEventOverlayBinding.Type event)
	{
		for (Iterator<QueuedRunnable> i = _queue.iterator(); i.hasNext();)
		{
			QueuedRunnable runnable = i.next();
			if(runnable.id.equals(id) && runnable.event == event)
				i.remove();
		}
		
		for (Iterator<Runnable> i = new ArrayList<>(_runningTasks).iterator(); i.hasNext();)
		{
			Runnable task = i.next();
			Wrapper wrapper = _runnableToWrapper.get(task);
			if(wrapper != null && wrapper.id.equals(id) && wrapper.event == event)
			{
				_runnableToWrapper.remove(task);
				_runningTasks.remove(task);
				wrapper.cancel();
			}
		}
	}
	
	
	public synchronized void cancelAll()
	{
		_queue.clear();
		
		// The queue is already empty, so the listener fired by each cancel starts nothing, and
		// only this iterator changes the set.
		for (Iterator<Runnable> i = _runningTasks.iterator(); i.hasNext();) 
		{
			Wrapper wrapper = _runnableToWrapper.get(i.next());
			i.remove();
			
			if(wrapper != null)
				wrapper.cancel();
		}
		_runnableToWrapper.clear();
	}
	
	
	private synchronized boolean hasCapacityToRun()
	{
		return _runningTasks.size() < _maxSimultaneousTasks;
	}
	
	
	/**
	 * This runs whether the task ended normally, threw or was cancelled; cancelled tasks are
	 * already unmapped, so here only the hand-off to runNextTask matters.
	 */
	private synchronized void onTaskComplete(Runnable task, String id)
	{
		_runnableToWrapper.remove(task);
		_runningTasks.remove(task);
		runNextTask();
	}
	

	private synchronized Wrapper wrap(final Runnable task, final String id, OnEventOverlayBinding.Type event)
	{
		ListenableFutureTask<Void> listenableTask = ListenableFutureTask.create(task, null);
		// directExecutor runs this listener on whichever thread completes or cancels the future.
		listenableTask.addListener(new Runnable(){public void run()
		{
			onTaskComplete(task, id);
		}}, 
		MoreExecutors.directExecutor());
		
		return new Wrapper(listenableTask, id, event);
	}
	
	
	private synchronized void runNextTask()
	{
		if (!_isPaused) 
		{
			QueuedRunnable queuedRunnable = _queue.poll();
			if(queuedRunnable != null)
				schedule(queuedRunnable.runnable, queuedRunnable.id, queuedRunnable.event);
		}
	}
	
	
	private static final class QueuedRunnable
	{
		QueuedRunnable(Runnable runnable, String id, OnEventOverlayBinding.Type event)
		{
			this.runnable = runnable;
			this.id = id;
			this.event = event;
		}

		final Runnable runnable;
		final String id;
		final OnEventOverlayBinding.Type event;
	}
	
	
	private static final class Wrapper
	{
		Wrapper(ListenableFutureTask<Void> task, String id, OnEventOverlayBinding.Type event)
		{
			this.task = task;
			this.id = id;
			this.event = event;
		}
		
		void cancel()
		{
			// Passing true interrupts the task if it is already running.
			task.cancel(true);
		}
		
		final ListenableFutureTask<Void> task;
		final String id;
		final OnEventOverlayBinding.Type event;
	}
	
	
	private final BlockingQueue<QueuedRunnable> _queue = new LinkedBlockingQueue<>();
	private final Set<Runnable> _runningTasks = new LinkedHashSet<>();
	private final Executor _executor;
	private final int _maxSimultaneousTasks;
	private boolean _isPaused = false;
	private Map<Runnable, Wrapper> _runnableToWrapper = new LinkedHashMap<>();
}
