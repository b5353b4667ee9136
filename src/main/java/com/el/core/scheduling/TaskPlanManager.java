/*
 * Deploys a set of cron task plans when the application context is refreshed, and lets callers
 * start and stop them all at once or by plan id. Subclasses supply the plans, a delegate that
 * creates each task from its class name through the context's bean factory, and whether to start
 * at once. Deployment creates one shared executor and error handler, builds a ScheduledTask for
 * each plan, and drops any plan whose task could not be created. destroy() kills every task and
 * then shuts the executor down.
 */
package com.el.core.scheduling;

import com.el.core.BeanFactoryDelegate;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.scheduling.support.TaskUtils;
import org.springframework.util.ErrorHandler;

/**
 * Resource configuration job planners.
 * <p>
 * Cron expression: including 6 fields: second, minute, hour, day, month, weekday.
 * e.g.
 * "0 0 * * * *" = the top of every hour of every day.
 * "*&#47;10 * * * * *" = every ten seconds.
 * "0 0 8-10 * * *" = 8, 9 and 10 o'clock of every day.
 * "0 0/30 8-10 * * *" = 8:00, 8:30, 9:00, 9:30 and 10 o'clock every day.
 * "0 0 9-17 * * MON-FRI" = on the hour nine-to-five weekdays
 * "0 0 0 25 12 ?" = every Christmas Day at midnight
 */
public abstract class TaskPlanManager implements DisposableBean, ApplicationListener<ContextRefreshedEvent> {

  private static final Logger log = LoggerFactory.getLogger(TaskPlanManager.class);

  /**
   * Created only in deployPlans, so it stays null when no plans are deployed.
   */
  private ScheduledExecutorService executor;
  private ErrorHandler errorHandler;
  /**
   * Replaced by the subclass's set on deployment; removeIf and clear then change that set in
   * place.
   */
  private Set<TaskPlan> taskPlans = new HashSet<>();

  protected abstract BeanFactoryDelegate beanFactoryDelegate();

  protected abstract Set<TaskPlan> taskPlans();

  protected abstract boolean autoStart();

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    // taskPlans() must not return null, since size() is called on the result directly.
    Set<TaskPlan> taskPlans = taskPlans();
    log.info("[CORE-PLAN] count of tasks in plan is {}", taskPlans.size());

    // With no plans, no executor is created and the current set is kept.
    if (taskPlans.isEmpty()) {
      return;
    }

    this.taskPlans = taskPlans;
    deployPlans(event.getApplicationContext().getAutowireCapableBeanFactory());
  }

  private void deployPlans(final AutowireCapableBeanFactory beanFactory) {
    int cpuCores = Runtime.getRuntime().availableProcessors();
    log.info("[CORE-PLAN] number of cores: {}", cpuCores);
    // For example, 8 cores give a pool of 7 threads, and 2 or fewer cores give a single thread.
    executor = cpuCores > 2 ? Executors.newScheduledThreadPool(cpuCores - 1) : Executors.newSingleThreadScheduledExecutor();
    // true selects Spring's handler for repeating tasks, which logs errors and suppresses them, so
    // a failing run does not stop later runs.
    errorHandler = TaskUtils.getDefaultErrorHandler(true);

    taskPlans.forEach(plan -> {
      try {
        // createBean returns Object, so each task class must implement Runnable.
        plan.schedule(
            (Runnable)beanFactoryDelegate().createBean(plan.getTaskClazz(), beanFactory),
            executor,
            errorHandler);
      } catch (Exception e) {
        // Catches any failure to create the task or parse its cron, so one bad plan does not stop
        // the rest from deploying.
        log.error("[CORE-PLAN] Task class load failed: " + plan.getTaskClazz(), e);
      }
    });
    // skip the plans whose task could not be created
    taskPlans.removeIf(plan -> plan.getScheduledTask() == null);
    log.info("[CORE-PLAN] tasks are all deployed");

    if (autoStart()) {
      startAll();
      log.info("[CORE-PLAN] auto-scheduling is ON");
    } else {
      log.info("[CORE-PLAN] auto-scheduling is OFF");
    }
  }

  public void startAll() {
    // Relies on deployment having run, so that every plan in the set has a task.
    taskPlans.forEach(plan -> plan.getScheduledTask().start());
    log.info("[CORE-PLAN] all taskPlans are scheduled.");
  }

  public void stopAll() {
    taskPlans.forEach(plan -> plan.getScheduledTask().stop());
    log.info("[CORE-PLAN] all taskPlans are stopping.");
  }

  /**
   * An unknown id is ignored.
   */
  public void stop(String planId) {
    getPlan(planId).ifPresent(plan -> {
      plan.getScheduledTask().stop();
      log.info("[CORE-PLAN] plan({}) are stopping.", planId);
    });
  }

  public void start(String planId) {
    getPlan(planId).ifPresent(plan -> {
      plan.getScheduledTask().start();
      log.info("[CORE-PLAN] plan({}) are scheduled.", planId);
    });
  }

  private Optional<TaskPlan> getPlan(String planId) {
    // Ids are unique within the set because TaskPlan equality uses planId only.
    return taskPlans.stream().filter(p -> p.getPlanId().equals(planId)).findAny();
  }

  @Override
  public void destroy() throws Exception {
    // kill() cancels each plan's task, with interruption, before the set is emptied.
    if (taskPlans != null) {
      taskPlans.forEach(TaskPlan::kill);
      taskPlans.clear();
      log.info("[CORE-PLAN] all taskPlans are killed.");
    }

    // no executor when no plans were deployed
    if (executor == null) {
      return;
    }
    // isTerminated is checked at once, without waiting, so a task still running at this point is
    // interrupted by shutdownNow.
    executor.shutdown();
    if (executor.isTerminated()) {
      log.info("[CORE-PLAN] task executor is stopped.");
    } else {
      executor.shutdownNow();
      log.info("[CORE-PLAN] task executor is terminated.");
    }
  }

  /**
   * The next deployment replaces this set with taskPlans(), unless that set is empty.
   */
  public void setTaskPlans(Set<TaskPlan> taskPlans) {
    this.taskPlans = taskPlans;
  }

  public Set<TaskPlan> getTaskPlans() {
    return taskPlans;
  }
}
