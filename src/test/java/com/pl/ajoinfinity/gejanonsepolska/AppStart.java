/*
 * Starts MainActivity, lets the main looper run its pending work, then walks the window's view
 * tree and prints each visible view with its resource name and text, indenting each named view's
 * children one more level.
 */
package com.pl.ajoinfinity.gejanonsepolska;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here: `mvn -B -q test -Dtest=AppStart` runs
 * MainActivity and prints what its screen shows. Not named *Test, so the suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Runs posted work such as the list's first load, so the printout shows what the screen
        // holds after start-up.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + activity.getTitle() + " ==");
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Only ids whose top byte is 0x7f, the app's own resources, get a name; framework ids and
        // views without an id print none.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (!id.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Unnamed containers add no indent, so the printout nests only under views that
                // have a name.
                print(((ViewGroup) view).getChildAt(i), id.isEmpty() ? indent : indent + "  ");
            }
        }
    }
}
