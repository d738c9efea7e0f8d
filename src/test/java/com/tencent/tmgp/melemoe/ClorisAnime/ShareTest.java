/*
 * Exercises ShareApiImpl's share panel and its direct shares to the WX and QQ apps, then feeds
 * back answers the way those apps would. Requests are read from started activities, and the panel
 * is found among the main activity's window views. Every callback result is recorded in answers as
 * its kind and platform, so tests compare the exact sequence; WX shows as platform 2 and QQ as 1.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.tencent.ysdk.framework.common.BaseRet;
import com.tencent.ysdk.module.share.ShareCallBack;
import com.tencent.ysdk.module.user.impl.wx.YSDKWXEntryActivity;
import com.tencent.ysdk.shell.libware.ui.res.Res;
import com.tencent.ysdk.shell.module.share.ShareApiImpl;
import com.tencent.ysdk.shell.module.share.impl.SharePanelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Share through ShareApiImpl, the panel, the WeChat / QQ hand-offs and their answers. */
public class ShareTest extends AppTestBase {
    /**
     * One entry per callback, e.g. "ok 2" for a WX success.
     */
    private final List<String> answers = new ArrayList<>();
    private ShareApiImpl api;

    private void start() {
        startApp();
        api = ShareApiImpl.getInstance();
        api.regShareCallBack(new ShareCallBack() {
            public void onSuccess(BaseRet r) { answers.add("ok " + r.platform); }
            public void onError(BaseRet r) { answers.add("error " + r.platform); }
            public void onCancel(BaseRet r) { answers.add("cancel " + r.platform); }
        });
    }

