/*
 * Exercises the pay module on a started app. A QQ wakeup intent logs the user in, and after that
 * login the SDK calls the stub BillingService's init. Later recharge and buyGoods calls reach the
 * stub's pay, and its not-paid answer returns through the PayListener into rets. assertLastPay
 * waits for the nth result and checks the stub's last request. The other tests turn pay off,
 * destroy the activity, log in through free-login pipe event 16, or open a sandbox session with
 * event 1. They then check that pay is refused, or that it uses the sandbox offer id and key.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.tmgp.melemoe.ClorisAnime.stub.BillingService;
import com.tencent.ysdk.module.msgbox.MsgItem;
import com.tencent.ysdk.module.pay.PayItem;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.module.ModuleManager;
import com.tencent.ysdk.shell.module.pay.PayInterface;
import com.tencent.ysdk.shell.module.sandbox.SandboxConfig;
import com.tencent.ysdk.shell.module.sandbox.pipe.PipeEventHandler;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** Pay on the started app, through PayModule's public methods. */
public class PayTest extends AppTestBase {
    /**
     * This is a CopyOnWriteArrayList because the listener may add results while the test thread
     * polls the size inside await.
     */
    private final List<PayRet> rets = new CopyOnWriteArrayList<>();
    private final PayListener listener = rets::add;

    /**
     * Looks up the module registered as "pay" and casts it to the pay interface.
     */
    private static PayInterface pay() {
        return (PayInterface) ModuleManager.getInstance().getModuleByName("pay");
    }

    /** QQ wakes the main activity with its tokens; the login posts pay init. */
    private void qqLogin() {
        // The extras copy what QQ sends back on a wakeup. The pause and resume are needed because
        // the SDK reads the intent when the activity resumes.
        main.newIntent(new Intent(main.get(), MainActivity.class).putExtra("platformId", "qq_m")
                .putExtra("openid", "qq_open").putExtra("atoken", "at1").putExtra("ptoken", "pt1")
                .putExtra("pfKey", "pfk"));
        main.pause().resume();
        // The SDK posts billing init after the login, so the test waits until the stub has
        // recorded the call.
        await("billing init", () -> BillingService.getLastInit() != null);
    }

    /**
     * A fixed item whose fields give the "g1*10*2" and "Gem*Shiny" values that assertProductId
     * expects.
     */
    private static PayItem item() {
        PayItem item = new PayItem();
        item.id = "g1";
        item.name = "Gem";
        item.desc = "Shiny";
        item.price = 10;
        item.num = 2;
        return item;
    }

