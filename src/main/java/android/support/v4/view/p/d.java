package android.support.v4.view.p;

import android.view.animation.Interpolator;

abstract class d
  implements Interpolator
{
  private final float[] values;
  private final float step;

  public d(float[] values)
  {
    this.values = values;
    // Table entries are evenly spaced over 0..1, so the table needs at least two entries. With 5
    // entries the spacing is 0.25.
    this.step = 1.0F / (values.length - 1);
  }

  @Override
  public float getInterpolation(float input)
  {
    // Out-of-range input is clamped to the end values, not to the table's first or last entry.
    if (input >= 1.0F)
      return 1.0F;
    if (input <= 0.0F)
      return 0.0F;
    // linear interpolation between the two nearest table entries
    int index = Math.min((int)((this.values.length - 1) * input), this.values.length - 2);
    // With 5 entries and input 0.6, index is min(2, 3) = 2 and offset is 0.6 - 0.5 = 0.1. The
    // result is values[2] + 0.4 * (values[3] - values[2]).
    float offset = input - index * this.step;
    float start = this.values[index];
    return start + offset / this.step * (this.values[index + 1] - start);
  }
}
