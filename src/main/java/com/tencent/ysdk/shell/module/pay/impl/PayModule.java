/*
 * Runs the payment flow: each purchase is checked against a free-login switch and a server-set
 * enable flag, its arguments are packed into a Message, and the BillingService.pay call runs on
 * the handler built in init. A second message then hands the resulting PayRet to the caller's
 * PayListener. A successful login notification posts an init message that initialises
 * BillingService with the user's tokens and then reports which configured pay classes can be
 * loaded. In the sandbox environment, recharge and SDK-order purchases first fetch an offer id and
 * midas key from the server and store them in SandboxConfig; the purchase goes on only from that
 * response. init must run before any purchase, because every path posts to mUiHandler.
 */
package com.tencent.ysdk.shell.module.pay.impl;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.tmgp.melemoe.ClorisAnime.stub.BillingService;
import com.tencent.ysdk.framework.verification.YSDKSupportVersion;
import com.tencent.ysdk.module.msgbox.MsgItem;
import com.tencent.ysdk.module.pay.PayBuyGoodsPara;
import com.tencent.ysdk.module.pay.PayItem;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserToken;
import com.tencent.ysdk.shell.framework.YSDKSystem;
import com.tencent.ysdk.shell.framework.config.Config;
import com.tencent.ysdk.shell.framework.request.HttpResponseHandler;
import com.tencent.ysdk.shell.framework.request.YSDKServer;
import com.tencent.ysdk.shell.framework.verification.UserTips;
import com.tencent.ysdk.shell.libware.encrypt.SHA;
import com.tencent.ysdk.shell.libware.file.Logger;
import com.tencent.ysdk.shell.libware.util.YSDKTextUtils;
import com.tencent.ysdk.shell.module.antiaddiction.AntiAddictionApi;
import com.tencent.ysdk.shell.module.msgbox.MsgBoxApiImpl;
import com.tencent.ysdk.shell.module.pay.PayInterface;
import com.tencent.ysdk.shell.module.sandbox.SandboxConfig;
import com.tencent.ysdk.shell.module.sandbox.business.GetMidasOfferIdRequest;
import com.tencent.ysdk.shell.module.sandbox.business.GetMidasOfferIdResponse;
import com.tencent.ysdk.shell.module.stat.StatEvent;
import com.tencent.ysdk.shell.module.stat.StatHelper;
import com.tencent.ysdk.shell.module.user.UserApi;
import com.tencent.ysdk.shell.module.user.UserInnerLoginListener;
import com.tencent.ysdk.shell.module.user.impl.freelogin.FreeLoginUserApiImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Pay module registered under the name "pay". Purchase work and listener notification are
 * serialized as messages on the one handler, and the enable flag and message set by setPayEnable
 * are shared across every purchase entry point.
 */
public class PayModule extends com.tencent.ysdk.shell.module.Module implements PayInterface {
    /**
     * Message codes for HandlerInUI. Each code expects a specific obj type: MSG_INIT_PAY a
     * UserLoginRet, MSG_NOTIFY_PAY a NotifyPayPara, MSG_PAY_RECHARGE a RechargePara and
     * MSG_PAY_BUY_GOODS a BuyGoodsPara.
     */
    private static final int MSG_INIT_PAY = 1;
    private static final int MSG_NOTIFY_PAY = 2;
    private static final int MSG_PAY_RECHARGE = 3;
    private static final int MSG_PAY_BUY_GOODS = 4;

    /**
     * Stays null until init runs. startRecharge, the private buyGoods, notifyPay and the login
     * listener all post to it, so none of them may run before init.
     */
    private Handler mUiHandler = null;

    /**
     * Written only by setPayEnable and true by default, so payment is allowed until the server
     * turns it off. payMsg is shown when pay is refused; if it is null, the refusal is only
     * reported.
     */
    private boolean isPayEnable = true;
    private MsgItem payMsg = null;

    public PayModule() {
        name = "pay";
    }

