/*
 * Runs tasks on a fixed thread pool, while subclasses keep the registry of tasks by id. start
 * registers the task, submits it and records its Future under the task id; stop and delete first
 * cancel that Future and only then call the task's own stop or delete. Task status moves to
 * RUNNING, COMPLETE or ERROR inside the pool thread, and to STOPPED or ERROR through stop. The
 * pool size comes from the max-task-threads entry of the services/task/executor config, and
 * shutdown must be called to release the pool's threads.
 */
package renretia.task;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renretia.fig.Config;
import renretia.fig.Fig;

/**
 * An abstract implementation of the {@link TaskExecutorService} that provides code to
 * orchestrate task execution, but which delegates the actual storage/retrieval of task information to implementations.
 */
public abstract class AbstractTaskExecutorService implements TaskExecutorService {

	private static final Logger logger = LoggerFactory.getLogger( AbstractTaskExecutorService.class );

	private static final String MAX_TASK_THREADS = "max-task-threads";

	private static final long TIME_TO_AWAIT_TERMINATION = 3L;

	private static final int DEFAULT_NUMBER_OF_THREADS = 5;

	protected Config config;
	private ExecutorService executor;
	/**
	 * Futures of submitted tasks by task id; an entry is removed only when cancelTaskThread
	 * succeeds, so finished tasks stay here until they are stopped or deleted.
	 */
	private final Map<String, Future<?>> taskThreads = new HashMap<>();

	public AbstractTaskExecutorService( Fig fig ) {

		config = fig.get( "services", "task", "executor" );

		int numberOfThreads = DEFAULT_NUMBER_OF_THREADS;

		// A missing config, a missing key or an empty value keeps the default of 5 threads;
		// otherwise the value is read as an int.
		if ( config != null && config.has( MAX_TASK_THREADS ) &&
		!config.value( MAX_TASK_THREADS ).as_string().isEmpty() ) {
			numberOfThreads = config.value( MAX_TASK_THREADS ).as_int();
		}

		executor = Executors.newFixedThreadPool( numberOfThreads );
	}

	@Override
	public String start( final Task task ) {
		return start( task, null );
	}

	@Override
	public String start( final Task task, final Callback<?> callback ) {

		if ( task != null ) {

			// Returns the task's id even when the task was already registered, so starting the
			// same task twice submits it again and the new Future replaces the old one in
			// taskThreads.
			final String taskId = addToRegistry( task );

			// Null only when the task's own id is null.
			if ( taskId != null ) {

				// Create the task thread (i.e. the thread that will run the task)
				Future<?> taskThread = executor.submit( () -> {

					// Set inside the pool thread, so a task still waiting for a free thread keeps
					// its earlier status.
					task.setStatus( Task.Status.RUNNING );
					task.setStarted( Instant.now() );

					try {
						if ( callback == null ) {
							logger.debug( "Starting task {}", taskId );
							task.start();
						} else {
							logger.debug( "Starting task {} with callback", taskId );
							task.start( callback );
						}

						// cancel(true) interrupts this thread, so a stopped task is not then
						// marked COMPLETE; only TaskException sets ERROR, while other exceptions
						// are kept in the Future and leave the status RUNNING.
						if ( !Thread.currentThread().isInterrupted() ) {
							task.setStatus( Task.Status.COMPLETE );
							task.setFinished( Instant.now() );
						}

					} catch ( TaskException ex ) {
						logger.error( "Error while running task {}", taskId, ex );
						task.setStatus( Task.Status.ERROR );
					}
				} );

				taskThreads.put( taskId, taskThread );

			} else {
				logger.debug( "The task was not added to the registry as it was null" );
			}

			return taskId;

		} else {
			logger.error( "An attempt was made to start a null task" );
			return null;
		}
	}

	@Override
	public void stop( String taskId ) {
		if ( registered( taskId ) ) {

			Task task = lookup( taskId );

			if ( task != null ) {

				// task.stop runs only after the thread is cancelled or found finished; if
				// cancelling fails, nothing else happens.
				if ( cancelTaskThread( taskId ) ) {
					try {
						logger.debug( "Stopping task {}", taskId );
						task.stop();
						task.setStatus( Task.Status.STOPPED );

					} catch ( TaskException ex ) {
						task.setStatus( Task.Status.ERROR );
						logger.error( "Error when stopping task {}", taskId, ex );
					}
				}
			} else {
				logger.debug( "Task {} cannot be found in the registry", taskId );
			}
		} else {
			logger.debug( "Task {} cannot be stopped as it is no longer registered", taskId );
		}
	}

