/*
 * Gathers response times reported by worker threads under the monitor of a shared waiter object,
 * keeping count, sum, min, max, failures and every raw value. When the count reaches threads ×
 * times it notifies the waiter, which then reads the summaries.
 */
package XSLTransformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class Statistics {

  private List<Long> values;
  private Object waiter;
  private int times;
  private int threads;
  private long min;
  private long max;
  private long tot;
  private long err;
  private long sum;
  private long med;

  Statistics(Object waiter, int times, int threads) {
     this.threads = threads;
     this.waiter = waiter;
     this.times = times;
     this.values = new ArrayList<Long>();
     this.min = Integer.MAX_VALUE;
     this.max = 0;
     this.tot = 0;
     this.err = 0;
     this.sum = 0;
     this.med = 0;
  }

  /**
   * All updates and the notify happen while holding waiter's monitor, which notify requires.
   */
  void stat(long time, boolean ok) {
    synchronized(waiter) {
      this.values.add(time);
      this.tot++;
      this.sum += time;
      if (time < this.min) {
        this.min = time;
      }
      if (time > this.max) {
        this.max = time;
      }
      if (ok == false) {
        this.err++;
      }
      if (isDone()) {
        this.waiter.notify();
      }
    }
  }

  boolean isDone() {
    return this.tot == (threads * times);
  }

  long getMin() {
    return min;
  }

  long getMax() {
    return max;
  }

  /**
   * Integer division; with no record yet, tot is zero and the division throws.
   */
  long getAverage() {
      return(sum / tot);
  }

  /**
   * Sorts a copy of the recorded times. With [3,5,8,10] the count is even, so it returns (5+8)/2,
   * which is 6 in long arithmetic.
   */
  long getMediana() {
      int size = values.size();
      int index = size / 2;
      boolean even = (size % 2) == 0;
      Long vector[] = values.toArray(new Long[0]);

      Arrays.sort(vector);
      return even ?
              (vector[index - 1] + vector[index]) / 2
              : vector[index];
  }
  
  float getErrorFrequency() {
    return (float)err / tot;
  }
}