    @Override
    public void init() {
        super.init();
        // The handler is created before the login listener is registered, so a login notification
        // always has a handler to post to.
        mUiHandler = new HandlerInUI(YSDKSystem.getInstance().getLooper(0));
        UserApi.getInstance().addUserInnerLoginListener(new UserInnerLoginListenerImp());
    }

    @Override
    protected void selfCheck() {
        PayModuleSelfCheck.checkPermission();
        PayModuleSelfCheck.checkSDKConfig();
    }

    @Override
    public void setEnv(String env) { }

    @Override
    public void recharge(String zoneId, String saveValue, boolean isCanChange,
                         byte[] resData, String ysdkExtInfo,
                         final PayListener listener) {
        Logger.d("YSDK_PAY" , "recharge start");
        // When the gate fails, the call returns without ever calling the listener.
        if (!checkPayEnable()) {
            return;
        }

        // In the sandbox, startRecharge runs only inside the callback, after the server has
        // returned both a key and an offer id. This lets getPayOfferId read the freshly stored
        // sandbox offer id; the key passed to the callback is not used on this path.
        if (SandboxConfig.isSandboxEnv()) {
            requestOfferId(new MidasKeyCallback() {
                @Override
                public void callback(String midasKey) {
                    PayModule.this.startRecharge(zoneId, saveValue, isCanChange, resData, ysdkExtInfo, listener);
                }
            });
        } else {
            PayModule.this.startRecharge(zoneId, saveValue, isCanChange, resData, ysdkExtInfo, listener);
        }
    }

    /**
     * Posts MSG_PAY_RECHARGE with the arguments in a RechargePara, and the handler unpacks them
     * into rechargeAsync. As a result, the pay call runs on the handler's looper and not on the
     * caller's thread.
     */
    private void startRecharge(String mZoneId, String mSaveValue, boolean mIsCanChange, byte[] mResData, String mYsdkExtInfo, PayListener mListener) {
        RechargePara para = new RechargePara();
        para.mZoneId = mZoneId;
        para.mSaveValue = mSaveValue;
        para.mIsCanChange = mIsCanChange;
        para.mResData = mResData;
        para.mYsdkExtInfo = mYsdkExtInfo;
        para.mListener = mListener;
        Message message = Message.obtain(mUiHandler, MSG_PAY_RECHARGE, para);
        mUiHandler.sendMessage(message);
    }

    public void rechargeAsync(String mZoneId, String mSaveValue, boolean mIsCanChange, byte[] mResData, String mYsdkExtInfo, PayListener mListener){
        // The buy type is recorded first, so any reportPay during this purchase carries
        // "recharge".
        StatEvent.PayEvent.setBuyType("recharge");
        Logger.d("YSDK_PAY" , "rechargeAsync start，zoneId：" + mZoneId + "，saveValue：" + mSaveValue);
        // With no activity, an error tip is shown and the method returns; the listener never
        // receives a PayRet for this call.
        if(YSDKSystem.getInstance().getActivity() == null){
            Logger.e("YSDK_PAY","YSDK Activity is null");
            UserTips.showMidasYSDKActivityIsNullError();
            return;
        }

        UserTips.showRechargeTips();
        // BillingService.pay hands back its Answer directly. The result then goes through
        // notifyPay, which posts another message, so the listener runs on a later pass of the same
        // looper, not inside this method.
        BillingService.Answer answer = BillingService.pay(YSDKSystem.getInstance().getActivity(), getPayOfferId(),
                mZoneId, BillingService.TYPE_SAVE_VALUE, mSaveValue, mIsCanChange, mResData, mYsdkExtInfo);
        notifyPay(mListener, toPayRet(answer));
    }

    /**
     * Shared by both public buyGoods overloads. It posts MSG_PAY_BUY_GOODS so that buyGoodsAsync
     * runs on the handler's looper.
     */
    private void buyGoods(PayBuyGoodsPara para, PayListener listener) {
        BuyGoodsPara buyGoodsPara = new BuyGoodsPara();
        buyGoodsPara.payBuyGoodsPara = para;
        buyGoodsPara.mListener = listener;
        Message message = Message.obtain(mUiHandler, MSG_PAY_BUY_GOODS, buyGoodsPara);
        mUiHandler.sendMessage(message);
    }

