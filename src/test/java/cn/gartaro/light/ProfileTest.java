/*
 * Tests UserInfoActivity for the seed account on a freshly started local portal. profile() sets up
 * that state and builds the screen, and open() follows the intent a click recorded by building the
 * activity it names. Each test clicks and types through the UI, waits with waitFor for background
 * calls to land, and checks both the locally stored user (SpUtil) and the portal, through a fresh
 * GartaRo login. The cases cover renaming across a recreation, the change-password checks in
 * order, the locked phone on password reset, picking and cropping an avatar, and logout.
 */
package cn.gartaro.light;

import static cn.gartaro.light.TestEnv.PASSWORD;
import static cn.gartaro.light.TestEnv.PHONE;
import static cn.gartaro.light.TestEnv.click;
import static cn.gartaro.light.TestEnv.toast;
import static cn.gartaro.light.TestEnv.type;
import static cn.gartaro.light.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import cn.gartaro.light.activities.*;
import cn.gartaro.light.esdk.GartaRo;
import cn.gartaro.light.esdk.RequestException;
import cn.gartaro.light.utils.SpUtil;

import com.theartofdev.edmodo.cropper.CropImageActivity;

/** The profile screen of a logged-in user and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The login has to come before the activity is built, so the screen sets up with a stored,
     * logged-in user.
     */
    static Activity profile() throws Exception {
        TestEnv.newPortal();
        TestEnv.login();
        return Robolectric.buildActivity(UserInfoActivity.class).setup().get();
    }

    /** Clicks id on the profile and opens the activity it starts. */
    static Activity open(Activity a, int id) throws Exception {
        // getNextStartedActivity also takes the intent off Robolectric's queue, so a second call
        // would not see it again.
        click(a, id);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The class is resolved from the intent's component, so this works for any screen the
        // click opens. It fails with a NullPointerException if the click started nothing.
        Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    @Test
    public void rename() throws Exception {
        TestEnv.newPortal();
        TestEnv.login();
        // The phone turns while the rename dialog shows: the rebuilt screen closes it.
        ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class).setup();
        // The rename dialog is a DialogFragment tagged "rename"; it only appears once the main
        // looper runs, hence the wait.
        click(c.get(), R.id.mUserNameLabel);
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("rename") != null);
        // recreate() destroys the activity and builds a new one; the next wait checks that the
        // dialog is not restored onto the rebuilt screen.
        c.recreate();
        waitFor(() -> c.get().getSupportFragmentManager().findFragmentByTag("rename") == null);
        // c.get() now returns the rebuilt instance; views taken from the old one would no longer
        // be on screen.
        FragmentActivity a = c.get();
        TextView name = a.findViewById(R.id.mTvUserName);
        assertEquals("演示用户", name.getText().toString());
        assertEquals(PHONE, ((TextView) a.findViewById(R.id.mTvPhone)).getText().toString());
        click(a, R.id.mUserNameLabel);
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("rename") != null);
        AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("rename")).getDialog();
        ((EditText) d.findViewById(R.id.mTvNewName)).setText("新名字");
        // The positive button sends the new name. Three effects are then checked: the stored user
        // is updated first, then the shown name, then the name the portal returns at login.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "新名字".equals(SpUtil.getUserInfo(a).nickName));
        assertEquals("新名字", name.getText().toString());
        assertEquals("新名字", GartaRo.i().userLogin(PHONE, PASSWORD).nickName);
    }

    @Test
    public void changePassword() throws Exception {
        Activity c = open(profile(), R.id.mLyChangePassword);
        // Each row holds the current password, the new password, the confirmation and the expected
        // toast. The first three rows each fail a different input check in turn. The fourth row
        // gives a current password other than PASSWORD, and only the last row succeeds.
        String[][] steps = {{"", "", "", "必须先输入旧密码"}, {PASSWORD, "", "", "请输入新密码"},
                {PASSWORD, "654321", "654320", "新旧密码必须相同"}, {"12345", "654321", "654321", "原密码错误"},
                {PASSWORD, "654321", "654321", "密码修改成功"}};
        for (String[] s : steps) {
            type(c, R.id.mCurPwd, s[0]);
            type(c, R.id.mNewPwd, s[1]);
            type(c, R.id.mNewPwd2, s[2]);
            click(c, R.id.mGoBtn);
            // Each step waits for its own toast text, so a later step cannot pass on the toast of
            // the step before it.
            waitFor(() -> s[3].equals(toast()));
        }
        // Only the successful change closes the screen.
        assertTrue(c.isFinishing());
        assertNotNull(GartaRo.i().userLogin(PHONE, "654321").accessToken);
        // After the change, the new password logs in and the old one is refused with a
        // RequestException.
        assertThrows(RequestException.class, () -> GartaRo.i().userLogin(PHONE, PASSWORD));
    }

    @Test
    public void resetFromProfileLocksPhone() throws Exception {
        Activity r = open(profile(), R.id.mResetPwdUsingPhone);
        assertTrue(r instanceof ResetPasswordActivity);
        TextView phone = r.findViewById(R.id.mEtPhone);
        assertEquals(PHONE, phone.getText().toString());
        // When opened from the profile, the reset screen fills in the logged-in phone and disables
        // the field so it cannot be edited.
        assertFalse(phone.isEnabled());
    }

    @Test
    public void avatar() throws Exception {
        Activity a = profile();
        ShadowActivity sa = shadowOf(a);
        // The click starts a picker for a result, and that request is taken from the queue here so
        // it can be answered below.
        click(a, R.id.mLyHeadImage);
        Intent pick = sa.getNextStartedActivityForResult().intent;
        // A real 40×30 PNG is written so the crop screen has an image it can decode.
        File png = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A gallery answers with a content:// Uri.
        Uri picked = FileProvider.getUriForFile(a, "cn.gartaro.light.fileprovider", png);
        // receiveResult hands the pick back to the profile, which reacts by starting the crop
        // activity for a result.
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = sa.getNextStartedActivityForResult().intent;
        // The crop activity is built from the profile's own crop intent and finishes on its own;
        // its result code and data are then passed back unchanged.
        Activity c = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        waitFor(c::isFinishing);
        sa.receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // The avatar becomes non-empty only after the upload, and it must match the URL the portal
        // returns at login.
        waitFor(() -> !SpUtil.getUserInfo(a).avatar.isEmpty());
        assertEquals(GartaRo.i().userLogin(PHONE, PASSWORD).avatar, SpUtil.getUserInfo(a).avatar);
    }

    @Test
    public void logout() throws Exception {
        Activity a = profile();
        click(a, R.id.mTvSumit);
        // Logging out stores "-1" as the access token.
        waitFor(() -> SpUtil.getUserInfo(a).accessToken.equals("-1"));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Exactly these two flags, so the login screen opens in a new task with the old back stack
        // cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags());
    }
}
