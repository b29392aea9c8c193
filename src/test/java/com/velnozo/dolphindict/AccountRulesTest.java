/*
 * Checks rules the account screens rest on: form checks that refuse input before any request is
 * sent, T's mapping of raw error messages to the toast a user sees, and the order in which
 * UserModule picks a device id. It borrows AccountJobsTest's helpers, whose press returns the
 * toast one click raised.
 */
package com.velnozo.dolphindict;

import static com.velnozo.dolphindict.AccountJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.velnozo.dolphindict.controller.user.*;
import com.velnozo.dolphindict.utils.*;
import io.paperdb.Paper;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Rules under the account jobs: form checks, T, device id. */
public class AccountRulesTest extends AppTestBase {

    @Test
    public void formsRefuseBadInputBeforeAsking() {
        EmailLoginActivity a = start(EmailLoginActivity.class);
        type(a, R.id.edit_username, "ann.mail.com");
        // A malformed address sets an error on the field and raises no toast, so press returns
        // null.
        assertNull(press(a, R.id.btn_login));
        assertEquals("邮箱格式不正确", ((TextView) a.findViewById(R.id.edit_username)).getError().toString());
        type(a, R.id.edit_username, "ann@mail.com");
        type(a, R.id.edit_password, "12345");
        // Five characters fall below the six-character minimum.
        assertEquals("密码至少需要6位", press(a, R.id.btn_login));
        RegisterActivity r = start(RegisterActivity.class);
        fill(r, "bob@mail.com", "secret1", "secret2");
        assertEquals("两次输入的密码不一致", press(r, R.id.btn_register));
        BindEmailActivity b = start(BindEmailActivity.class);
        fill(b, "bob@mail.com", "secret1", "secret2");
        assertEquals("两次输入的密码不一致", press(b, R.id.btn_register));
    }

    /**
     * Returns the toast raised while r runs, or null for none.
     */
    static String shown(Runnable r) {
        ShadowToast.reset();
        r.run();
        return toast();
    }

    @Test
    public void messagesAreTranslated() {
        // Each pair holds a thrown message and the toast it becomes; a message matching no known
        // case gets the generic text.
        String[][] thrown = {{"Token is expired, timeout", "登录超时，尝试自动登录"}, {"failed to connect to x", "网络错误，请检测网络"}, {"Boom", "未知错误"}};
        for (String[] t : thrown) assertEquals(t[1], shown(() -> T.Companion.showThrowableToast(new Exception(t[0]))));
        // An exception without a message raises no toast.
        assertNull(shown(() -> T.Companion.showThrowableToast(new Exception())));
        assertEquals("登录超时，请重新登录", shown(() -> T.Companion.showErrorToast("Token missing")));
        // A 140-character message is shown as is, while 141 characters give the generic text, so
        // 140 is the longest shown verbatim.
        String s140 = new String(new char[140]).replace('\0', 'a');
        assertEquals(s140, shown(() -> T.Companion.showErrorToast(s140)));
        assertEquals("未知错误", shown(() -> T.Companion.showErrorToast(s140 + "a")));
    }

    @Test
    public void deviceIdOrder() {
        Application c = RuntimeEnvironment.getApplication();
        // This ANDROID_ID is not accepted, so the id falls back to UniqueIDUtils.
        Secure.putString(c.getContentResolver(), Secure.ANDROID_ID, "0000");
        String unique = U.getDeviceId(c);
        assertEquals(new UniqueIDUtils(c).getUniqueId(), unique);
        Secure.putString(c.getContentResolver(), Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", U.getDeviceId(c));
        // Once the phone permission is granted, the telephony id comes before ANDROID_ID, except
        // for the refused value set next.
        shadowOf(c).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = c.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("000000");
        assertEquals("a1b2", U.getDeviceId(c));
        shadowOf(tm).setDeviceId("35824");
        assertEquals("35824", U.getDeviceId(c));
        // A device id saved in the Device book wins over every other source.
        Paper.book("Device").write("deviceId", "saved");
        assertEquals("saved", U.getDeviceId(c));
    }
}
