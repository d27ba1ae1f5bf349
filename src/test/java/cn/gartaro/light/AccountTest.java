/*
 * Robolectric tests drive the login, SMS-login and reset-password screens against a fresh portal
 * from TestEnv.newPortal, typing into fields, clicking, and reading toasts and the next started
 * activity. enteredMain and getCode are shared steps: one waits for a screen to finish into
 * MainActivity and reads the saved token, the other asks for an SMS code and runs the countdown
 * service by hand, because Robolectric records a started service without running it. Replies from
 * the portal are awaited with waitFor, while empty-field checks are asserted at once.
 */
package cn.gartaro.light;

import static cn.gartaro.light.TestEnv.PASSWORD;
import static cn.gartaro.light.TestEnv.click;
import static cn.gartaro.light.TestEnv.type;
import static cn.gartaro.light.TestEnv.PHONE;
import static cn.gartaro.light.TestEnv.toast;
import static cn.gartaro.light.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.gartaro.light.activities.*;
import cn.gartaro.light.esdk.GartaRo;
import cn.gartaro.light.esdk.RequestException;
import cn.gartaro.light.utils.SpUtil;
import cn.gartaro.light.utils.TimeService;
import standin.portal.PortalServer;

/** Logging in with password or SMS code, the policy links, resetting the password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** Asserts a finished with MainActivity next and returns the stored token. */
    static String enteredMain(Activity a) {
        // Finishing follows an asynchronous request, so waitFor polls for it before the next
        // activity is checked.
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The token is read back from the user info SpUtil stored for this context.
        return SpUtil.getUserInfo(a).accessToken;
    }

    @Test
    public void passwordLogin() throws Exception {
        TestEnv.newPortal();
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(a, R.id.mEtPassword, PASSWORD);
        click(a, R.id.mTvLogin);
        // Only the password is filled, so the empty-field toast shows before any request is made.
        assertEquals("账号密码不能为空", toast());
        type(a, R.id.mEtAccount, PHONE);
        type(a, R.id.mEtPassword, "");
        click(a, R.id.mTvLogin);
        assertEquals("账号密码不能为空", toast());
        type(a, R.id.mEtPassword, "654321");
        click(a, R.id.mTvLogin);
        // A wrong password reaches the portal, so its error toast arrives later and the screen
        // must stay open.
        waitFor(() -> "用户名或密码错误".equals(toast()));
        assertFalse(a.isFinishing());
        type(a, R.id.mEtPassword, PASSWORD);
        click(a, R.id.mTvLogin);
        // the stored token is one the portal accepts
        GartaRo.i().setToken(PHONE, enteredMain(a));
        GartaRo.i().getAllDeviceLists();
        // logged in: the login screen passes straight on to the main one
        enteredMain(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }

    @Test
    public void policyLinks() {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView label = a.findViewById(R.id.mPolicyLabel);
        Spanned s = (Spanned) label.getText();
        ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
        // Spans are sorted by their start in the text so index i lines up with want[i]: policy
        // first, then service.
        Arrays.sort(spans, Comparator.comparingInt(s::getSpanStart));
        String[][] want = {{"policy", "隐私政策"}, {"service", "服务协议"}};
        assertEquals(2, spans.length);
        for (int i = 0; i < 2; i++) {
            // Each span covers the title inside 《》.
            assertEquals("《" + want[i][1] + "》", s.subSequence(s.getSpanStart(spans[i]), s.getSpanEnd(spans[i])).toString());
            spans[i].onClick(label);
            Intent next = shadowOf(a).getNextStartedActivity();
            // The clicked span's intent carries the key in its content extra; the same intent then
            // opens PolicyActivity, whose text must begin with the title on its own line.
            assertEquals(want[i][0], next.getStringExtra("content"));
            Activity p = Robolectric.buildActivity(PolicyActivity.class, next).setup().get();
            String text = ((TextView) p.findViewById(R.id.mTvContent)).getText().toString();
            assertTrue(text, text.startsWith(want[i][1] + "\n"));
        }
    }

    /** Clicks "get code" on a, runs the countdown service it starts; returns the code sent. */
    static String getCode(Activity a, PortalServer portal) {
        click(a, R.id.mTvGetCode);
        // Waits until a started service is recorded, then takes it off the queue.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TimeService.class.getName(), svc.getComponent().getClassName());
        // Robolectric only records startService, so the service is created and given one start
        // command here to run the countdown.
        Robolectric.buildService(TimeService.class, svc).create().startCommand(0, 0);
        // The code is taken from the portal's record for PHONE, not from the screen.
        return portal.smsCode(PHONE);
    }

    @Test
    public void smsLogin() throws Exception {
        PortalServer portal = TestEnv.newPortal();
        Activity a = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        // With no phone typed, the click stops at the empty-phone toast.
        click(a, R.id.mTvGetCode);
        assertEquals("手机号不能为空", toast());
        type(a, R.id.mEtPhone, PHONE);
        String code = getCode(a, portal);
        assertNotNull(code);
        TextView button = a.findViewById(R.id.mTvGetCode);
        // After 1.5 s of looper time the label reads 59s and the button is disabled; a further 60
        // s runs the count out, restoring 重新获取 and enabling the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("59s", button.getText().toString());
        assertFalse(button.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取", button.getText().toString());
        assertTrue(button.isEnabled());

        // Appending a digit gives a code that cannot match, so the portal answers with the
        // wrong-or-expired toast.
        type(a, R.id.mEtCode, code + "0");
        click(a, R.id.mTvLogin);
        waitFor(() -> "验证码错误或已过期".equals(toast()));
        type(a, R.id.mEtCode, code);
        click(a, R.id.mTvLogin);
        assertNotEquals("-1", enteredMain(a));
    }

    @Test
    public void resetPassword() throws Exception {
        PortalServer portal = TestEnv.newPortal();
        Activity a = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
        type(a, R.id.mEtPhone, PHONE);
        type(a, R.id.mEtPassword, "654321");
        type(a, R.id.mEtPassword2, "654321");
        click(a, R.id.mTvLogin);
        // The code is still empty, so the empty-field check fires before any request.
        assertEquals("手机号密码验证码不能为空", toast());
        type(a, R.id.mEtCode, getCode(a, portal));
        // With the code filled, a differing second password is caught next.
        type(a, R.id.mEtPassword2, "654320");
        click(a, R.id.mTvLogin);
        assertEquals("密码不一致", toast());
        type(a, R.id.mEtPassword2, "654321");
        click(a, R.id.mTvLogin);
        // The screen finishes once the portal accepts the reset.
        waitFor(a::isFinishing);
        // The new password now logs in, and the old PASSWORD is refused with RequestException.
        assertNotNull(GartaRo.i().userLogin(PHONE, "654321").accessToken);
        assertThrows(RequestException.class, () -> GartaRo.i().userLogin(PHONE, PASSWORD));
    }
}
