/*
 * Walks the account management screen end to end. It logs in through the login screen, then opens
 * the management center from the floating control. There it binds an email, changes the password
 * and toggles auto-login. Finally it returns to the game and logs in again with the saved account.
 * Each step is driven by view id names through UnityHost's find, type and click helpers.
 */
package com.peldevik.overseas.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static standin.UnityHost.click;
import static standin.UnityHost.find;
import static standin.UnityHost.settle;
import static standin.UnityHost.type;

import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevel.XProject.MainActivity;
import com.peldevik.overseas.sdk.common.data.SdkUtils;
import com.peldevik.overseas.sdk.common.support.LocalStore;
import com.peldevik.overseas.sdk.login.core.LoginManager;
import com.peldevik.overseas.sdk.login.views.AccountManagementView;
import com.peldevik.overseas.sdk.utils.ResUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.SdkServer;
import standin.UnityHost;

@RunWith(RobolectricTestRunner.class)
public class AccountCenterTest {
    private SdkServer server;

    @After
    public void tearDown() {
        UnityHost.finishAll();
        server.stop();
    }

    /**
     * Finds a view by its id name and reads its text. It throws ClassCastException if the view is
     * not a TextView.
     */
    private static String text(String id) {
        return ((TextView) find(id)).getText().toString();
    }

    @Test
    public void bindsEmailChangesPasswordAndSavesAutoLogin() throws Exception {
        server = UnityHost.startServer();
        MainActivity activity = UnityHost.launch();
        activity.login(1);
        settle();
        click("cmge_login_btn");
        UnityHost.closeAd();
        LoginManager manager = LoginManager.getInstance();
        // The guest account's saved password is needed to fill in the old-password field.
        String oldPassword = manager.getLastAccount(activity).password;

        click("cmge_dragon_controller");
        assertTrue(UnityHost.top() instanceof ManagementCenterActivity);
        assertTrue(((ViewGroup) find("cmge_base_content")).getChildAt(0) instanceof AccountManagementView);

        // A malformed email is refused before any request.
        click("cmge_mc_bind_go");
        type("cmge_bind_email_edit", "player@");
        click("cmge_bind_email_confirm");
        assertEquals(activity.getString(ResUtil.getStringId(activity, "cmge_email_invalid")),
                ShadowToast.getTextOfLatestToast());
        type("cmge_bind_email_edit", "player@example.com");
        click("cmge_bind_email_confirm");
        // After confirming, the bound email shows on the management view, and opening the bind
        // entry again shows the bound page.
        assertEquals("player@example.com", text("cmge_mc_binded_email_txt"));
        click("cmge_mc_bind_go");
        assertEquals("player@example.com", text("cmge_bound_email_txt"));
        click("cmge_bound_email_ok");

        click("cmge_mc_modify_go");
        type("cmge_modify_old_edit", oldPassword);
        type("cmge_modify_new_edit", "newSecret9");
        click("cmge_modify_confirm");
        // The password change is written into the saved last account.
        assertEquals("newSecret9", manager.getLastAccount(activity).password);

        boolean auto = LocalStore.isAutoLogin(activity);
        // Each click flips the stored auto-login flag.
        click("cmge_mc_autologin_go");
        assertEquals(!auto, LocalStore.isAutoLogin(activity));

        // Back to the game; a new login with the saved account now needs the new password.
        UnityHost.top().onBackPressed();
        settle();
        assertTrue(UnityHost.top() instanceof MainActivity);
        // The saved account now holds the new password, so logging in again stays on MainActivity
        // with no login screen and yields a token.
        activity.login(1);
        UnityHost.closeAd();
        assertTrue(UnityHost.top() instanceof MainActivity);
        assertNotNull(SdkUtils.getToken(activity));
    }
}
