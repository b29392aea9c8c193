/*
 * Runs the account screens end to end under Robolectric against ApiStubServer: email, device,
 * Weibo and QQ login, registration, binding, password change, logout and the first sync after
 * login. The helpers type into fields, click while capturing the toast that click raises, and wait
 * for the next started activity, which a screen may start only after a reply reaches the main
 * looper. The LoginEvent counter only sees posts made while the test is registered on the default
 * EventBus.
 */
package com.velnozo.dolphindict;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.*;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.velnozo.dolphindict.business.manager.UserManager;
import com.velnozo.dolphindict.business.module.*;
import com.velnozo.dolphindict.business.objs.net.NetLearnWord;
import com.velnozo.dolphindict.controller.*;
import com.velnozo.dolphindict.controller.user.*;
import com.velnozo.dolphindict.event.LoginEvent;
import com.velnozo.dolphindict.service.SyncService;
import com.velnozo.dolphindict.stub.ApiStubServer;
import com.velnozo.dolphindict.utils.PaperBookNameProvider;
import io.paperdb.*;
import java.lang.reflect.Field;
import java.util.Map;
import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The account screens against the API stand-in. */
public class AccountJobsTest extends AppTestBase {
    /**
     * AccountRulesTest picks this alias up through its static import.
     */
    static final UserModule.Companion U = UserModule.Companion;
    /**
     * JUnit makes a new instance per test, so the count starts at zero in each.
     */
    int events;

    @Subscribe
    public void on(LoginEvent e) { events++; }

    /**
     * setup takes the activity through create, start and resume, so views and their click
     * listeners exist before a test touches them.
     */
    static <A extends Activity> A start(Class<A> c) { return Robolectric.buildActivity(c).setup().get(); }

