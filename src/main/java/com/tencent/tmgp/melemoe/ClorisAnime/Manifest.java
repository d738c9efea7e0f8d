/*
 * Exposes the app's custom permission name as a single string constant.
 */
package com.tencent.tmgp.melemoe.ClorisAnime;

public final class Manifest {

    public static final class permission {
        public static final String TT_PANGOLIN = "com.tencent.tmgp.melemoe.ClorisAnime.openadsdk.permission.TT_PANGOLIN";
    }
}
