/*
 * A one-shot background task. execute or executeParallel marks it running, calls onPreExecute on
 * the caller's thread and submits a FutureTask wrapping doInBackground to one of two static pools.
 * When the future completes, its done hook posts to one shared static Handler, which calls
 * onPostExecute (what 1) or onCancelled (what 3); publishProgress posts what 2 for
 * onProgressUpdate. That Handler is built with the no-argument constructor at class load, so every
 * callback runs on the Looper of the thread that first loads the class.
 */
package com.obvanex.appcloud.net;

import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步线程配置类
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    /**
     * （子）异步线程的状态
     */
    public enum Status {
        /**
         * 未开始
         */
        PENDING,
        /**
         * 正在运行
         */
        RUNNING,
        /**
         * 已完成
         */
        FINISHED,
    }
    
    /**
     * 任务结果实体
     */
    private static final class TaskResult<Data> {
        /**
         * Carries the task itself so the single static handler can route each message back to its
         * owner.
         */
        final AsyncTaskEx task;
        final Data[] data;

        TaskResult(AsyncTaskEx task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * 异步消息句柄
     */
    private static final class MessageHandler extends Handler {
        @Override
        @SuppressWarnings("unchecked")
        public final void handleMessage(Message message) {
            TaskResult result = (TaskResult) message.obj;
            switch (message.what) {
            	case 1:	// 任务完成
                    AsyncTaskEx task = result.task;
                    // A task whose isCancelled reports true gets null here; subclasses may
                    // override isCancelled, as AsyncImageLoader does.
                    task.onPostExecute(task.isCancelled() ? null : result.data[0]);
                    // FINISHED is set only on this path; a cancelled task stays RUNNING, so
                    // calling execute again throws.
                    task.status = Status.FINISHED;
            		break;
            	case 2:	// 进度更新
                    result.task.onProgressUpdate(result.data);
            		break;
            	case 3:	// 任务取消
                    result.task.onCancelled();
            		break;
            }
        }
    }

    /**
     * 携带执行参数的任务体
     */
    private abstract static class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private final static BlockingQueue<Runnable> pendingSerialQueue = new LinkedBlockingQueue<Runnable>();

    private final static BlockingQueue<Runnable> pendingParallelQueue = new LinkedBlockingQueue<Runnable>();

    private final static ThreadFactory serialThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public final Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
		}
    };
    
    private final static ThreadFactory parallelThreadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

		@Override
		public final Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask_D #" + counter.getAndIncrement());
		}
    };

    /**
     * Both pools use unbounded queues, so they never grow past their core sizes of 3 and 2 threads
     * and extra tasks wait in line; the 128 maximum is never used. Despite the name, the first
     * pool runs up to three tasks at once.
     */
    private static final ThreadPoolExecutor serialExecutor = new ThreadPoolExecutor(3, 128, 6L,
    		TimeUnit.SECONDS, pendingSerialQueue, serialThreadFactory);
    private static final ThreadPoolExecutor parallelExecutor = new ThreadPoolExecutor(2, 128, 4L,
    		TimeUnit.SECONDS, pendingParallelQueue, parallelThreadFactory);
    private static final MessageHandler messageHandler = new MessageHandler();

    protected final Object lock = new Object();
    /**
     * Set by cancel before the future is cancelled, so doInBackground loops can poll it, as
     * AsyncImageLoader's read loop does.
     */
    protected boolean cancelled = false;
    
    private volatile Status status = Status.PENDING;
    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        @Override
        public final Result call() throws Exception {
            // Lowers the pool thread's priority before the subclass work runs.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            return doInBackground(params);
        }
    };
    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @SuppressWarnings("unchecked")
        @Override
        protected final void done() {
            Result result = null;
            try {
                // get returns at once, because done runs only after the future has completed.
                result = get();
            } catch (InterruptedException e) {
                Log.w("AsyncTask", e);
            } catch (ExecutionException e) {
                // A failure inside doInBackground is rethrown on the pool thread and no message is
                // posted, so neither onPostExecute nor onCancelled is called.
                throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
            } catch (CancellationException e) {
                // Cancellation posts what 3 with no data. A cancel after completion fails and
                // posts nothing.
                messageHandler.obtainMessage(3, new TaskResult(AsyncTaskEx.this, (Result[]) null)).sendToTarget();
                return;
            } catch (Throwable t) {
                throw new RuntimeException("An error occured while executing doInBackground()", t);
            }
            messageHandler.obtainMessage(1, new TaskResult(AsyncTaskEx.this, result)).sendToTarget();
        }
    };

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

	protected void onCancelled() {
    }

    public boolean isCancelled() {
        return future.isCancelled();
    }

    /**
     * 取消异步线程
     * 
     * @param mayInterruptIfRunning
     * @return 是否取消成功
     */
    public boolean cancel(boolean mayInterruptIfRunning) {
    	// The flag is set even when future.cancel returns false because the task already finished.
    	cancelled = true;
        return future.cancel(mayInterruptIfRunning);
    }

	/**
	 * 串行执行异步线程
	 *
	 * @param params
	 * @return 异步线程
	 */
    public final AsyncTaskEx<Params, Progress, Result> execute(Params... params) {
        // Only PENDING passes; RUNNING and FINISHED throw, so each instance runs at most once.
        switch (status) {
            case RUNNING:
                throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
            case FINISHED:
                throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                        + "(a task can be executed only once)");
        }
        status = Status.RUNNING;
        onPreExecute();
        // Params are stored on the worker before submission, and the callable reads them when a
        // pool thread runs it.
        worker.params = params;
        serialExecutor.execute(future);
        return this;
    }
    
	/**
	 * 并行执行异步线程
	 *
	 * @param params
	 * @return 异步线程
	 */
    public final AsyncTaskEx<Params, Progress, Result> executeParallel(Params... params) {
        switch (status) {
            case RUNNING:
                throw new IllegalStateException("Cannot execute task:" + " the task is already running.");
            case FINISHED:
                throw new IllegalStateException("Cannot execute task:" + " the task has already been executed "
                        + "(a task can be executed only once)");
        }
        status = Status.RUNNING;
        onPreExecute();
        worker.params = params;
        parallelExecutor.execute(future);
        return this;
    }

    protected final void publishProgress(Progress... values) {
        // Each call posts its own message, so updates arrive on the handler's thread in the order
        // they were sent.
        messageHandler.obtainMessage(2, new TaskResult<Progress>(this, values)).sendToTarget();
    }

    protected abstract Result doInBackground(Params... params);
    
}
