/*
 * Black-screen proxy that lets the caller pick a gallery image or take a camera photo, then crops
 * it square and hands back the saved file path. The flow is a chain of startActivityForResult
 * calls, gallery or camera and then crop, each result feeding the next. Any result that is not OK
 * ends the activity without setting a result. The camera file name is kept in instance state so
 * the capture target survives the activity being recreated while the camera app is in front.
 */
package com.galreria.allsafeF.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.galreria.allsafeF.base.BaseActivity;
import com.galreria.allsafeF.util.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImageProxyActivity extends BaseActivity {

	public static final int TYPE_GALLERY		= 1;
	public static final int TYPE_CAMERA			= 2;

	public static final String EXTRA_PICK_TYPE = ImageProxyActivity.class.getCanonicalName() + ".extra.PICK_TYPE";
	public static final String EXTRA_RETURN_FILE_NAME = ImageProxyActivity.class.getCanonicalName() + ".extra.RETURN_FILE_NAME";
	
	private static final int REQUEST_GALLERY = 1;
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_CROP = 3;

	private static final String PREFIX_CAMERA = "camera_";
	private static final String PREFIX_CROP = "profile_";

	private static final String STATE_KEY_FILE_NAME ="state.key.fileName";
	
	/**
	 * Read from EXTRA_PICK_TYPE; -1 means the caller gave none and the activity closes at once.
	 */
	private int iPickType;
	private String sFileName_Camera = "";
	private Uri xUri_Camera;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Restoring the camera URI lets onActivityResult find the captured file after the activity
		// is recreated.
		if ( savedInstanceState != null ) {
			if ( savedInstanceState.containsKey(STATE_KEY_FILE_NAME) ) {
				sFileName_Camera = savedInstanceState.getString(STATE_KEY_FILE_NAME);
				File f = new File(FileHelper.getFilePathExternalStorage() , sFileName_Camera);
				xUri_Camera = Uri.fromFile(f); 
			}
		}
		
		RelativeLayout xRelativeLayout =  new RelativeLayout(getApplicationContext()); 
		RelativeLayout.LayoutParams xLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		xRelativeLayout.setBackgroundColor(0xFF000000);
		xRelativeLayout.setLayoutParams(xLayoutParams);
		setContentView(xRelativeLayout);
		
		iPickType = getIntent().getIntExtra(EXTRA_PICK_TYPE, -1);
		if ( iPickType == -1 ) {
			finish();
			return; 
		}
		switch (iPickType) {
			case TYPE_GALLERY: {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("vnd.android.cursor.dir/image");
				intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_GALLERY);
			} break;
			case TYPE_CAMERA: {
				// A non-empty name means the activity was recreated after a capture was already
				// launched, so the camera is not started again.
				if ( TextUtils.isEmpty(sFileName_Camera) )  {
					// The millisecond time keeps each capture file name distinct.
					sFileName_Camera = PREFIX_CAMERA + System.currentTimeMillis() + ".jpg";
					File f = new File(FileHelper.getFilePathExternalStorage() , sFileName_Camera);
					xUri_Camera = Uri.fromFile(f); 
					Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					i.putExtra(MediaStore.EXTRA_OUTPUT, xUri_Camera );
					i.putExtra("return-data", true);
					startActivityForResult(i, REQUEST_CAMERA);
				}
			} break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_KEY_FILE_NAME, sFileName_Camera);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancel or failure at any step closes the proxy without calling setResult, so the caller
		// receives RESULT_CANCELED.
		if ( resultCode != RESULT_OK ) {
			finish();
			return;
		}
		switch (requestCode) {
			case REQUEST_GALLERY: {
				if ( data.getData() != null ) {
					startCrop(data.getData());
				} else {
					finish();
				}
			} break;
			case REQUEST_CAMERA: {
				// The camera writes to the EXTRA_OUTPUT file, so its own URI, not the returned
				// intent, is what gets cropped.
				if ( xUri_Camera != null ) {
					startCrop(xUri_Camera);
				} else {
					finish();
				}
			} break;
			case REQUEST_CROP: {
				// The crop result carries the bitmap in extras under "data" because startCrop
				// asked for return-data.
				Bundle extras = data.getExtras();
				if (extras != null) {
					// remove the temporary camera capture, if any
					if ( !TextUtils.isEmpty(sFileName_Camera) ) {
						File delteFile = new File(FileHelper.getFilePathExternalStorage() , sFileName_Camera) ;
						if ( delteFile.exists() ) {
							delteFile.delete();
						}
					}
					
					// The crop is saved under a new profile_ name with a fresh time stamp and
					// written as PNG.
					File f = new File(FileHelper.getFilePathExternalStorage() , PREFIX_CROP + System.currentTimeMillis() + ".jpg");
					OutputStream outStream = null;
					try {
						f.createNewFile();
						outStream = new FileOutputStream(f);
						Bitmap xBitmap = (Bitmap) extras.getParcelable("data");
						xBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
						outStream.flush();
						outStream.close();
						Uri uri = Uri.fromFile(f);
						// The media-scan broadcast makes the new file visible to gallery apps.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
						
						Intent i = new Intent();
						i.putExtra(EXTRA_RETURN_FILE_NAME, f.getAbsolutePath());
						setResult(RESULT_OK, i);
					} catch (Exception e) {
						try {
							if ( outStream != null ) outStream.close();
						} catch (Exception ignored) {
						}
					}
				}
				// finish runs whether or not the extras held a bitmap.
				finish();
			} break;
		}
	}
	
	/**
	 * Requests a 240 by 240, 1:1 crop returned as a bitmap in the result extras; it relies on an
	 * app on the device handling this crop action.
	 */
	private void startCrop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");			
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);		
		intent.putExtra("scale", true);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, REQUEST_CROP);
	}
}
