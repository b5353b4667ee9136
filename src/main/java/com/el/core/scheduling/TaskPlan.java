/*
 * Describes one cron-driven task by plan id, task class name and cron expression, and holds the
 * ScheduledTask built for it. schedule() only builds the task; nothing runs until start() is
 * called on it. kill() cancels the task and drops it. Equality and hashing use planId alone, so a
 * set keeps one plan per id.
 */
package com.el.core.scheduling;

import java.util.concurrent.ScheduledExecutorService;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.util.ErrorHandler;

@Data
@RequiredArgsConstructor(staticName = "of")
@EqualsAndHashCode(of = "planId")
public class TaskPlan {

  private static final Logger log = LoggerFactory.getLogger(TaskPlan.class);

  @NonNull
  private String planId;
  @NonNull
  private String taskClazz;
  @NonNull
  private String cronPlan;

  // Set explicitly by internal logic of {@link  TaskPlanManager}
  private volatile ScheduledTask scheduledTask;

  public void schedule(Runnable taskBean, ScheduledExecutorService executor, ErrorHandler errorHandler) {
    // CronTrigger parses the expression here, so an invalid cron throws from this call.
    this.scheduledTask = new ScheduledTask(taskBean, new CronTrigger(cronPlan), executor, errorHandler);
    log.info("[CORE-PLAN] plan is scheduled: {}", planId);
  }

  void kill() {
    if (this.scheduledTask != null) {
      this.scheduledTask.kill();
      this.scheduledTask = null;
    }
  }

}
