/*
 * Runs a WX login against the stub backend in different real-name modes and drives the SDK's
 * real-name and anti-addiction screens. wxLogin asks the SDK to log in and reads the transaction
 * from the intent it starts. It then builds YSDKWXEntryActivity with an onResp that echoes that
 * transaction, a code, and an open id derived from the code, and the game's login notify is stored
 * in ret. In LEGACY mode the login opens RegisterRealNameActivity, where the tests cover the form
 * checks, the result dialog and the back key. In VISITOR mode an alert offers a choice between
 * visitor and register, and a minor registered beforehand gets a notice before the login
 * completes.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;

import com.tencent.tmgp.melemoe.ClorisAnime.stub.BackendServer.RealNameMode;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;
import com.tencent.ysdk.shell.libware.encrypt.SHA;
import com.tencent.ysdk.shell.libware.ui.res.Res;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.realName.impl.RegisterRealNameActivity;
import com.tencent.ysdk.shell.module.user.UserApi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** The real-name page on a 1200 login and the anti-addiction login rules, from a WX login. */
public class RealNameTest extends AppTestBase {
    /** A valid GB 11643 number of someone born 2020-01-01 (under 18). */
    private static final String MINOR_ID = "110101202001011231";
    /**
     * Set by the listener and polled by await, so it is volatile.
     */
    private volatile UserLoginRet ret;

    /** Plays WeChat's answer to the login; the result arrives in ret. */
    private void wxLogin(String code) {
        // main is null until startApp runs, so a second login in the same test reuses the running
        // app.
        if (main == null) {
            startApp();
        }
        UserApi.getInstance().setUserListener(new UserListener() {
            public void OnLoginNotify(UserLoginRet r) { ret = r; }
            public void OnWakeupNotify(WakeupRet r) { }
            public void OnRelationNotify(UserRelationRet r) { }
        });
        UserApi.getInstance().login(ePlatform.WX);
        idle();
        Intent req = nextStartedActivity();
        assertEquals("com.tencent.mm", req.getPackage());
        // The callback extras copy a successful onResp, with errCode 0. They echo the request's
        // wx_transaction and carry the code and its open id.
        Robolectric.buildActivity(YSDKWXEntryActivity.class, new Intent()
                .putExtra("wx_callback", "onResp").putExtra("wx_errCode", 0)
                .putExtra("wx_transaction", req.getStringExtra("wx_transaction"))
                .putExtra("wx_code", code).putExtra("wx_openId", openId(code))).setup();
    }

    private static String openId(String code) {
        // The open id is "wx_" followed by the SHA digest of the code. Each code therefore always
        // maps to the same open id, which lets a test register an identity before logging in.
        return "wx_" + new SHA().digest(code);
    }

    private RegisterRealNameActivity openPage() {
        wxLogin("c1");
        Intent[] page = new Intent[1];
        // The register page starts asynchronously after the login, so the test polls for it and
        // checks its class before building it.
        await("register page", () -> (page[0] = nextStartedActivity()) != null);
        assertEquals(RegisterRealNameActivity.class.getName(), page[0].getComponent().getClassName());
        return Robolectric.buildActivity(RegisterRealNameActivity.class, page[0]).setup().get();
    }

    private static void click(android.app.Activity a, String id) {
        // Idles after the click so that any work the click posted runs before the test checks the
        // result.
        a.findViewById(Res.id(id)).performClick();
        idle();
    }

    /** The text of the open result dialog's description, once the server answered. */
    private static String awaitResult(String what) {
        // Only a showing dialog that has the real-name confirm button counts. This keeps the
        // agreement webview dialog from satisfying the wait.
        await(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(Res.id("com_tencent_ysdk_real_name_dialog_confirm")) != null);
        return ((android.widget.TextView) ShadowDialog.getLatestDialog()
                .findViewById(Res.id("com_tencent_ysdk_real_name_dialog_tips_des"))).getText().toString();
    }