    @Override
    public void buyGoods(String zoneId, String goodsTokenUrl, boolean isCanChange, byte[] resData, String ysdkExtInfo, PayListener listener) {
        Logger.d("YSDK_PAY" , "buyGoods with server order start");
        Logger.d("YSDK_PAY" , "url：" + goodsTokenUrl);

        if (!checkPayEnable()) {
            return;
        }

        PayBuyGoodsPara para = new PayBuyGoodsPara();
        para.zoneId = zoneId;
        para.goodsTokenUrl = goodsTokenUrl;
        para.resData = resData;
        para.ysdkExt = ysdkExtInfo;
        // Token type 1 marks a server-side order. buyGoodsAsync compares tokenType with
        // TYPE_GOODS_TOKEN_URL to decide whether the URL or a product id is sent.
        para.tokenType = 1;
        para.isCanChange = isCanChange;

        buyGoods(para, listener);
    }

    public void buyGoodsAsync(PayBuyGoodsPara para, PayListener listener) {
        StatEvent.PayEvent.setBuyType("buygoods");
        Logger.d("YSDK_PAY" , "buyGoodsAsync start，zoneId：" + para.zoneId );
        Logger.d("YSDK_PAY" , "buyGoodsAsync start，unit：" + para.unit );
        Logger.d("YSDK_PAY" , "buyGoodsAsync start，isShowNum：" + para.isShowNum );
        Logger.d("YSDK_PAY" , "buyGoodsAsync start，payChannel：" + para.payChannel );
        Logger.d("YSDK_PAY" , "buyGoodsAsync start，isCanChange：" + para.isCanChange );

        if(YSDKSystem.getInstance().getActivity() == null){
            Logger.e("YSDK_PAY","YSDK Activity is null");
            UserTips.showMidasYSDKActivityIsNullError();
            return;
        }

        UserTips.showRechargeTips();
        Logger.d("YSDK_PAY", UserApi.getInstance().getLoginRecord().toString());
        // If tokenType equals TYPE_GOODS_TOKEN_URL, the goods token URL is sent; otherwise the
        // product id built by getGoodsInfo is sent, as on the token-type-3 path from
        // buyGoodsByMidasKey.
        String value = para.tokenType == BillingService.TYPE_GOODS_TOKEN_URL ? para.goodsTokenUrl : para.prodcutId;
        BillingService.Answer answer = BillingService.pay(YSDKSystem.getInstance().getActivity(), getPayOfferId(),
                para.zoneId, para.tokenType, value, para.isCanChange, para.resData, para.ysdkExt);
        notifyPay(listener, toPayRet(answer));
    }

    /**
     * In sandbox the offer id requestOfferId stored, else the configured one.
     */
    private String getPayOfferId() {
        return SandboxConfig.isSandboxEnv() ? SandboxConfig.getOfferId() : YSDKSystem.getInstance().getOfferId();
    }

    /**
     * ret collapses to 0 for RESULT_OK and to 1 for any other code, while flag keeps the raw
     * resultCode so callers can still tell failures apart. The platform comes from the current
     * login record.
     */
    private PayRet toPayRet(BillingService.Answer answer) {
        PayRet ret = new PayRet();
        ret.ret = answer.resultCode == BillingService.RESULT_OK ? 0 : 1;
        ret.flag = answer.resultCode;
        ret.msg = answer.msg;
        ret.platform = UserApi.getInstance().getLoginRecord().platform;
        ret.payState = answer.payState;
        ret.realSaveNum = answer.realSaveNum;
        return ret;
    }

