/*
 * Exercises the settings screen and the services behind it under Robolectric against
 * ApiStubServer. It covers cache clearing, theme, feedback, upgrade download and install, sharing
 * with its permission check and free-plan reward, the about and web screens, image upload, and the
 * word and user stores, and ends with the credential-expiry and query rules. Small helpers confirm
 * the latest dialog and idle the main looper, and take the next started intent, which removes it
 * so later checks see the following start.
 */
package com.velnozo.dolphindict;

import static android.support.v7.app.AppCompatDelegate.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import com.bilibili.socialize.share.core.SocializeMedia;
import com.google.gson.JsonParser;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.velnozo.dolphindict.business.manager.UserManager;
import com.velnozo.dolphindict.business.module.*;
import com.velnozo.dolphindict.controller.*;
import com.velnozo.dolphindict.helper.UpgradeHelper;
import com.velnozo.dolphindict.stub.ApiStubServer;
import com.velnozo.dolphindict.utils.*;
import io.paperdb.Paper;
import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import kotlin.Unit;
import okhttp3.*;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

/** Settings, feedback, upgrades, sharing, about, upload and the stores, and the rules they rest on. */
public class ServicesTest extends AppTestBase {

    static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The positive button's work may be posted to the main looper, so it is run before returning.
     */
    static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Depth-first search that returns the first view of class c, v itself included, or null.
     */
    static <V> V find(View v, Class<V> c) {
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void settingsRowsCacheThemeAbout() throws Exception {
        // A device account that is not bound shows the bind row and hides the password row.
        new UserManager().save(1, "t", 0, "device", false);
        SettingsActivity a = settings();
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_bind_email).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.text_update_password).getVisibility());
        // 1536 bytes is 1536 / 1024 = 1.5 KB, shown with two decimals in the confirm message.
        Files.write(new File(a.getCacheDir(), "c").toPath(), new byte[1536]);
        click(a, R.id.text_clear_cache);
        assertTrue(text(dialog().findViewById(android.R.id.message)).contains("1.50KB"));
        ok();
        // The test polls because removal may finish after ok returns.
        waitFor(() -> a.getCacheDir().list().length == 0);
        click(a, R.id.text_clear_cache);
        // With nothing left, the row raises a toast instead of opening a dialog.
        assertEquals(a.getString(R.string.settings_no_cache), toast());
        click(a, R.id.text_market);
        assertEquals("market://details?id=com.velnozo.dolphindict", next(a).getDataString());
        click(a, R.id.text_theme);
        // Item 1 picks night mode: it is stored in the theme book, applied app-wide, and
        // MainActivity is started again.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(MODE_NIGHT_YES, (int) Paper.book("theme").read("night-mode"));
        assertEquals(MODE_NIGHT_YES, getDefaultNightMode());
        assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
        click(a, R.id.text_theme);
        dialog().getListView().performItemClick(null, 0, 0);
        assertEquals(MODE_NIGHT_NO, getDefaultNightMode());
        // Takes the restart intent off the queue so the next check sees the about screen.
        next(a);
        click(a, R.id.text_about);
        assertEquals(AboutActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void feedbackSendsEmailAndId() throws Exception {
        UserManager u = new UserManager();
        u.save(7, "t", 0, "email", true);
        // The profile email is what the feedback request sends alongside the user id.
        u.updateProfile(null, null, 0, null, null, "me@mail.example", false, false);
        SettingsActivity a = settings();
        click(a, R.id.text_feedback);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Nice");
        ok();
        waitFor(() -> a.getString(R.string.feedback_success).equals(toast()));
        // JSON elements compare by content, so the server must have recorded exactly these three
        // fields.
        assertEquals(JsonParser.parseString("{content:'Nice',email:'me@mail.example',userId:7}"), ApiStubServer.feedback().get(0));
    }

    @Test
    public void upgradeInstallsSilentQuiet() throws Exception {
        SettingsActivity a = settings();
        click(a, R.id.text_check_upgrade);
        waitFor(() -> dialog() != null);
        // The dialog appears once the version reply arrives, titled with the new version.
        assertEquals("1.1.0", text(dialog().findViewById(R.id.alertTitle)));
        ok();
        DownloadManager.Request r = shadowOf(a.getSystemService(DownloadManager.class)).getRequest(0);
        assertTrue(shadowOf(r).getUri().toString().endsWith("/download/dolphindict-1.1.0.apk"));
        shadowOf(r).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast for download id 0, now marked successful, leads to an install
        // intent for the apk.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        ShadowLooper.idleMainLooper();
        assertEquals("application/vnd.android.package-archive", next(a).getType());
        // An unreachable address makes both checks fail: one raises a toast and the other stays
        // quiet. The extra sleep and idle give a late toast time to show before counting.
        System.setProperty("dolphindict.api", "http://localhost:1");
        new UpgradeHelper(a).checkNewVersion(true);
        new UpgradeHelper(a).checkNewVersion(false);
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void shareDialogRewardPrompt() throws Exception {
        assertTrue(await(UserModule.Companion.login("dev-share", "key", "device")));
        SettingsActivity a = settings();
        String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};
        click(a, R.id.text_share);
        // Denying the second permission makes the whole request fail, so there is a toast and no
        // share dialog.
        a.getSupportFragmentManager().findFragmentByTag(RxPermissions.RequestFragment.class.getName())
                .onRequestPermissionsResult(42, perms, new int[]{0, -1});
        assertEquals(a.getString(R.string.permission_got_failed), toast());
        assertNull(dialog());
        shadowOf(a.getApplication()).grantPermissions(perms);
        click(a, R.id.text_share);
        // Granted permissions open exactly one dialog with all five targets.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog d = dialog();
        for (int id : new int[]{R.id.share_wechat, R.id.share_moment, R.id.share_weibo, R.id.share_qq, R.id.share_qq_zone}) {
            assertEquals(View.VISIBLE, d.findViewById(id).getVisibility());
        }
        d.findViewById(R.id.share_weibo).performClick();
        // Weibo sharing fails here and reports it by toast.
        assertEquals(a.getString(R.string.share_failed), toast());
        // A settings screen started with the flag set shows a dialog without the WeChat row but
        // with the Moments row.
        SettingsActivity.Companion.startFor(a, true);
        Robolectric.buildActivity(SettingsActivity.class, next(a)).setup();
        assertEquals(View.GONE, dialog().findViewById(R.id.share_wechat).getVisibility());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.share_moment).getVisibility());
        // The account starts on the limited free plan, and a successful Moments share lifts the
        // limit on the server.
        assertTrue(UserModule.Companion.isFreePlanLimited());
        new SettingsActivity.ShareCallback(a).onSuccess(SocializeMedia.WEIXIN_MONMENT, 0);
        waitFor(() -> {
            // The user is fetched again on every poll, since the lifted limit only shows once it
            // is fetched.
            UserModule.Companion.fetchUser().subscribe();
            return !UserModule.Companion.isFreePlanLimited();
        });
        MainFragment home = new MainFragment();
        a.getSupportFragmentManager().beginTransaction().add(home, "home").commitNow();
        // When clicked, both listeners record their key as true in the fragment's book.
        new NotifyShareCloseListener(home, "share_a").onClick(dialog(), 0);
        new NotifyShareConfirmListener(home, "share_b").onClick(dialog(), 0);
        assertTrue(home.getBook().read("share_a", false) && home.getBook().read("share_b", false));
        // Only the WeChat row is hidden in that dialog; QQ stays.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.share_qq).getVisibility());
    }

    @Test
    public void aboutAndWeb() {
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本 1.0", text(a.findViewById(R.id.text_version)));
        click(a, R.id.layout_email);
        // The email row starts a chooser wrapping the send intent, addressed to the site's email
        // string.
        Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{a.getString(R.string.email_site)}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(a, R.id.layout_website);
        WebActivity w = Robolectric.buildActivity(WebActivity.class, next(a)).setup().get();
        WebView web = find(w.findViewById(R.id.container), WebView.class);
        ShadowWebView sw = shadowOf(web);
        // The web screen loads the address shown on the about screen.
        assertEquals(text(a.findViewById(R.id.text_set_websit)), sw.getLastLoadedUrl());
        sw.getWebChromeClient().onReceivedTitle(web, "Site");
        Toolbar bar = w.findViewById(R.id.toolbar);
        // The page title received by the chrome client becomes the toolbar title.
        assertEquals("Site", bar.getTitle());
        sw.pushEntryToHistory("a");
        sw.pushEntryToHistory("b");
        // With history present, the back icon goes back a page and keeps the screen open; the
        // toolbar's navigation button then finishes it.
        click(w, R.id.image_back);
        assertEquals(1, sw.getGoBackInvocations());
        assertFalse(w.isFinishing());
        find(bar, ImageButton.class).performClick();
        assertTrue(w.isFinishing());
    }

    @Test
    public void uploadReturnsKey() throws Exception {
        File file = new File(MApplication.instance.getFilesDir(), "p.jpg");
        Files.write(file.toPath(), "img".getBytes());
        // initOss fetches upload credentials from the server, so the test waits until they are
        // unexpired.
        AliOssHelper.INSTANCE.initOss();
        waitFor(() -> !AliOssHelper.INSTANCE.isStsExpired());
        String[] key = {null};
        // The callbacks are Kotlin functions returning Unit; an error is written into the same
        // slot with a prefix, which the assertion message then shows.
        AliOssHelper.INSTANCE.uploadImage(file, k -> { key[0] = k; return Unit.INSTANCE; }, e -> { key[0] = "error " + e; return Unit.INSTANCE; }, null);
        waitFor(() -> key[0] != null);
        // Uploaded keys sit under images/common/.
        assertTrue(key[0], key[0].startsWith("images/common/"));
        Request get = new Request.Builder().url(System.getProperty("dolphindict.api") + "/" + key[0]).build();
        // The server returns the object at its key, proving that the bytes arrived.
        assertEquals("img", new OkHttpClient().newCall(get).execute().body().string());
    }

    @Test
    public void wordStore() throws Exception {
        DictModuleWordsImpl d = DictModuleWordsImpl.INSTANCE;
        d.saveWord("Cherry");
        d.saveWord("apple");
        d.saveWord("banana");
        d.markWordDeleted("banana");
        // Listing by wordLow sorts case-insensitively and leaves out the word marked deleted.
        assertEquals(Arrays.asList("apple", "Cherry"), d.getSavedWord(0, 10, "wordLow").blockingFirst());
        // Arguments (1, 1) return the second entry alone.
        assertEquals(Arrays.asList("Cherry"), d.getSavedWord(1, 1, "wordLow").blockingFirst());
        assertTrue(d.isWordSaved("Cherry") && !d.isWordSaved("banana"));
    }

    @Test
    public void userStore() throws Exception {
        UserManager u = new UserManager();
        await(UserModule.Companion.login("dev-user", "secret-key", "device"));
        assertTrue(u.isLoggedIn());
        assertEquals(Arrays.asList("device", "dev-user", "secret-key"), Arrays.asList(u.getTokenType(), u.getUsername(), u.getPassword()));
        // The password is not kept in plain text in the user book.
        assertFalse(Paper.book("paper_book_user_info").read("password").toString().contains("secret"));
        u.updateProfile("h.png", "a%20b", 1, "2000-01-01", "123", "e@mail.example", true, true);
        u.updateProfile(null, null, 2, null, null, null, false, false);
        // Null fields keep their earlier values while sex and the shared flag take the new ones,
        // and the nickname is URL-decoded from a%20b.
        assertEquals(Arrays.asList("a b", "h.png", "2000-01-01", "e@mail.example", 2, false),
                Arrays.asList(u.getNickname(), u.getHeadIcon(), u.getBirthday(), u.getEmail(), u.getSex(), u.getIsShared()));
        u.updateProfile(null, "a+b", 2, null, null, null, false, false);
        // A plus sign decodes to a space, as in form encoding.
        assertEquals("a b", u.getNickname());
        u.close();
        // close ends the session.
        assertFalse(u.isLoggedIn());
    }

    @Test
    public void rules() throws Exception {
        Field exp = AliOssHelper.class.getDeclaredField("expiration");
        exp.setAccessible(true);
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (long ms : new long[]{3600_000, 30_000, -30_000}) {
            exp.set(null, utc.format(new Date(System.currentTimeMillis() + ms)));
            // Credentials count as expired within 60 seconds of their expiry: an hour ahead is
            // fresh, while 30 seconds ahead and 30 seconds past are both expired.
            assertEquals(ms < 60_000, AliOssHelper.INSTANCE.isStsExpired());
        }
        Method q = BaseModule.class.getDeclaredMethod("appendQuery", String.class, String.class, Object.class);
        q.setAccessible(true);
        // appendQuery starts a query with ? and extends an existing one with &.
        assertEquals("a.json?k=1", q.invoke(CommonModule.INSTANCE, "a.json", "k", 1));
        assertEquals("a.json?x=1&k=v", q.invoke(CommonModule.INSTANCE, "a.json?x=1", "k", "v"));
    }
}