    /**
     * Idles first so that pending panel adds or removals take effect; null means no panel is
     * shown.
     */
    private SharePanelView panel() {
        idle();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(main.get().getWindowManager())).getViews()) {
            if (v instanceof SharePanelView) return (SharePanelView) v;
        }
        return null;
    }

    /**
     * Waits for and consumes the next started activity, and fails if it targets another package.
     */
    private static Intent started(String pkg) {
        Intent[] i = new Intent[1];
        await("a request to " + pkg, () -> (i[0] = nextStartedActivity()) != null);
        assertEquals(pkg, i[0].getPackage());
        return i[0];
    }

    /**
     * Echoes the request's wx_transaction so the SDK can match the answer to its pending share. An
     * errCode of 0 gives ok, -2 gives cancel and -4 gives error.
     */
    private static Intent wxAnswer(Intent req, int errCode) {
        return new Intent().putExtra("wx_callback", "onResp")
                .putExtra("wx_transaction", req.getStringExtra("wx_transaction"))
                .putExtra("wx_errCode", errCode);
    }

    @Test
    public void panelShareReachesWeChatAndItsAnswerTheCallbackOnce() {
        start();
        // A 600x300 image gives a 150x75 thumbnail, a quarter of each side.
        api.share(Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888), "title", "desc", "s");
        panel().findViewById(Res.id("com_tencent_ysdk_wx")).performClick();
        // The click must close the panel before the hand-off.
        assertNull("panel closed", panel());
        Intent req = started("com.tencent.mm");
        assertEquals("share", req.getStringExtra("wx_req_type"));
        assertTrue(new File(req.getStringExtra("wx_image_path")).isFile());
        byte[] thumb = req.getByteArrayExtra("wx_thumb_data");
        Bitmap t = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(150, t.getWidth());
        assertEquals(75, t.getHeight());
        assertEquals("title", req.getStringExtra("wx_title"));
        assertEquals("desc", req.getStringExtra("wx_description"));
        // Scene 0 is the friend share; the timeline share uses 1.
        assertEquals(0, req.getIntExtra("wx_scene", -1));
        Intent answer = wxAnswer(req, 0);
        // The same answer is delivered twice, yet only one "ok 2" results, so each transaction is
        // answered at most once.
        Robolectric.buildActivity(YSDKWXEntryActivity.class, answer).setup();
        Robolectric.buildActivity(YSDKWXEntryActivity.class, answer).setup();
        idle();
        assertEquals(List.of("ok 2"), answers);
    }

    @Test
    public void eachDirectShareHandsOneRequestToTheRightAppAndQQAnswersByActivityResult() throws Exception {
        start();
        Bitmap img = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        File icon = File.createTempFile("icon", ".png");
        Files.write(icon.toPath(), new byte[] {1, 2, 3});
        String iconUrl = icon.toURI().toString(), u = "http://game.example/s";
        Runnable[] calls = {
                () -> api.shareToWXFriend(img, "t", "c", "s"),
                () -> api.shareToWXTimeline(img, "t", "c", "s"),
                () -> api.shareURLToWXFriend(u, "t", "c", iconUrl, "s"),
                () -> api.shareURLToWXTimeline(u, "t", "c", iconUrl, "s"),
                () -> api.shareToQQFriend(img, "t", "c", "s"),
                () -> api.shareToQZone(img, "t", "c", "s"),
                () -> api.shareURLToQQFriend(u, "t", "c", iconUrl, "s"),
                () -> api.shareURLToQZone(u, "t", "c", iconUrl, "s")};
        List<Integer> codes = new ArrayList<>();
        for (int n = 0; n < calls.length; n++) {
            calls[n].run();
            // Indexes 0 to 3 go to WX and 4 to 7 go to QQ. An n%4 of 2 or 3 marks the URL shares,
            // and odd n marks the timeline or QZone form; for example, n=7 is shareURLToQZone.
            boolean wx = n < 4, url = n % 4 >= 2, second = n % 2 == 1;
            Intent i = started(wx ? "com.tencent.mm" : "com.tencent.mobileqq");
            // Each call must start exactly one activity.
            assertNull("one request", nextStartedActivity());
            String p = wx ? "wx_" : "";
            assertEquals("t", i.getStringExtra(p + "title"));
            assertEquals("c", i.getStringExtra(wx ? "wx_description" : "summary"));
            assertEquals(url ? u : null, i.getStringExtra(wx ? "wx_url" : "target_url"));
            String image = i.getStringExtra(wx ? "wx_image_path" : "image_url");
            // Image shares write a file. WX URL shares carry the icon file's bytes as the
            // thumbnail, while QQ URL shares pass the icon URL unchanged.
            if (!url) {
                assertTrue(new File(image).isFile());
            } else if (wx) {
                assertArrayEquals(new byte[] {1, 2, 3}, i.getByteArrayExtra("wx_thumb_data"));
            } else {
                assertEquals(iconUrl, image);
            }
            if (wx) {
                assertEquals(second ? 1 : 0, i.getIntExtra("wx_scene", -1));
            } else {
                assertTrue(i.getAction().endsWith(second ? "QZONE" : "QQ"));
                // QQ requests are started for a result, and their request codes are kept for the
                // answers below.
                codes.add(shadowOf(main.get()).getNextStartedActivityForResult().requestCode);
            }
        }
        // The first QQ request answers OK and the second cancelled. Code 1 matches no request and
        // adds nothing, and the unanswered WX shares add nothing either.
        api.onActivityResult(codes.get(0), Activity.RESULT_OK, null);
        api.onActivityResult(codes.get(1), Activity.RESULT_CANCELED, null);
        api.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(List.of("ok 1", "cancel 1"), answers);
    }

    @Test
    public void screenshotShareShowsThePanelWithTheScreenshotAndForumEntry() {
        start();
        // Without a capturer, the capture fails at once with "error 0".
        api.captureScreen();
        assertEquals(List.of("error 0"), answers);
        Bitmap shot = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        api.setScreenCapturer(() -> shot);
        api.captureScreen();
        SharePanelView panel = panel();
        ImageView iv = panel.findViewById(Res.id("com_tencent_ysdk_screenshot"));
        // The panel shows the very bitmap the capturer returned.
        assertSame(shot, ((BitmapDrawable) iv.getDrawable()).getBitmap());
        View bbs = panel.findViewById(Res.id("com_tencent_ysdk_bbs"));
        assertEquals(View.VISIBLE, bbs.getVisibility());
        // The bbs entry closes the panel, starts no activity and reports another error on platform
        // 0.
        bbs.performClick();
        assertNull(panel());
        assertNull(nextStartedActivity());
        assertEquals(List.of("error 0", "error 0"), answers);
    }

    @Test
    public void backdropTapClosesQuietlyAndWeChatCancelOrErrorReachTheCallback() {
        start();
        api.share(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "t", "c", "s");
        SharePanelView panel = panel();
        // The bbs entry is hidden for a plain image share.
        assertEquals(View.GONE, panel.findViewById(Res.id("com_tencent_ysdk_bbs")).getVisibility());
        // Tapping the backdrop closes the panel with no toast, no hand-off and no callback.
        panel.performClick();
        assertNull(panel());
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(nextStartedActivity());
        Bitmap img = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        api.shareToWXFriend(img, "t", "c", "s");
        Intent first = started("com.tencent.mm");
        api.shareToWXTimeline(img, "t", "c", "s");
        Intent second = started("com.tencent.mm");
        // The answers arrive out of order: -2 on the second share gives "cancel 2" and -4 on the
        // first gives "error 2". A repeat on the first returns false because that share was
        // already answered.
        assertTrue(api.checkWXCallBack(wxAnswer(second, -2)));
        assertTrue(api.checkWXCallBack(wxAnswer(first, -4)));
        assertFalse(api.checkWXCallBack(wxAnswer(first, 0)));
        // With activity checks on, starts to the uninstalled mm and mobileqq packages fail to
        // resolve, so both shares report errors.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        api.shareToWXFriend(img, "t", "c", "s");
        api.shareToQQFriend(img, "t", "c", "s");
        assertEquals(List.of("cancel 2", "error 2", "error 2", "error 1"), answers);
    }
}
