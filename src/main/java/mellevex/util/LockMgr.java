package mellevex.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Named locks: one thread at a time holds a name; the others wait for it.
 */
public class LockMgr {

  private final Set<String> m_held = new HashSet<String>();

  public synchronized void lock(String name) {
    // An interrupt does not end the wait. The lock is still taken, and the interrupt flag is set
    // again afterwards.
    boolean interrupted = false;
    while (m_held.contains(name)) {
      try {
        wait();
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    m_held.add(name);
    if (interrupted) Thread.currentThread().interrupt();
  }

  public synchronized void release(String name) {
    m_held.remove(name);
    // All waiters are woken, because they may wait for different names on the same monitor.
    notifyAll();
  }
}
