package com.tencent.tmgp.melemoe.ClorisAnime.stub;

import android.app.Activity;
import android.content.Context;

/**
 * Plain stand-in for the billing service (the payment provider's SDK), which this project does not
 * rebuild. init keeps what the pay module hands it; pay records its arguments and answers "not
 * paid" (result 1, pay state 1). Only a test's own setNextAnswer gives the next pay another answer.
 * No payment UI, no network.
 */
public class BillingService {
    public static final int TYPE_SAVE_VALUE = 0;
    public static final int TYPE_GOODS_TOKEN_URL = 1;
    public static final int TYPE_PRODUCT_ID = 3;
    public static final int RESULT_OK = 0;
    public static final int RESULT_ERROR = 1;
    public static final int PAY_STATE_NOT_PAID = 1;

    /** What pay answers. */
    public static class Answer {
        public final int resultCode;
        public final int payState;
        public final int realSaveNum;
        public final String msg;

        public Answer(int resultCode, int payState, int realSaveNum, String msg) {
            this.resultCode = resultCode;
            this.payState = payState;
            this.realSaveNum = realSaveNum;
            this.msg = msg;
        }
    }

    /** The arguments of the last init. */
    public static class InitCall {
        public Context context;
        public String offerId;
        public String openId;
        public String accessToken;
        public String payToken;
        public String pf;
        public String pfKey;
    }

    /** The arguments of the last pay. value is the amount, the goods token URL or the product id. */
    public static class PayCall {
        public Activity activity;
        public String offerId;
        public String zoneId;
        public int type;
        public String value;
        public boolean isCanChange;
        public byte[] resData;
        public String ext;
    }

    private static InitCall sInit;
    private static PayCall sLastPay;
    private static Answer sNextAnswer;

    public static synchronized void init(Context context, String offerId, String openId,
                                         String accessToken, String payToken, String pf, String pfKey) {
        InitCall call = new InitCall();
        call.context = context;
        call.offerId = offerId;
        call.openId = openId;
        call.accessToken = accessToken;
        call.payToken = payToken;
        call.pf = pf;
        call.pfKey = pfKey;
        sInit = call;
    }

    public static synchronized Answer pay(Activity activity, String offerId, String zoneId, int type,
                                          String value, boolean isCanChange, byte[] resData, String ext) {
        PayCall call = new PayCall();
        call.activity = activity;
        call.offerId = offerId;
        call.zoneId = zoneId;
        call.type = type;
        call.value = value;
        call.isCanChange = isCanChange;
        call.resData = resData;
        call.ext = ext;
        sLastPay = call;
        if (sInit == null) {
            return new Answer(RESULT_ERROR, PAY_STATE_NOT_PAID, 0, "billing not initialized");
        }
        Answer answer = sNextAnswer;
        sNextAnswer = null;
        return answer != null ? answer : new Answer(RESULT_ERROR, PAY_STATE_NOT_PAID, 0, "not paid");
    }

    /** For tests: the answer of the next pay. */
    public static synchronized void setNextAnswer(Answer answer) {
        sNextAnswer = answer;
    }

    public static synchronized InitCall getLastInit() {
        return sInit;
    }

    public static synchronized PayCall getLastPay() {
        return sLastPay;
    }
}
