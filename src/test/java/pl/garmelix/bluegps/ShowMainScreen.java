/*
 * Builds MainActivity through Robolectric's full setup (create, start, resume) and walks its
 * window's decor view tree depth-first, printing the class name and text of every TextView it
 * meets.
 */
package pl.garmelix.bluegps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity as Android would and prints what its screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

    @Test
    public void start() {
        print(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView(), "");
    }

    /**
     * Children are indented two more spaces only under a TwoLineView; other groups pass the indent
     * on unchanged, so ordinary layout nesting stays flat in the output.
     */
    private static void print(View view, String indent) {
        if (view instanceof TextView)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), view instanceof TwoLineView ? indent + "  " : indent);
    }
}
