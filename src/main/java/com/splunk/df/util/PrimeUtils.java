package com.splunk.df.util;

/**
 * Prime number helpers used to size partitioners.
 */
public class PrimeUtils {

  public boolean isPrime(int n) {
    if (n < 2) {
      return false;
    }
    // The long product keeps d*d from overflowing when n is near Integer.MAX_VALUE.
    for (int d = 2; (long) d * d <= n; d++) {
      if (n % d == 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * The prime nearest to n (the smaller one on a tie); a prime gives itself, anything below 2
   * gives 2.
   */
  public int getClosestPrime(int n) {
    // Also covers 0 and negative n.
    if (n <= 2) {
      return 2;
    }
    // d = 0 tests n itself, and n - d is tested before n + d, so 9 gives 7 even though 11 is as
    // close.
    for (int d = 0; ; d++) {
      if (isPrime(n - d)) {
        return n - d;
      }
      if (isPrime(n + d)) {
        return n + d;
      }
    }
  }
}
