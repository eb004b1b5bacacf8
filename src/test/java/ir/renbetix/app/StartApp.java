/*
 * Launches whichever activity the package's launcher intent names, running as a Robolectric test,
 * and prints each text view under the content root, one line per view, walking view groups depth
 * first. Buttons and edit fields count as text views and print too.
 */
package ir.renbetix.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app from its launcher intent, as Android does, and prints its screen: mvn -q test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is resolved from the intent at run time, so the test follows the launcher
        // entry rather than naming an activity.
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(screen.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // An empty view with a hint prints the hint in brackets; otherwise its text prints, even
        // when empty. Views that are neither text views nor groups print nothing.
        if (view instanceof TextView text) {
            System.out.println(view.getClass().getSimpleName() + ": "
                    + (text.length() > 0 || text.getHint() == null ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
