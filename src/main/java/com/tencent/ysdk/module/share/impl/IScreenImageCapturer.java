package com.tencent.ysdk.module.share.impl;

import android.graphics.Bitmap;

/**
 * Given by the game: returns a screenshot of the game's screen for captureScreen.
 */
public interface IScreenImageCapturer {
    Bitmap captureImage();
}