    @Override
    public void buyGoods(final String zoneId, final PayItem item, final String midasKey,
                         final byte[] resData, final boolean isCanChangae, final String midasExt,
                         final String ysdkExtInfo, final PayListener listener) {
        Logger.d("YSDK_PAY" , "buyGoods with sdk order start");

        if (!checkPayEnable()) {
            return;
        }

        // In the sandbox, the caller's midasKey is replaced by the key the server returned.
        // getProductId then reads that same key again from SandboxConfig.
        if (SandboxConfig.isSandboxEnv()) {
            requestOfferId(new MidasKeyCallback() {
                @Override
                public void callback(String sandboxMidasKey) {
                    PayModule.this.buyGoodsByMidasKey(zoneId, item, sandboxMidasKey, resData, isCanChangae, midasExt, ysdkExtInfo, listener);
                }
            });
        } else {
            buyGoodsByMidasKey(zoneId, item, midasKey, resData, isCanChangae, midasExt, ysdkExtInfo, listener);
        }
    }

    /**
     * The free-login check runs first and shows its own message; when it fails, the server flag is
     * not consulted and nothing is reported. When the flag is false, YSDK_Pay_Disable is reported
     * with code -1, payMsg is shown if one is set, and false is returned.
     */
    private boolean checkPayEnable() {
        if (!checkFreeLoginPayEnable()) {
            return false;
        }

        if (!isPayEnable) {
            reportPay("YSDK_Pay_Disable", -1, "Pay is disable by Server", null, System.currentTimeMillis());
            if (payMsg != null) {
                MsgBoxApiImpl.getInstance().showMsgBoxObj(payMsg);
            }
        }

        return isPayEnable;
    }

    private boolean checkFreeLoginPayEnable() {
        // Applies only when the free-login API reports a login. Payment is then allowed only if
        // the YSDK_FREE_LOGIN_SWITCH config is on, which defaults to off. Otherwise the
        // YSDK_FREE_LOGIN_NO_PAY_MSG text, with its built-in default, is shown as message type 3
        // and false is returned.
        if (FreeLoginUserApiImpl.getInstance().isHasLogin()) {
            boolean isRemotePlayFinish = Config.isSwitchEnabled("YSDK_FREE_LOGIN_SWITCH", false);
            if (!isRemotePlayFinish) {
                String msg = Config.readConfig("YSDK_FREE_LOGIN_NO_PAY_MSG", "暂不支持云游戏内充值，请下载游戏完整包体后充值");
                MsgItem msgItem = new MsgItem();
                msgItem.setMessageType(3);
                msgItem.setText(msg);
                MsgBoxApiImpl.getInstance().showMsgBoxObj(msgItem);
                return false;
            }
        }

        return true;
    }

    @Override
    @YSDKSupportVersion(value = "1.3.5")
    public void setPayEnable(boolean isPayEnable, MsgItem payMsg) {
        // Takes effect on the next checkPayEnable; calls already past the gate are not affected.
        this.isPayEnable = isPayEnable;
        this.payMsg = payMsg;
    }

    @Override
    public String getProductId(boolean isCanChange, PayItem item, String midasKey, String midasExt) {
        Logger.d("YSDK_PAY" , "buyGoods getPayProductId");
        // In the sandbox, the midasKey argument is ignored in favour of the key last stored by
        // requestOfferId.
        if (SandboxConfig.isSandboxEnv()) {
            midasKey = SandboxConfig.getMidasKey();
        }
        return getGoodsInfo(isCanChange, item, midasKey, midasExt);
    }

    @Override
    public void setLogEnable(boolean enable) { }

    private class UserInnerLoginListenerImp implements UserInnerLoginListener {

        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            // Only a login with both ret and flag at 0 triggers pay init; a null or failed login
            // leaves BillingService uninitialised by this module.
            if (ret == null || ret.ret != 0 || ret.flag != 0) {
                return;
            }

            Logger.d("YSDK_PAY" , "PayModule init start");

            Message message = Message.obtain(mUiHandler, MSG_INIT_PAY, ret);
            mUiHandler.sendMessage(message);