    /** The product id billing got holds the item, the app mode and a sig over the five sorted values. */
    private static void assertProductId(String productId, String key, String appMode) throws Exception {
        // Splits "k=v&k=v" into a map, cutting each pair at its first '='.
        Map<String, String> map = new HashMap<>();
        for (String pair : productId.split("&")) {
            map.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // The sig is computed from the five values sorted as strings and joined with no separator.
        // They are hashed with SHA-1 and written as 40 zero-padded lowercase hex digits. Map
        // equality also fails when a key is missing or extra.
        String[] values = {"g1*10*2", appMode, "Gem*Shiny", "meta", key};
        Arrays.sort(values);
        byte[] sha = MessageDigest.getInstance("SHA-1")
                .digest(String.join("", values).getBytes(StandardCharsets.UTF_8));
        assertEquals(Map.of("payitem", "g1*10*2", "appmode", appMode, "goodsmeta", "Gem*Shiny",
                "app_metadata", "meta", "sig", String.format("%040x", new BigInteger(1, sha))), map);
    }

    private void assertLastPay(int count, int type, String value) {
        // Waits until count results have arrived. It then idles so that any late posts run, and
        // requires exactly count results, which rules out a duplicate notify.
        await("pay notify", () -> rets.size() >= count);
        idle();
        assertEquals(count, rets.size());
        PayRet ret = rets.get(count - 1);
        assertEquals(1, ret.ret);
        assertEquals(BillingService.PAY_STATE_NOT_PAID, ret.payState);
        assertEquals("not paid", ret.msg);
        assertEquals(type, BillingService.getLastPay().type);
        // A null value skips the value check. The product-id case uses this because its value is
        // checked by assertProductId instead.
        if (value != null) {
            assertEquals(value, BillingService.getLastPay().value);
        }
    }

    @Test
    public void rechargeAndBothBuyGoodsFormsEndInOnePayNotify() throws Exception {
        startApp();
        qqLogin();
        // The init call must carry the tokens from the wakeup extras and the normal offer id.
        BillingService.InitCall init = BillingService.getLastInit();
        assertEquals("qq_open", init.openId);
        assertEquals("at1", init.accessToken);
        assertEquals("pt1", init.payToken);
        assertEquals("1000000001", init.offerId);

        // Each call chooses a billing type: recharge sends the amount as a save-value pay, and
        // buyGoods with a URL sends a token-URL pay. buyGoods with an item sends a product id
        // whose app mode here is "1".
        pay().recharge("z1", "60", false, null, "ext", listener);
        assertLastPay(1, BillingService.TYPE_SAVE_VALUE, "60");
        assertEquals("z1", BillingService.getLastPay().zoneId);
        pay().buyGoods("z1", "http://goods/token", true, null, "ext", listener);
        assertLastPay(2, BillingService.TYPE_GOODS_TOKEN_URL, "http://goods/token");
        pay().buyGoods("z1", item(), "key1", null, false, "meta", "ext", listener);
        assertLastPay(3, BillingService.TYPE_PRODUCT_ID, null);
        assertProductId(BillingService.getLastPay().value, "key1", "1");
        assertEquals("1000000001", BillingService.getLastPay().offerId);
    }

    @Test
    public void paySwitchAndMissingActivityStopPay() {
        startApp();
        qqLogin();
        MsgItem msg = new MsgItem();
        msg.setText("pay closed");
        // With pay turned off, a recharge only logs one YSDK_Pay_Disable line and shows the given
        // message in an alert. No result reaches the listener.
        pay().setPayEnable(false, msg);
        pay().recharge("z1", "60", false, null, "", listener);
        idle();
        assertEquals(1, logs("YSDK_STAT").stream().filter(l -> l.contains("YSDK_Pay_Disable")).count());
        assertEquals("pay closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        pay().setPayEnable(true, null);
        // Once the activity is destroyed, buyGoods shows a toast. It reaches neither billing nor
        // the listener.
        main.pause().stop().destroy();
        pay().buyGoods("z1", "http://goods/token", true, null, "", listener);
        idle();
        assertEquals("支付失败：游戏界面不可用，请返回游戏后重试", ShadowToast.getTextOfLatestToast());
        assertNull(BillingService.getLastPay());
        assertTrue(rets.isEmpty());
    }

    @Test
    public void freeLoginSessionBlocksPayUnlessSwitchOn() throws Exception {
        startApp();
        Map<String, Object> event = new HashMap<>();
        event.put("loginInfo", "{\"platform\":\"qq\",\"openid\":\"fo\",\"access_token\":\"fa\","
                + "\"pay_token\":\"fp\",\"pf_key\":\"k\"}");
        // Pipe event 16 carries the free-login info as JSON. The login itself happens on the next
        // resume.
        PipeEventHandler.dispatchEvent(16, event);
        main.pause().resume();
        await("free login pay init", () -> BillingService.getLastInit() != null);

        pay().recharge("z1", "60", false, null, "", listener);
        idle();
        // A free-login session refuses pay with an alert, and billing is never called.
        assertEquals("免登录状态下不支持支付", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(BillingService.getLastPay());
        assertTrue(rets.isEmpty());

        // Setting YSDK_FREE_LOGIN_SWITCH to "true" lets the same recharge reach billing.
        setConfig("YSDK_FREE_LOGIN_SWITCH", "true");
        pay().recharge("z1", "60", false, null, "", listener);
        assertLastPay(1, BillingService.TYPE_SAVE_VALUE, "60");
    }

    @Test
    public void sandboxPurchaseWaitsForOfferIdAndUsesItsKey() throws Exception {
        startApp();
        qqLogin();
        // No session yet: the backend refuses the offer id and the recharge never starts.
        PipeEventHandler.dispatchEvent(1, new HashMap<>());
        pay().recharge("z1", "60", false, null, "", listener);

        Map<String, Object> session = new HashMap<>();
        session.put("sessionType", "cloud");
        session.put("sessionId", "s1");
        // Once a cloud session exists, the buyGoods below reaches billing. assertLastPay(1, ...)
        // requires exactly one result, which shows the earlier recharge never produced one.
        PipeEventHandler.dispatchEvent(1, session);
        pay().buyGoods("z1", item(), "key1", null, true, "meta", "", listener);
        assertLastPay(1, BillingService.TYPE_PRODUCT_ID, null);
        // The sandbox key of 32 characters replaces "key1" in the sig. getProductId builds the
        // same string with app mode "2".
        String key = SandboxConfig.getMidasKey();
        assertEquals(32, key.length());
        assertProductId(BillingService.getLastPay().value, key, "2");
        assertProductId(pay().getProductId(true, item(), "key1", "meta"), key, "2");
        // The sandbox offer id replaces the normal one on the pay request.
        assertEquals(SandboxConfig.getOfferId(), BillingService.getLastPay().offerId);
        assertNotEquals("1000000001", SandboxConfig.getOfferId());
    }

    /** Overrides one ysdkconf.ini value in the settings Config has loaded. */
    private static void setConfig(String key, String value) throws Exception {
        Config.readConfig(key, null);
        // sProperties is private and static, so it is reached by reflection. Changing that
        // Properties object is what makes the later readConfig calls in the test see the new
        // value.
        Field properties = Config.class.getDeclaredField("sProperties");
        properties.setAccessible(true);
        ((Properties) properties.get(null)).setProperty(key, value);
    }
}