    static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }

    /**
     * Resetting first makes the result the toast raised by this click, or null when the click
     * raised none.
     */
    static String press(Activity a, int id) {
        ShadowToast.reset();
        a.findViewById(id).performClick();
        return toast();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call reports the following
     * start.
     */
    static Class<?> next(Activity a) throws Exception {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return Class.forName(shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    static void waitToast(String s) throws Exception {
        waitFor(() -> s.equals(toast()));
    }

    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    /**
     * An empty email skips the username field, as updatePassword uses it.
     */
    static void fill(Activity a, String email, String pwd, String repeat) {
        if (!email.isEmpty()) type(a, R.id.edit_username, email);
        type(a, R.id.edit_password, pwd);
        type(a, R.id.edit_password_repeat, repeat);
    }

    @Test
    public void launchRefreshesTheUser() throws Exception {
        // The stored device session makes the splash take the logged-in path, which refreshes the
        // profile until the server's nickname arrives.
        await(U.login("dev-1", "key", "device"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        waitFor(() -> new UserManager().getNickname().equals("User1"));
    }

    @Test
    public void introShowsFiveSlidesThenSplash() throws Exception {
        IntroActivity a = start(IntroActivity.class);
        assertEquals(5, a.getSlides().size());
        a.onDonePressed(a.getSlides().get(4));
        assertEquals(SplashActivity.class, next(a));
    }

    @Test
    public void emailLogin() throws Exception {
        await(U.register("ann@mail.com", "secret1"));
        // Registering also logs in, so the session is dropped before the login screen opens, and
        // subscribing only now means just the screen's logins are counted.
        U.logout();
        EventBus.getDefault().register(this);
        EmailLoginActivity a = start(EmailLoginActivity.class);
        type(a, R.id.edit_username, "ann@mail.com");
        type(a, R.id.edit_password, "wrong12");
        press(a, R.id.btn_login);
        waitToast("用户名或密码错误");
        // After a rejected password the button is clickable again, so the form can be resent.
        assertTrue(a.findViewById(R.id.btn_login).isClickable());
        type(a, R.id.edit_password, "secret1");
        press(a, R.id.btn_login);
        assertEquals(InitActivity.class, next(a));
        // Only the successful login posted an event; the rejected one posted none.
        assertEquals(1, events);
        EventBus.getDefault().unregister(this);
        start(InitActivity.class);
        waitFor(() -> "ann@mail.com".equals(U.getEmail()));
        // Awaiting the call makes sure the server's record exists before it is read; it should
        // carry the address this session logged in with.
        await(CommonModule.INSTANCE.feedback(a, null, "Hi"));
        assertEquals("ann@mail.com", ApiStubServer.feedback().get(0).get("email").getAsString());
    }

    @Test
    public void registerFromTheLoginScreen() throws Exception {
        EmailLoginActivity l = start(EmailLoginActivity.class);
        press(l, R.id.text_register);
        assertEquals(RegisterActivity.class, next(l));
        RegisterActivity a = start(RegisterActivity.class);
        fill(a, "bob@mail.com", "secret1", "secret1");
        press(a, R.id.btn_register);
        assertEquals(InitActivity.class, next(a));
        // A second registration with the same address is refused by the server and reported by
        // toast.
        RegisterActivity taken = start(RegisterActivity.class);
        fill(taken, "bob@mail.com", "secret1", "secret1");
        press(taken, R.id.btn_register);
        waitToast("Email already registered");
    }

    @Test
    public void deviceLoginFromBothScreens() throws Exception {
        EmailLoginActivity a = start(EmailLoginActivity.class);
        press(a, R.id.login_device);
        assertEquals(InitActivity.class, next(a));
        int id = U.getUserId();
        assertEquals("device", U.getLoginType());
        U.logout();
        LoginActivity b = start(LoginActivity.class);
        press(b, R.id.btn_login_fast);
        assertEquals(InitActivity.class, next(b));
        // The same device id maps back to the same account, and the stored username is that device
        // id.
        assertEquals(id, U.getUserId());
        assertEquals(U.getDeviceId(b), new UserManager().getUsername());
    }

    @Test
    public void weiboAndQqThroughTheirStandIns() throws Exception {
        EmailLoginActivity a = start(EmailLoginActivity.class);
        // With no QQ package installed the icon carries a tint; a fresh screen after installing
        // com.tencent.mobileqq has none.
        assertNotNull(((ImageView) a.findViewById(R.id.image_qq)).getImageTintList());
        assertEquals("微博登录失败：client not installed", press(a, R.id.login_weibo));
        // The failed attempt adds no view to the content frame.
        assertEquals(1, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount());
        // The auth listener is driven directly with a token for uid 42, as a successful Weibo
        // authorisation would.
        a.new SelfWbAuthListener().onSuccess(new Oauth2AccessToken("42", "tok"));
        assertEquals(InitActivity.class, next(a));
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(a.getPackageManager()).installPackage(qq);
        EmailLoginActivity b = start(EmailLoginActivity.class);
        assertNull(((ImageView) b.findViewById(R.id.image_qq)).getImageTintList());
        assertEquals("QQ登录失败：client not installed", press(b, R.id.login_qq));
        // The QQ listener gets a reply carrying only an openid, which is enough for it to log in.
        b.new QQLoginListener().onComplete(new JSONObject().put("openid", "7"));
        assertEquals(InitActivity.class, next(b));
        assertEquals("third-party-qq", U.getLoginType());
    }

    @Test
    public void initPullsCollectionAndHistory() throws Exception {
        // Gives the server account a lookup of courage and one learning submission, so
        // InitActivity has a collection and a history to pull.
        DictModuleWordsImpl d = DictModuleWordsImpl.INSTANCE;
        await(U.login("dev-7", "key", "device"));
        await(d.fetchBWord("courage"));
        LearnModule l = LearnModule.INSTANCE;
        NetLearnWord w = await(l.getLearnWord(1, null));
        await(l.submitLearn(w.getWord(), 1, w.getRecordId(), 0, "x", 0));
        InitActivity a = start(InitActivity.class);
        assertEquals(MainActivity.class, next(a));
        // The service is built from the exact intent InitActivity started and runs its start
        // command with start id 1.
        Robolectric.buildService(SyncService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // apple is never saved locally here, so its presence shows that the collection came from
        // the server; courage must show up in the search history.
        waitFor(() -> d.isWordSaved("apple") && d.getSearchedWord(0, 9, "createTime").blockingFirst().contains("courage"));
        d.clearAll();
        assertTrue(d.getSavedWord(0, 9, "wordLow").blockingFirst().isEmpty() && d.getSearchedWord(0, 9, "createTime").blockingFirst().isEmpty());
    }

    @Test
    public void bindEmail() throws Exception {
        // A device login leaves the account unbound, so the settings screen offers binding.
        await(U.login("dev-8", "key", "device"));
        SettingsActivity s = start(SettingsActivity.class);
        press(s, R.id.text_bind_email);
        assertEquals(BindEmailActivity.class, next(s));
        BindEmailActivity a = start(BindEmailActivity.class);
        fill(a, "cat@mail.com", "secret1", "secret1");
        press(a, R.id.btn_register);
        waitFor(a::isFinishing);
        assertTrue(U.isBound());
        BindEmailActivity b = start(BindEmailActivity.class);
        fill(b, "cat2@mail.com", "secret1", "secret1");
        press(b, R.id.btn_register);
        // The account is already bound, so a second address is refused, and the username field is
        // enabled again afterwards.
        waitToast("Email already bound");
        assertTrue(b.findViewById(R.id.edit_username).isEnabled());
    }

    @Test
    public void updatePassword() throws Exception {
        await(U.register("dan@mail.com", "secret1"));
        SettingsActivity s = start(SettingsActivity.class);
        press(s, R.id.text_update_password);
        assertEquals(UpdatePasswordActivity.class, next(s));
        UpdatePasswordActivity a = start(UpdatePasswordActivity.class);
        fill(a, "", "secret2", "secret2");
        type(a, R.id.edit_old_password, "wrong12");
        press(a, R.id.btn_update);
        // A wrong old password is refused by toast, and the button becomes clickable again.
        waitToast("密码错误");
        assertTrue(a.findViewById(R.id.btn_update).isClickable());
        type(a, R.id.edit_old_password, "secret1");
        press(a, R.id.btn_update);
        waitToast("密码已修改");
        U.logout();
        // await fails on an error, so a successful login proves that the new password took effect.
        await(U.login("dan@mail.com", "secret2", "email"));
    }

    @Test
    public void logoutClearsSessionBooksAndWords() throws Exception {
        await(U.login("dev-10", "key", "device"));
        DictModuleWordsImpl.INSTANCE.saveWord("apple");
        // A key written to the default book should vanish on logout, along with the session and
        // the saved words.
        Book book = Paper.book(PaperBookNameProvider.Companion.getDefaultBookKey());
        book.write("k", 1);
        SettingsActivity s = start(SettingsActivity.class);
        press(s, R.id.text_logout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the dialog's positive button posted to the main looper before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertFalse(U.isLoggedIn());
        assertFalse(DictModuleWordsImpl.INSTANCE.isWordSaved("apple"));
        assertFalse(book.contains("k"));
        assertEquals(SplashActivity.class, next(s));
    }
}
