package android.support.v4.view.o;

import android.os.Build;
import android.view.accessibility.AccessibilityRecord;

public class c
{
  private static final c_2 a;

  static
  {
    int i = Build.VERSION.SDK_INT;
    // API 15 and up forward to setMaxScrollX/Y. Older releases get the no-op base, so callers need
    // no version check of their own.
    a = i >= 16 ? new b() : i >= 15 ? new a_2() : new c_2();
  }

  public static void a(AccessibilityRecord record, int value)
  {
    a.a(record, value);
  }

  public static void b(AccessibilityRecord record, int value)
  {
    a.b(record, value);
  }

  static class b extends c.a_2
  {
  }

  static class a_2 extends c.c_2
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

  /**
   * The base implementation ignores both calls.
   */
  static class c_2
  {
    public void a(AccessibilityRecord record, int value)
    {
    }

    public void b(AccessibilityRecord record, int value)
    {
    }
  }
}
