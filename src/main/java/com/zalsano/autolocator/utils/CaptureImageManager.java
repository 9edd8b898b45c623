/*
 * Gets an image by launching other activities for a result and writes the returned bitmap to a
 * cache file. selectedPhoneImages starts a gallery pick and captureImage starts the camera, both
 * on the Context cast to Activity, and that host must forward its onActivityResult calls here. A
 * gallery pick goes on to a square crop (adjustImage), whose result returns with the finish code.
 * A camera result is used directly. Either way, the bitmap is saved as a JPEG in the cache
 * directory under uploadFileName, then the bitmap and its path go to the listener.
 */
package com.zalsano.autolocator.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zalsano.autolocator.pm.R;

import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureImageManager{

	public static final String IMAGE_UNSPECIFIED = "image/*";
	public static final int kImage_Default_Width = 320;
	public static final int kImage_Default_Height = 320;
	
	/**
	 * Must be an Activity, since getActivity casts it and every launch goes through that cast.
	 */
	private Context context;
	private CaptureImageListener listener;

    private int image_width = kImage_Default_Width;
    private int image_height = kImage_Default_Height;
    
    private String storageFileName = "autolocator_org_avater.jpg";
    private String uploadFileName = "autolocator_clip_avater.jpg";
	
	public CaptureImageManager(Context context) {
		this.context = context;
	}
	
	public void setCaptureImageListener(CaptureImageListener listener) {
		this.listener = listener;
	}

	/**
	 * Throws ClassCastException when the manager was built with a non-Activity Context.
	 */
	public Activity getActivity() {
		return (Activity)context;
	}

	public int getImage_width() {
		return image_width;
	}
	
	public void setImage_width(int image_width) {
		this.image_width = image_width;
	}
	
	public int getImage_height() {
		return image_height;
	}
	
	public void setImage_height(int image_height) {
		this.image_height = image_height;
	}
	
	public String getStorageFileName() {
		return storageFileName;
	}
	
	public void setStorageFileName(String storageFileName) {
		this.storageFileName = storageFileName;
	}
	
	/**
	 * 本地图片. 
	 */
	public void selectedPhoneImages() {
		
		Intent intent=new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
		// The result reaches the host Activity's onActivityResult with this request code; the
		// Activity must pass it to this class's onActivityResult.
		getActivity().startActivityForResult(intent, LocatorConstant.kCaptureImageManager_Storage_Image_Code);
	}
	
	/**
	 * 捕捉.
	 */
	public void captureImage() {
		
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		if (SdCardDetector.hasSdcard()) {
		}
		// No EXTRA_OUTPUT is set, so the camera returns its image inside the result Intent, either
		// as a "data" bitmap extra or as a URI.
		getActivity().startActivityForResult(intent , LocatorConstant.kCaptureImageManager_Capture_Image_Code);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// A cancelled result is dropped for every request code; codes not in the switch are
		// ignored.
		if (resultCode == Activity.RESULT_CANCELED) return;
		switch (requestCode) {
		case LocatorConstant.kCaptureImageManager_Storage_Image_Code :
			// A picked image is not used directly; it is sent to the crop step, and its result
			// comes back under the finish code.
			adjustImage(data.getData());
			break;
			
		case LocatorConstant.kCaptureImageManager_Capture_Image_Code:
			
			// A camera result is only read when SdCardDetector reports a card; otherwise the user
			// sees an error toast.
			if (SdCardDetector.hasSdcard()) {
				
				if (data == null) {
					Log.i("caputre", "empty!");
					return;
				}
				
				Uri uri = data.getData();
				// With no URI the bitmap comes from the "data" extra; otherwise it is read from the
				// URI.
				if (uri == null) {
					Bundle bundle = data.getExtras();
					if (bundle == null) {
						Toast.makeText(context, context.getString(R.string.compass_take_pic_error), Toast.LENGTH_SHORT).show();
					}else {
						Bitmap bitmap = (Bitmap)bundle.get("data");
						finished(bitmap);
					}
				}else {
					Log.i("caputre", uri.toString());
					try {
						finished(MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri));
					} catch (IOException e) {
						Toast.makeText(context, context.getString(R.string.compass_take_pic_error), Toast.LENGTH_SHORT).show();
					}
				}
			}else {
				Toast.makeText(context, context.getString(R.string.compass_take_pic_no_sdcard_error), Toast.LENGTH_SHORT).show();
			}
			break;
			
		case LocatorConstant.kCaptureImageManager_Process_Finish_Image_Code :
			if (data != null) finish(data);
			break;
		}
	}
	
	/**
	 * A null bitmap does nothing, and the file is written only when a listener is set. Compression
	 * uses JPEG at quality 100, and the listener is called after compressing but before the stream
	 * is closed. Either exception branch only logs and closes the stream.
	 */
	private void finished(Bitmap btm){
		if (btm != null) {
			FileOutputStream fos = null;
			// The file path is the same on every call, so each new image overwrites the last one.
			String fileName = context.getCacheDir() + "/" + uploadFileName;
			try {	
				if (listener != null) {
					fos = new FileOutputStream(fileName);
					btm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					listener.onImageCompleted(btm, fileName);
					fos.close();
				}
			} catch (IOException e) {
				Log.e("CaptureImageManager", "IOException" , e);
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception err) {
					}
				}
			}catch (Exception e) {
				Log.e("CaptureImageManager", "Exception" , e);
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception err) {
					}
				}
			}
		}
	}
	
	/**
	 * Requests a 1:1 crop sized by image_width and image_height (320×320 by default). The
	 * "return-data" extra asks for the cropped bitmap in the "data" extra, which finish reads.
	 */
	public void adjustImage(Uri uri) {
    	
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", getImage_width());
        intent.putExtra("outputY", getImage_height());
        intent.putExtra("return-data", true);
        getActivity().startActivityForResult(intent, LocatorConstant.kCaptureImageManager_Process_Finish_Image_Code);
    }
	
	/**
	 * Works like finished, but takes the bitmap from the crop result's "data" parcelable; a result
	 * with no extras is ignored.
	 */
	private void finish(Intent data) {
		Bundle bundle = data.getExtras();
		if (bundle != null) {
			FileOutputStream fos = null;
			String fileName = context.getCacheDir() + "/" + uploadFileName;
			try {
				if (listener != null) {
					Bitmap photo = bundle.getParcelable("data");
					fos = new FileOutputStream(fileName);
					photo.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					listener.onImageCompleted(photo, fileName);
					fos.close();
				}
			} catch (IOException e) {
				Log.e("CaptureImageManager", "IOException" , e);
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception err) {
					}
				}
			}catch (Exception e) {
				Log.e("CaptureImageManager", "Exception" , e);
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception err) {
					}
				}
			}
		}
	}
}
