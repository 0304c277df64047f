/*
 * Holds a single integer resource identifier as a compile-time constant.
 */
package resids;

public final class ThemeIds {
  public final static int resourceId = 2131755772;
}
