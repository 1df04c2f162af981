package com.melvodex.ultraconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;
import com.melvodex.ultraconnect.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README): UltraApp and MainActivity start, the splash passes and
 * each screen that shows is printed (activity and visible texts). On a first run that is the EULA,
 * whose Accept is then pressed. Not part of the default test run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStart {

    @Test
    public void start() {
        // the host's part: Robolectric installs no manifest content provider
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.melvodex.ultrasyncplus.firebaseinitprovider");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        print(activity);
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(next), next).setup();
            activity = controller.get();
            shadowOf(activity.getMainLooper()).idle();
            print(activity);
            if (activity.getClass().getSimpleName().equals("EulaActivity")) {
                // the EULA page finishes loading as the WebView would report it, then Accept is pressed
                WebView eula = activity.findViewById(com.melvodex.ultrasyncplus.R.id.eula_webview);
                shadowOf(eula).getWebViewClient().onPageFinished(eula, null);
                Button accept = activity.findViewById(com.melvodex.ultrasyncplus.R.id.button_eula_accept);
                accept.performClick();
                System.out.println("[pressed " + accept.getText() + "]");
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== screen: " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
