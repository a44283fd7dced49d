/*
 * Sets an AccessibilityRecord's maximum horizontal scroll through a() and its maximum vertical
 * scroll through b(). The implementation is picked once by SDK level. On API 15 and up the value
 * is passed to the record, and below 15 both calls do nothing.
 */
package android.support.v4.view.o;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class c
{
  private static final BaseImpl IMPL;

  static
  {
    int i = Build.VERSION.SDK_INT;
    // Api16Impl adds nothing of its own, so API 16 and up behaves exactly like API 15.
    IMPL = i >= 16 ? new Api16Impl() : i >= 15 ? new Api15Impl() : new BaseImpl();
  }

  public static void a(AccessibilityRecord record, int value)
  {
    IMPL.a(record, value);
  }

  public static void b(AccessibilityRecord record, int value)
  {
    IMPL.b(record, value);
  }

  static class Api16Impl extends Api15Impl
  {
  }

  static class Api15Impl extends BaseImpl
  {
    @Override
    public void a(AccessibilityRecord record, int value)
    {
      record.setMaxScrollX(value);
    }

    @Override
    public void b(AccessibilityRecord record, int value)
    {
      record.setMaxScrollY(value);
    }
  }

  static class BaseImpl
  {
    public void a(AccessibilityRecord record, int value)
    {
    }

    public void b(AccessibilityRecord record, int value)
    {
    }
  }
}
