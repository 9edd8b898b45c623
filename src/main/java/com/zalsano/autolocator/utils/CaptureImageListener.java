package com.zalsano.autolocator.utils;

import android.graphics.Bitmap;

/**
 * Receives the resulting bitmap together with the cache file path it was written to.
 */
public interface CaptureImageListener {

	/**
	 * 获取结果. 
	 * 
	 * @param bitmap
	 * @param fileName
	 */
	public void onImageCompleted(Bitmap bitmap , String fileName);
}