	private boolean cancelTaskThread( String taskId ) {
		if ( taskThreads.containsKey( taskId ) ) {
			// A task thread that has already ended counts as cancelled.
			boolean isCancelled = taskThreads.get( taskId ).isDone() || taskThreads.get( taskId ).cancel( true );

			if ( !isCancelled ) {
				logger.debug( "Unable to cancel task thread for task {}", taskId );

				Task task = lookup( taskId );

				if ( task != null ) {
					logger.debug( "Current task status: {}", task.getStatus().toString() );
				}
			} else {
				logger.debug( "Task thread  for {} cancelled", taskId );
				// Dropping the entry sends later stop or delete calls down the no-thread branch,
				// which returns true.
				taskThreads.remove( taskId );
			}

			return isCancelled;

		} else {
			logger.debug( "The task thread for task {} has already been cancelled", taskId );
		}

		// No recorded thread, e.g. a task never started here or already cancelled, counts as
		// success.
		return true;
	}

	@Override
	public void delete( String taskId ) {
		if ( registered( taskId ) ) {

			Task task = lookup( taskId );

			if ( task != null ) {

				if ( cancelTaskThread( taskId ) ) {
					try {
						logger.trace( "Deleting task {}", taskId );
						// Only the task's own delete is called; this method removes nothing from
						// the registry.
						task.delete();

					} catch ( TaskException ex ) {
						task.setStatus( Task.Status.ERROR );
						logger.error( "Error when deleting task {}", taskId, ex );
					}
				}
			} else {
				logger.debug( "Task {} cannot be found in the registry", taskId );
			}
		} else {
			logger.debug( "Task {} cannot be deleted as it is no longer registered", taskId );
		}
	}

	@Override
	public Task.Status status( String taskId ) {
		// Throws NullPointerException for an unknown id, since lookup returns null then.
		return lookup( taskId ).getStatus();
	}

	private String addToRegistry( final Task task ) {

		if ( task != null ) {

			// An existing entry is left as it is and is not updated by store.
			if ( lookup( task.getId() ) != null ) {
				logger.debug( "Task {} has already been registered", task.getId() );
			} else {
				logger.trace( "Adding task {} to registry", task.getId() );
				store( task );
			}

			return task.getId();
		} else {
			logger.debug( "Attempted to add a null task to the registry" );
			return null;
		}
	}

	/**
	 * Should return true if the task is in the registry.
	 *
	 * @param id the id of the task to search for
	 * @return true if the task is in the registry, false if it is not or it cannot be found
	 */
	public abstract boolean registered( final String id );

	/**
	 * Should return the task in the registry which corresponds to the given id.
	 *
	 * @param id the id of the task to search for
	 * @return a task if one is found in the registry, or null if one cannot be found
	 */
	public abstract Task lookup( final String id );

	/**
	 * Should add or update the task in the registry.
	 *
	 * @param task the task to store
	 * @return the task that was stored
	 */
	public abstract Task store( final Task task );

	@Override
	public void shutdown() {
		if ( executor != null && !executor.isShutdown() ) {
			logger.debug( "Shutting down task executor service" );

			executor.shutdown();

			try {
				// Waits up to 3 seconds for running and queued tasks, since shutdown only stops
				// new submissions.
				boolean tasksFinished = executor.awaitTermination( TIME_TO_AWAIT_TERMINATION, TimeUnit.SECONDS );
				logger.debug( "Have all pending tasks run through to completion? {}", tasksFinished );
			} catch ( InterruptedException e ) {
				logger.debug( "The executor service was interrupted while being shut down" );
			}

			if ( !executor.isTerminated() ) {
				logger.debug( "Interrupting tasks and shutting down task executor service now" );
			}
			// Also called after a clean termination, when it has nothing left to do; otherwise it
			// interrupts running tasks and drops queued ones.
			executor.shutdownNow();
		}
	}
}