    @Test
    public void registerPageChecksFormAndCompletesLogin() {
        backend.realNameMode = RealNameMode.LEGACY;
        RegisterRealNameActivity page = openPage();
        // No login result is delivered while the page is open.
        assertNull(ret);
        // Submitting an empty form shows a toast asking for the name. With a name filled in, the
        // next submit asks for the identity type, and list item 1 is chosen.
        click(page, "com_tencent_ysdk_real_name_act_commit");
        assertEquals(page.getString(Res.string("com_tencent_ysdk_real_name_name")), ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(Res.id("com_tencent_ysdk_real_name_act_name"))).setText("张三");
        click(page, "com_tencent_ysdk_real_name_act_commit");
        assertEquals(page.getString(Res.string("com_tencent_ysdk_real_name_identity_type")), ShadowToast.getTextOfLatestToast());
        click(page, "com_tencent_ysdk_real_name_act_identity_type");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // The agreement link opens a dialog with a webview that loads the bundled agreement asset.
        click(page, "com_tencent_ysdk_real_name_act_agreement");
        WebView web = ShadowDialog.getLatestDialog().findViewById(Res.id("com_tencent_ysdk_real_name_webview_dialog_webview"));
        assertEquals("file:///android_asset/com_tencent_ysdk_real_name_agreement.html", shadowOf(web).getLastLoadedUrl());
        ((android.widget.CheckBox) page.findViewById(Res.id("com_tencent_ysdk_real_name_agreement_check_box"))).setChecked(true);
        EditText id = page.findViewById(Res.id("com_tencent_ysdk_real_name_act_identity_num"));
        // This number differs from MINOR_ID only in its last digit, and the server's reply shows
        // the invalid-id text.
        id.setText("110101202001011230");
        click(page, "com_tencent_ysdk_real_name_act_commit");
        assertEquals(page.getString(Res.string("com_tencent_ysdk_real_name_fail_invalid_id")), awaitResult("flag 3"));
        Dialog result = ShadowDialog.getLatestDialog();
        // Confirming a failure closes the dialog but leaves the page open for another try.
        result.findViewById(Res.id("com_tencent_ysdk_real_name_dialog_confirm")).performClick();
        assertFalse(result.isShowing());
        assertFalse(page.isFinishing());
        id.setText(MINOR_ID);
        click(page, "com_tencent_ysdk_real_name_act_commit");
        // The success reply reuses the same dialog object. Confirming it delivers ret 0 and
        // finishes the page.
        await("success", () -> result.isShowing());
        result.findViewById(Res.id("com_tencent_ysdk_real_name_dialog_confirm")).performClick();
        await("login", () -> ret != null);
        assertEquals(0, ret.ret);
        assertTrue(page.isFinishing());
        assertEquals(openId("c1"), UserApi.getInstance().getLoginRecord().open_id);
        assertEquals(0, UserApi.getInstance().getLoginRecord().ret);
    }

    @Test
    public void backBeforeSuccessGives3101() {
        backend.realNameMode = RealNameMode.LEGACY;
        RegisterRealNameActivity page = openPage();
        // Pressing back before any success ends the login with flag 3101, and the stored record
        // has ret 1.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        await("login", () -> ret != null);
        assertEquals(3101, ret.flag);
        assertEquals(1, UserApi.getInstance().getLoginRecord().ret);
    }

    private AlertDialog awaitAlert() {
        await("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void visitorChoiceRechecksAndLogsInAsVisitor() {
        backend.realNameMode = RealNameMode.VISITOR;
        wxLogin("c2");
        // The negative button chooses visitor, which gives ret 0 and puts anti-addiction in
        // visitor state.
        awaitAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("login", () -> ret != null);
        assertEquals(0, ret.ret);
        assertTrue(AntiAddictionApi.getInstance().isVisitorState());
        assertEquals(openId("c2"), UserApi.getInstance().getLoginRecord().open_id);

        // Clears the logs, the alert shadow and ret, so the alert, stat line and result checked
        // next all come from the second login.
        ShadowLog.clear();
        ShadowAlertDialog.reset();
        ret = null;
        wxLogin("c5");
        awaitAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("next login", () -> ret != null);
        // The positive choice on that second login logs loginIsVisitor=0.
        assertTrue(logs("YSDK_STAT").stream().anyMatch(l -> l.contains("loginIsVisitor=0")));
    }

    @Test
    public void registerChoiceGives3103() {
        backend.realNameMode = RealNameMode.VISITOR;
        wxLogin("c3");
        // The positive button chooses register, which gives flag 3103 and no visitor state.
        awaitAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("login", () -> ret != null);
        assertEquals(3103, ret.flag);
        assertFalse(AntiAddictionApi.getInstance().isVisitorState());
    }

    @Test
    public void refusedVisitorRecheckGives3101() {
        backend.realNameMode = RealNameMode.VISITOR;
        // When the server refuses the visitor recheck, choosing visitor gives flag 3101 and the
        // dialog is closed.
        backend.realName.visitorAllowed = false;
        wxLogin("c4");
        awaitAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await("login", () -> ret != null);
        assertEquals(3101, ret.flag);
        assertFalse(AntiAddictionApi.getInstance().isVisitorState());
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void minorGetsInstructionBeforeLogin() throws Exception {
        // Registers MINOR_ID for openId("c5") by posting a form straight to the stub backend
        // before the login, so the login finds a registered minor.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/realname/register").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("real_name=a&cert_id=" + MINOR_ID + "&open_id=" + openId("c5")).getBytes());
        assertEquals(200, c.getResponseCode());
        wxLogin("c5");
        AlertDialog tip = awaitAlert();
        // The alert carries the under-18 notice. ret stays null until its positive button is
        // pressed.
        assertTrue(shadowOf(tip).getMessage().toString().contains("未满18周岁"));
        assertNull(ret);
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("login", () -> ret != null);
        assertEquals(0, ret.ret);
        assertEquals(openId("c5"), UserApi.getInstance().getLoginRecord().open_id);
    }
}