            Logger.d("YSDK_PAY" , "PayModule init end");
        }
    }

    /**
     * 初始化支付模块
     * @param loginRet 登录返回
     */
    private void initPayAsync(UserLoginRet loginRet) {
        Logger.d("YSDK_PAY" , "PayModule init async start");
        // QQ has its own pay token (type 2); WX pays with the access token.
        String payToken = loginRet.getAccessToken();
        // Every type-2 token overrides the default, so if there are several, the last one wins.
        // With none, the access token is passed both as the access token and as the pay token.
        for (UserToken token : loginRet.token) {
            if (token.type == 2) {
                payToken = token.value;
            }
        }
        BillingService.init(YSDKSystem.getInstance().getApplicationContext(), YSDKSystem.getInstance().getOfferId(),
                loginRet.open_id, loginRet.getAccessToken(), payToken, loginRet.pf, loginRet.pf_key);
        doctor();
    }

    /**
     * Reads comma-separated class names from YSDK_PAY_LIST, tries to load each one, and joins the
     * simple names of those that load, each followed by "_". The result goes out as payInfo in a
     * YSDK_Pay_Init report. For example, "a.b.Foo,x.Bar" with both loadable gives "Foo_Bar_". An
     * empty config, or no loadable class, means no report is sent.
     */
    private void doctor() {
        Logger.d("YSDK_PAY" , "doctor");
        String result = "";

        String value = Config.readConfig("YSDK_PAY_LIST", "");
        if (YSDKTextUtils.ckIsEmpty(value)) {
            Logger.d( "value is null" );
            return ;
        }

        String[] list = value.split(",");
        if (list != null && list.length > 0) {
            for (String s : list) {
                Class configClass = null;
                try {
                    // A failed Class.forName is caught per entry, so an unknown name is simply
                    // skipped and the loop goes on.
                    configClass = Class.forName(s);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (configClass != null) {
                    // A name with no dot gives lastIndexOf -1, so substring(0) keeps the whole
                    // name.
                    result += s.substring(s.lastIndexOf(".") + 1) + "_";
                }
            }
        }

        if (YSDKTextUtils.ckIsEmpty(result)) {
            Logger.d( "result is null" );
            return ;
        }

        Map<String, String> extInfo = new HashMap<String, String>();
        extInfo.put("payInfo", result);
        reportPay("YSDK_Pay_Init", 0, "pay doctor bad", extInfo, System.currentTimeMillis());
    }

    private void buyGoodsByMidasKey(String zoneId, PayItem item, String midasKey, byte[] resData, boolean isCanChange, String midasExt, String ysdkExtInfo, PayListener listener) {
        // The product id is the signed query string from getGoodsInfo. Token type 3 makes
        // buyGoodsAsync send it in place of a URL.
        String productId = getProductId(isCanChange, item, midasKey, midasExt);
        Logger.d("producId:" + productId);
        PayBuyGoodsPara para = new PayBuyGoodsPara();
        para.zoneId = zoneId;
        para.resData = resData;
        para.ysdkExt = ysdkExtInfo;
        para.tokenType = 3;
        para.prodcutId = productId;
        para.isCanChange = isCanChange;
        para.unit = item.unit;

        buyGoods(para, listener);
    }

    /**
     * Builds the payitem, appmode, goodsmeta, app_metadata and sig fields for an SDK-side order.
     * The midas key takes part only in the signature and is not itself a field in the result.
     */
    private String getGoodsInfo(boolean isCanChange, PayItem item, String midasKey, String appMetadata) {
        int price = item.price;
        String desc = item.desc;
        String name = item.name;
        String num = String.valueOf(item.num);
        String appMode = "2";
        // A non-empty num gives appMode "1" when the quantity cannot be changed and "2" when it
        // can; an empty num becomes "1" and keeps appMode "2".
        if (num.length() > 0) {
            if (!isCanChange) {
                appMode = "1";
            }
        } else {
            num = "1";
        }

        // Example: id "g1", price 600 and num 2 give payItem "g1*600*2"; name "Gem" and desc
        // "pack" give goodsMeta "Gem*pack".
        String payItem = item.id + "*" + price + "*" + num;
        String goodsMeta = name + "*" + desc;
        // the signature is the SHA digest of the sorted parameter values concatenated
        String[] paramNames = {payItem, appMode, goodsMeta, appMetadata, midasKey};
        // Natural String order is used, so the signature does not depend on the order of the array
        // literal. Since sorting compares every element, appMetadata and midasKey must be non-null
        // here.
        Arrays.sort(paramNames);
        String keyString = paramNames[0] + paramNames[1] + paramNames[2] + paramNames[3]
                + paramNames[4];

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("payitem", payItem);
        map.put("appmode", appMode);
        map.put("goodsmeta", goodsMeta);
        map.put("app_metadata", appMetadata);
        map.put("sig", new SHA().digest(keyString));

        return  mapToString(map);
    }

    /**
     * Joins the entries as key=value pairs separated by "&", appending values as they are, and
     * drops the trailing "&". Field order follows HashMap iteration order, not insertion order. An
     * empty map gives "".
     */
    private String mapToString(HashMap<String, String> map) {
        StringBuffer sb = new StringBuffer();
        Iterator iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iter.next();
            String key = entry.getKey();
            String val = entry.getValue();
            sb.append(key);
            sb.append("=");
            sb.append(val);
            sb.append("&");
        }

        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }

        return sb.toString();
    }

    /**
     * Carries buyGoods arguments through Message.obj; the handler checks the type with instanceof
     * before unpacking.
     */
    protected class BuyGoodsPara {
        PayBuyGoodsPara payBuyGoodsPara;
        PayListener mListener = null;
    }

    /**
     * Carries recharge arguments through Message.obj to rechargeAsync; the defaults apply only to
     * fields that startRecharge does not set.
     */
    protected class RechargePara {
        String mZoneId = "";
        String mSaveValue = "";
        boolean mIsCanChange = true;
        byte[] mResData = null;
        String mYsdkExtInfo = "";
        PayListener mListener = null;
    }

    /**
     * Carries a listener and its result from notifyPay to notifyPayAsync.
     */
    protected class NotifyPayPara {
        PayListener mListener = null;
        PayRet mTempRet = null;
    }

    private class HandlerInUI extends Handler {
        public HandlerInUI(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each case checks the obj type first. On a mismatch it logs, reports YSDK_Pay_Error
            // with code -1, and drops the message without calling any listener.
            switch (msg.what) {
                case MSG_INIT_PAY:
                    if (msg.obj instanceof UserLoginRet) {
                        UserLoginRet ret = (UserLoginRet) msg.obj;
                        initPayAsync(ret);
                    } else {
                        Logger.e("YSDK_PAY" , "initPayAsync is bad , not instanceof UserLoginRet");
                        reportPay("YSDK_Pay_Error", -1, "initPayAsync is bad", null, System.currentTimeMillis());
                        return ;
                    }
                    break;
                case MSG_NOTIFY_PAY:
                    if (msg.obj instanceof NotifyPayPara) {
                        NotifyPayPara para = (NotifyPayPara) msg.obj;
                        notifyPayAsync(para.mListener, para.mTempRet );
                    } else {
                        Logger.e("YSDK_PAY" , "NotifyPayPara is bad , not instanceof NotifyPayPara");
                        reportPay("YSDK_Pay_Error", -1, "NotifyPayPara is bad", null, System.currentTimeMillis());
                        return ;
                    }
                    break;
                case MSG_PAY_RECHARGE:
                    if (msg.obj instanceof RechargePara) {
                        RechargePara para = (RechargePara) msg.obj;
                        PayModule.this.rechargeAsync(para.mZoneId, para.mSaveValue, para.mIsCanChange,
                                para.mResData, para.mYsdkExtInfo, para.mListener);
                    } else {
                        Logger.e("YSDK_PAY" , "RechargePara is bad , not instanceof RechargePara");
                        reportPay("YSDK_Pay_Error", -1, "RechargePara is bad", null, System.currentTimeMillis());
                        return ;
                    }
                    break;
                case MSG_PAY_BUY_GOODS:
                    if (msg.obj instanceof BuyGoodsPara) {
                        BuyGoodsPara para = (BuyGoodsPara) msg.obj;
                        PayModule.this.buyGoodsAsync(para.payBuyGoodsPara, para.mListener);
                    } else {
                        Logger.e("YSDK_PAY" , "BuyGoodsPara is bad , not instanceof BuyGoodsPara");
                        reportPay("YSDK_Pay_Error", -1, "BuyGoodsPara is bad", null, System.currentTimeMillis());
                        return ;
                    }

                default:
                    break;
            }
        }
    }

    /**
     * 通知支付回调
     */
    private void notifyPay(PayListener listener , PayRet ret ) {
        // Called from within message handling, so the listener runs on the next pass of the looper
        // rather than during the pay call's stack.
        Logger.d("YSDK_PAY" , "notifyPay start");

        NotifyPayPara para = new NotifyPayPara();
        para.mListener = listener;
        para.mTempRet = ret;

        Message message = Message.obtain(mUiHandler, MSG_NOTIFY_PAY, para);
        mUiHandler.sendMessage(message);
    }

    /**
     * 异步通知支付回调
     */
    private void notifyPayAsync(PayListener listener , PayRet ret) {
        Logger.d("YSDK_PAY" , "notifyPayAsync: " + ret.toString() );
        Logger.d("YSDK_DOCTOR", "OK" + "-" + "notifyPayAsync" );

        // Exceptions from the listener are caught so they cannot escape handleMessage; a null
        // listener is only logged.
        if (listener != null) {
            try{
                listener.OnPayNotify( ret );
                Logger.d("YSDK_PAY" , " listener.OnPayNotify" );
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else
            Logger.w("YSDK_DOCTOR", "ERROR" + "-" + "listener is null" );
    }

    private void reportPay(String state , int errorCode, String errorMsg, Map<String, String> extInfo, long actionRequestBeginTime) {
        // Platform and open id come from the current login record, the same source that toPayRet
        // uses.
        UserLoginRet ret = UserApi.getInstance().getLoginRecord();
        // When the caller passes a map, that same map receives offerid, buyType and
        // loginIsVisitor. A failure while filling it is caught, and the report is still sent with
        // whatever was already added.
        Map<String, String> tempList = (extInfo != null ? extInfo : new HashMap<String, String>());
        try {
            tempList.put("offerid", YSDKSystem.getInstance().getOfferId());
            tempList.put("buyType", StatEvent.PayEvent.getBuyType());
            tempList.put("loginIsVisitor", AntiAddictionApi.getInstance().isVisitorState() ? "1" : "0");
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        StatHelper.reportApiEventWithDeviceInfo(state, errorCode, errorMsg, ret.platform, ret.open_id, tempList, actionRequestBeginTime, true);
    }

    private void requestOfferId(final MidasKeyCallback callback) {
        // Outside the sandbox this returns without calling the callback; callers invoke it only
        // inside the sandbox branch.
        if (!SandboxConfig.isSandboxEnv()) {
            return;
        }

        GetMidasOfferIdRequest request = new GetMidasOfferIdRequest(new HttpResponseHandler<GetMidasOfferIdResponse>() {
            @Override
            public void onResponse(GetMidasOfferIdResponse response) {
                // Both values must be non-empty. Otherwise nothing is stored and the callback is
                // not run, so the pending purchase never starts and its listener is not called.
                if (!TextUtils.isEmpty(response.mMidasKey) && !TextUtils.isEmpty(response.mOfferId)) {
                    SandboxConfig.setOfferId(response.mOfferId);
                    SandboxConfig.setMidasKey(response.mMidasKey);
                    if (callback != null) {
                        callback.callback(response.mMidasKey);
                    }
                }
            }
        });

        YSDKServer.getInstance().doRequest(request);
    }

    /**
     * Receives the midas key after SandboxConfig already holds the new offer id and key, so the
     * continuation can rely on getPayOfferId and getProductId.
     */
    interface MidasKeyCallback {
        void callback(String midasKey);
    }
}
