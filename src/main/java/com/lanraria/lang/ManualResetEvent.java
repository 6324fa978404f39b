package com.lanraria.lang;

import org.joda.time.Duration;

/**
 * Represents a thread synchronization event that, when signaled, must be reset
 * manually.
 */
public class ManualResetEvent {
  private final Object lock = new Object();
  /**
   * Volatile so that the value written by reset(), which does not take the lock, is seen by other
   * threads.
   */
  private volatile boolean signaled = false;

  /**
   * Initializes a new instance of the {@code ManualResetEvent} class with a
   * Boolean value indicating whether to set the initial state to signaled.
   * 
   * @param initialState
   *        {@code true} to set the initial state to signaled, {@code false} to
   *        set the initial state to nonsignaled.
   */
  public ManualResetEvent(boolean initialState) {
    signaled = initialState;
  }

  /**
   * Sets the state of the event to nonsignaled, causing threads to block.
   */
  public void reset() {
    this.signaled = false;
  }

  /**
   * Sets the state of the event to signaled, allowing one or more waiting
   * threads to proceed.
   */
  public void set() {
    synchronized (lock) {
      this.signaled = true;
      lock.notifyAll();
    }
  }

  /**
   * Blocks the current thread until the current {@code ManualResetEvent}
   * receives a signal.
   */
  public Boolean await() throws InterruptedException {
    synchronized (lock) {
      while (!this.signaled) {
        // The loop stops a spurious wakeup from returning before set() has run.
        lock.wait();
      }
    }

    return true;
  }

  /**
   * Blocks the current thread until the current {@code ManualResetEvent}
   * receives a signal or the given number of milliseconds has elapsed.
   * 
   * @param millisecondsTimeout
   *        The number of milliseconds to wait; {@code 0} returns immediately.
   * @return {@code true} if the current instance is signaled; otherwise,
   *         {@code false}.
   */
  public Boolean awaitMillis(long millisecondsTimeout) throws InterruptedException {
    synchronized (lock) {
      if (!this.signaled) {
        // Object.wait(0) would block with no time limit, so a zero timeout must return here
        // instead.
        if (millisecondsTimeout == 0) {
          return false;
        }
        // A negative timeout makes wait throw IllegalArgumentException.
        lock.wait(millisecondsTimeout);
      }

      // Read again after waking, so a timeout that elapsed without a signal returns false.
      return this.signaled;
    }
  }

  /**
   * Blocks the current thread until the current {@code ManualResetEvent}
   * receives a signal or the given {@link Duration} has elapsed.
   * 
   * @param timeout
   *        The time to wait; a zero duration returns immediately.
   * @return {@code true} if the current instance is signaled; otherwise,
   *         {@code false}.
   */
  public Boolean awaitTimeout(Duration timeout) throws InterruptedException {
    synchronized (lock) {
      if (!this.signaled) {
        if (timeout.getMillis() == 0) {
          return false;
        }
        // As in awaitMillis, a negative duration makes wait throw IllegalArgumentException.
        lock.wait(timeout.getMillis());
      }

      return this.signaled;
    }
  }
}
