/*
 * Resolves the app's launcher activity through the package manager, starts it under Robolectric
 * and prints its visible texts. It then advances the paused main looper two seconds so delayed
 * work such as a splash timer can run. If that activity started another one, it builds that one
 * too and prints it after one more second. Printing walks the decor view depth-first, skipping
 * hidden subtrees.
 */
package com.draranor.audio_video_manager;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the app on Robolectric as a
 * phone's launcher would, lets the splash time pass and prints the screen it reached with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(launch, 0);
        // If the package has no launcher activity, get(0) throws and nothing is printed; setting
        // the class name makes the intent explicit, as a launcher's would be.
        launch.setClassName(application, found.get(0).activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        print(activity);
        // The main looper's clock is paused, so only tasks due within these two seconds run; later
        // ones stay queued and are never printed.
        ShadowLooper.idleMainLooper(Duration.ofSeconds(2).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
        // Null when nothing called startActivity, and then only the first screen is printed.
        Intent next = shadowOf(application).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
            print(activity);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + " ==");
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text falls back to the content description; in every case the children are still
        // visited.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // The same indent is passed down, so the output is flat rather than nested by depth.
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
