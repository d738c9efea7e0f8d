package com.tencent.ysdk.module.user;

/**
 * Gets the answer of one user-info query.
 */
public interface UserRelationListener {
    void OnRelationNotify(UserRelationRet relationRet);
}
