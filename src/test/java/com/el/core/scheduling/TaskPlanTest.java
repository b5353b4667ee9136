/*
 * Checks that the named task plans of the test application run on cron and can be stopped,
 * started, stopped all, started all and destroyed. It also checks that a ScheduledTask stopped and
 * restarted from inside its own run keeps a single pending schedule. The first test watches the
 * tick and tock counters in the shared calls fixture, and still() is how it proves that nothing
 * runs any more.
 */
package com.el.core.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.el.core.TestApplication;
import com.el.core.WebTest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.scheduling.support.TaskUtils;

public class TaskPlanTest extends WebTest {
  @Autowired
  private TestApplication.Plans plans;

  /** Lets a run in progress end, then tells whether neither count moves for two cron periods. */
  private boolean still() throws InterruptedException {
    Thread.sleep(300);
    int ticks = calls.ticks.get();
    int tocks = calls.tocks.get();
    Thread.sleep(2000);
    return ticks == calls.ticks.get() && tocks == calls.tocks.get();
  }

  @Test
  public void plansRunByCronUntilStopped() throws Exception {
    assertEquals(new HashSet<>(Arrays.asList("tick", "tock")),
        plans.getTaskPlans().stream().map(TaskPlan::getPlanId).collect(Collectors.toSet()));
    await(() -> calls.ticks.get() > 0 && calls.tocks.get() > 0);

    plans.stop("tick");
    // This is the same settling pause as in still(), so a tick that began before the stop does not
    // move the baseline.
    Thread.sleep(300);
    int ticks = calls.ticks.get();
    int tocks = calls.tocks.get();
    // Waiting for tocks to advance by two proves time has passed while tick was stopped, so an
    // unchanged tick count means tick really halted.
    await(() -> calls.tocks.get() > tocks + 1);
    assertEquals(ticks, calls.ticks.get());
    plans.start("tick");
    await(() -> calls.ticks.get() > ticks);

    plans.stopAll();
    assertTrue(still());
    plans.startAll();
    int ticked = calls.ticks.get();
    await(() -> calls.ticks.get() > ticked);

    plans.destroy();
    assertTrue(still());
    // Destroy both silences the plans and empties the plan list.
    assertTrue(plans.getTaskPlans().isEmpty());
  }

  @Test
  public void stoppedAndStartedWhileRunningItKeepsOneSchedule() throws Exception {
    // A single-thread executor keeps the completed count and the queue size exact.
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
    AtomicInteger runs = new AtomicInteger();
    // A one-element array lets the lambda refer to the task it belongs to.
    ScheduledTask[] task = new ScheduledTask[1];
    task[0] = new ScheduledTask(() -> {
      // Only the first run stops and restarts the task; later runs do nothing.
      if (runs.incrementAndGet() == 1) {
        task[0].stop();
        task[0].start();
      }
    }, new CronTrigger("* * * * * *"), executor, TaskUtils.LOG_AND_PROPAGATE_ERROR_HANDLER);
    task[0].start();
    await(() -> executor.getCompletedTaskCount() == 1);
    // After one completed run exactly one future is queued. The stop and start inside the run,
    // plus the normal rescheduling after it, must not leave two.
    assertEquals(1, executor.getQueue().size());
    // Drops the queued run so it does not outlive the test.
    executor.shutdownNow();
  }
}
