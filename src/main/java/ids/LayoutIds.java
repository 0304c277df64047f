/*
 * Three integer resource identifiers held as compile-time constants, which javac inlines wherever
 * they are referenced.
 */
package ids;

public final class LayoutIds {
  public final static int firstResId = 2130968620;

  public final static int secondResId = 2130969044;

  public final static int thirdResId = 2130969219;
}
