/*
 * Holds one object given at construction and returns it unchanged from a().
 */
package android.support.v4.view.o;

import android.os.Build;

public class b
{
  private final Object wrapped;

  static
  {
    if (Build.VERSION.SDK_INT >= 19) {}
  }

  public b(Object wrapped)
  {
    this.wrapped = wrapped;
  }

  public Object a()
  {
    return this.wrapped;
  }
}
