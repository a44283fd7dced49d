/*
 * Builds a vertical LinearLayout in code with a title line above a subtitle line. Both lines are
 * padded horizontally by the activity_horizontal_margin dimension. setLines replaces both texts
 * after construction.
 */
package pl.garmelix.bluegps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

@SuppressLint("ViewConstructor")
public class TwoLineView extends LinearLayout {

    private TextView titleView;
    private TextView subtitleView;

    public TwoLineView(Context context, String title, String subtitle) {
        super(context);
        init(context, title, subtitle);
    }

    private void init(Context context, String title, String subtitle) {
        // getDimension returns pixels already scaled for the display; the value is truncated to
        // int for setPadding.
        int dp16 = (int)(getResources().getDimension(R.dimen.activity_horizontal_margin));
        setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(context);
        titleView.setTextAppearance(context, R.style.firstLine);
        // Only the title gets end ellipsizing. The title wraps its content, while the subtitle
        // below spans the parent's width.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(title);
        titleView.setPadding(dp16, 0, dp16, 0);
        addView(titleView, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        subtitleView = new TextView(context);
        subtitleView.setTextAppearance(context, R.style.secondLine);
        subtitleView.setText(subtitle);
        subtitleView.setPadding(dp16, 0, dp16, 0);
        addView(subtitleView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Relies on init having created both views, which the only constructor always does.
     */
    public void setLines(String title, String subtitle) {
        titleView.setText(title);
        subtitleView.setText(subtitle);
    }
}
