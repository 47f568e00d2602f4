package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.util.List;

import jp.fendatix.tompass.R;

/**
 * The start command (see the README): installs the host stand-ins over the folder named by
 * -Dfolder=..., starts the launcher activity that the manifest names, and prints each screen. It
 * plays only the user's taps and the system folder picker's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("folder", ".")).getCanonicalFile();
        DocumentsHost documents = Host.install(folder.getParentFile());
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        launch.setClassName(context, launchers.get(0).activityInfo.name);
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        print(main);

        IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        if (settings == null) return;
        Activity setting = Robolectric.buildActivity(
                Class.forName(settings.intent.getComponent().getClassName()).asSubclass(Activity.class),
                settings.intent).setup().get();
        print(setting);

        setting.findViewById(R.id.textViewPath).performClick();
        IntentForResult picker = shadowOf(setting).getNextStartedActivityForResult();
        System.out.println("== system picker: " + picker.intent.getAction() + " answers " + documents.treeUri(folder));
        shadowOf(setting).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(documents.treeUri(folder)));
        find(setting.getWindow().getDecorView(), "OK").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        print(setting);

        shadowOf(main).receiveResult(settings.intent, shadowOf(setting).getResultCode(),
                shadowOf(setting).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        print(main);
    }

    /** The shown view whose text is the given one, anywhere below view; the tests find views so too. */
    public static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void print(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        if (!activity.isFinishing()) print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
