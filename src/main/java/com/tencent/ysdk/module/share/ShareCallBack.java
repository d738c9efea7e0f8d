package com.tencent.ysdk.module.share;

import com.tencent.ysdk.framework.common.BaseRet;

/**
 * Told once how each share ended. ret.platform is the target's platform (1 QQ, 2 WX).
 */
public interface ShareCallBack {
    void onSuccess(BaseRet ret);

    void onError(BaseRet ret);

    void onCancel(BaseRet ret);
}
