/*
 * Runs a task repeatedly at times chosen by a Spring Trigger. Each run schedules the next one-shot
 * execution on the executor only after it completes, so runs of one task never overlap. start()
 * schedules the first run, and stop() and kill() cancel the pending future, without or with
 * interrupting it. One monitor guards the future, the trigger context and the scheduled time;
 * run() reads them before executing and updates them afterwards.
 */
package com.el.core.scheduling;

import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.support.DelegatingErrorHandlingRunnable;
import org.springframework.scheduling.support.SimpleTriggerContext;
import org.springframework.util.ErrorHandler;

// Runnable that reschedules itself on the executor by its trigger after each run
class ScheduledTask extends DelegatingErrorHandlingRunnable {

  private final Trigger trigger;

  private final ScheduledExecutorService executor;

  /**
   * Holds the last scheduled, actual and completion times, which the trigger uses to compute the
   * next run.
   */
  private final SimpleTriggerContext triggerContext = new SimpleTriggerContext();

  /**
   * Null means not started or stopped; run() compares its identity to tell whether the task is
   * still active.
   */
  private ScheduledFuture<?> currentFuture;

  private Date scheduledExecutionTime;

  private final Object triggerContextMonitor = new Object();


  ScheduledTask(Runnable task, Trigger trigger, ScheduledExecutorService executor, ErrorHandler errorHandler) {
    super(task, errorHandler);
    this.trigger = trigger;
    this.executor = executor;
  }


  @Override
  public void run() {
    ScheduledFuture<?> future;
    synchronized (this.triggerContextMonitor) {
      // Snapshot taken before the run, so that a stop or a restart during the run shows up
      // afterwards as a different or null future.
      future = this.currentFuture;
    }
    Date actualExecutionTime = new Date();
    // The task runs outside the monitor, so a long run does not block start, stop or kill.
    super.run();
    Date completionTime = new Date();
    synchronized (this.triggerContextMonitor) {
      this.triggerContext.update(this.scheduledExecutionTime, actualExecutionTime, completionTime);
      // not when stopped, or stopped and started anew, while it ran
      if (future != null && future == this.currentFuture && !future.isCancelled()) {
        schedule();
      }
    }
  }

  private void schedule() {
    synchronized (this.triggerContextMonitor) {
      // A null time from the trigger means no further runs, and nothing more is scheduled.
      this.scheduledExecutionTime = this.trigger.nextExecutionTime(this.triggerContext);
      if (this.scheduledExecutionTime == null) {
        return;
      }
      // A time already past gives a negative delay, and the executor then runs the task without
      // waiting.
      long initialDelay = this.scheduledExecutionTime.getTime() - System.currentTimeMillis();
      this.currentFuture = this.executor.schedule(this, initialDelay, TimeUnit.MILLISECONDS);
    }
  }

  public void start() {
    synchronized (this.triggerContextMonitor) {
      // Makes start a no-op while a run is already pending.
      if (this.currentFuture == null) {
        schedule();
      }
    }
  }

  public void stop() {
    synchronized (this.triggerContextMonitor) {
      if (this.currentFuture != null) {
        // false lets a run in progress finish, and the null future keeps run() from rescheduling.
        this.currentFuture.cancel(false);
        this.currentFuture = null;
      }
    }
  }

  public void kill() {
    synchronized (this.triggerContextMonitor) {
      if (this.currentFuture != null) {
        // true also interrupts a run in progress.
        this.currentFuture.cancel(true);
        this.currentFuture = null;
      }
    }
  }
}
