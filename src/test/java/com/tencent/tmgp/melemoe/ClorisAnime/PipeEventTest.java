/*
 * Checks what PipeEventHandler.dispatchEvent does for event codes 1, 16, 302 and 402, and how
 * YSDKPlayer caches the nickname and head image per open id. freeLogin installs both listeners and
 * dispatches a free-login event. It then shows that nothing arrives until the main activity's next
 * resume, which brings a wakeup, a login notify and one inner-login callback. The player test
 * serves the head image from the stub backend and counts requests, which separates cache hits from
 * fetches.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.tencent.ysdk.shell.framework.YSDKPlayer;
import com.tencent.ysdk.shell.module.sandbox.SandboxConfig;
import com.tencent.ysdk.shell.module.sandbox.pipe.PipeEventHandler;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.impl.freelogin.FreeLoginUserApiImpl;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** Pipe events (PipeEventHandler.dispatchEvent, free login) and the player info cache (YSDKPlayer). */
public class PipeEventTest extends AppTestBase {
    /**
     * Holds the game listener's notifies in arrival order. The wakeup comes first and the login
     * second.
     */
    private final List<Object> game = new ArrayList<>();
    /**
     * Holds the results of the inner login listener. One result is expected per free login.
     */
    private final List<UserLoginRet> inner = new ArrayList<>();

    /** Event 16 with a QQ login info, then the main activity resumes; returns the login result. */
    private UserLoginRet freeLogin() {
        UserApi.getInstance().setUserListener(new UserListener() {
            public void OnLoginNotify(UserLoginRet ret) { game.add(ret); }
            public void OnWakeupNotify(WakeupRet ret) { game.add(ret); }
            public void OnRelationNotify(UserRelationRet ret) { }
        });
        UserApi.getInstance().addUserInnerLoginListener(inner::add);
        Map<String, String> p = new HashMap<>();
        p.put("loginInfo", "{\"platform\":\"qq\",\"openid\":\"O1\",\"access_token\":\"at\","
                + "\"pay_token\":\"pt\",\"pf_key\":\"pk\"}");
        p.put("sessionId", "s1");
        // dispatchEvent returns null for the event. Idling shows that nothing is notified before a
        // resume.
        assertNull(PipeEventHandler.dispatchEvent(16, p));
        idle();
        assertTrue(game.isEmpty());
        main.pause().resume();
        // The wait needs both game notifies and the single inner result, so the login at index 1
        // is complete when it is returned.
        await("free login", () -> game.size() == 2 && inner.size() == 1);
        return (UserLoginRet) game.get(1);
    }

    @Test
    public void freeLoginEventLogsInOnNextMainResume() {
        startApp();
        UserLoginRet ret = freeLogin();
        assertEquals("O1", ((WakeupRet) game.get(0)).open_id);
        assertEquals(0, ret.ret);
        // Login info whose platform is "qq" gives platform 1.
        assertEquals(1, ret.platform);
        assertEquals("O1", ret.open_id);
        assertSame(ret, inner.get(0));
        assertEquals("s1", SandboxConfig.getSessionId());
        assertTrue(FreeLoginUserApiImpl.getInstance().isHasLogin());
        assertEquals("O1", UserApi.getInstance().getLoginRecord().open_id);
    }

    @Test
    public void otherEventsMarkSandboxOnlyLogOrStartQQLogin() {
        startApp();
        Map<String, String> p = new HashMap<>();
        // Event 1 with an empty map is still enough to mark the sandbox environment.
        assertNull(PipeEventHandler.dispatchEvent(1, p));
        assertTrue(SandboxConfig.isSandboxEnv());
        // An empty loginInfo only logs "loginInfo is null". The resume below shows that no login
        // follows.
        p.put("loginInfo", "");
        assertNull(PipeEventHandler.dispatchEvent(16, p));
        assertTrue(logs("pipe_handler").contains("loginInfo is null"));
        // Event 302 starts no activity.
        assertNull(PipeEventHandler.dispatchEvent(302, p));
        main.pause().resume();
        assertFalse(FreeLoginUserApiImpl.getInstance().isHasLogin());
        assertNull(nextStartedActivity());
        // Event 402 starts the QQ login intent. The intent appears asynchronously, so the test
        // polls until an activity has been started.
        assertNull(PipeEventHandler.dispatchEvent(402, p));
        Intent[] qq = new Intent[1];
        await("QQ login", () -> (qq[0] = nextStartedActivity()) != null);
        assertEquals("com.tencent.mobileqq.action.YSDK_LOGIN", qq[0].getAction());
        assertEquals("com.tencent.mobileqq", qq[0].getPackage());
    }

    @Test
    public void playerCachesInfoAndHeadOfLoggedInOpenId() {
        startApp();
        freeLogin();
        AtomicInteger hits = new AtomicInteger();
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUl"
                + "EQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
        // The route returns the same image bytes on every call. hits counts each request the
        // player makes.
        backend.route("/head.png", (form, body) -> {
            hits.incrementAndGet();
            return png;
        });
        String url = "http://localhost:18080/head.png";
        YSDKPlayer player = YSDKPlayer.getInstance();
        player.setPlayerInfo("O1", "Nick", url);
        assertEquals("Nick", player.getNickname("O1"));
        ImageView a = new ImageView(main.get());
        ImageView b = new ImageView(main.get());
        main.get().setContentView(a);
        // The test attaches b next to a, so both image views are in the activity's content.
        main.get().addContentView(b, new android.view.ViewGroup.LayoutParams(1, 1));
        player.setHeadBitmapToImgView(a);
        await("head", () -> a.getDrawable() != null);
        // The second view gets the same Bitmap object with no new request, so hits stays at 1.
        player.setHeadBitmapToImgView(b);
        await("cached head", () -> b.getDrawable() != null);
        assertEquals(1, hits.get());
        assertSame(((BitmapDrawable) a.getDrawable()).getBitmap(),
                ((BitmapDrawable) b.getDrawable()).getBitmap());
        // Info for open id O2, which is not the logged-in user, leaves its nickname empty. Setting
        // O1 again then makes the next head request fetch again, so hits becomes 2.
        player.setPlayerInfo("O2", "Other", url);
        assertEquals("", player.getNickname("O2"));
        player.setPlayerInfo("O1", "Nick", url);
        player.setHeadBitmapToImgView(a);
        await("head fetched again", () -> hits.get() == 2);
        // After logout, getNickname returns an empty string even for O1.
        player.logout();
        assertEquals("", YSDKPlayer.getInstance().getNickname("O1"));
    }
}
