package cn.gartaro.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the portal and device stand-ins, points the app at them,
 * launches the manifest's launcher activity under Robolectric, prints the texts of the first
 * screen and writes its screenshot to target/screen.png; then logs in with the stand-in account
 * and does the same for the main screen (target/main.png). Not a test: plain `mvn test` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestEnv.newPortal();
        TestEnv.device();
        TestEnv.wifi("ZY-Light");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Portal stand-in: " + TestEnv.portal().baseUrl() + ", account "
                + TestEnv.PHONE + " / " + TestEnv.PASSWORD);
        show(activity, "target/screen.png");
        // Then logs in with the stand-in account through the form, as a user would.
        ((EditText) activity.findViewById(R.id.mEtAccount)).setText(TestEnv.PHONE);
        ((EditText) activity.findViewById(R.id.mEtPassword)).setText(TestEnv.PASSWORD);
        activity.findViewById(R.id.mTvLogin).performClick();
        TestEnv.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> nextCls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(nextCls, next).setup().get();
        long settled = System.currentTimeMillis() + 2000; // lets its lists load from the portal
        TestEnv.waitFor(() -> System.currentTimeMillis() > settled);
        show(main, "target/main.png");
    }

    private static void show(Activity activity, String file) throws Exception {
        System.out.println("Screen " + activity.getClass().getSimpleName() + ":");
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(file);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
