/*
 * Scales bitmaps to exact or aspect-preserving sizes and reads image dimensions without decoding
 * pixels. Every resize path ends in the filtered createScaledBitmap call. The Uri overload of
 * getBitmapSize resolves a media file path and then delegates to the path overload.
 */
package com.galreria.allsafeF.util;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

public class BitmapResize
{
	public static Bitmap resize(Bitmap source, int width, int height)
	{
		return Bitmap.createScaledBitmap(source, width, height, true);
	}

	/**
	 * Uses measured sizes, so call it after layout; a measured 0 makes createScaledBitmap throw.
	 */
	public static Bitmap resize(Bitmap source, ImageView imageView)
	{
		int width = imageView.getMeasuredWidth();
		int height = imageView.getMeasuredHeight();

		return resize(source, width, height);
	}

	/**
	 * Fits the longer side to size: 800x600 with size 400 gives ratio 0.5 and 400x300. The
	 * division is float, and the scaled side is truncated by the cast, so 1000x333 with size 100
	 * gives 100x33.
	 */
	public static Bitmap resizeRatio(Bitmap source, int size)
	{
		float width = source.getWidth();
		float height = source.getHeight();
		float ratio = 0;

		if (width > height)
		{
			ratio = size / width;
			width = size;
			height = height * ratio;
		}
		else
		{
			ratio = size / height;
			height = size;
			width = width * ratio;
		}

		return resize(source, (int) width, (int) height);
	}

	/**
	 * Fits the shorter side to size, so the longer side can exceed it: 800x600 with size 300 gives
	 * 400x300, and 300x900 with size 150 gives 150x450.
	 */
	public static Bitmap resizeRatioMin(Bitmap source, float size)
	{
		if (source == null)
			return null;

		float width = source.getWidth();
		float height = source.getHeight();
		float ratio = 0;

		if (width > height)
		{
			ratio = size / height;
			width = width * ratio;
			height = size;
		}
		else
		{
			ratio = size / width;
			height = height * ratio;
			width = size;
		}

		return resize(source, (int) width, (int) height);
	}

	// 첨부 파일의 uri 주소를 통해 Image 파일의 크기를 알아 냄.
	public static int[] getBitmapSize(Activity activity, Uri photoUri)
	{
		// 사진의 위치
		// MediaStore.Images.Media.DATA: 데이터의 위치
		// MediaStore.Images.Media.DISPLAY_NAME: 실제 사진의 이름
		String[] proj =
		{
			MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME
		};

		// 실제 이미지 file을 읽어옵니다.
		Cursor xCursor = activity.managedQuery(photoUri, proj, null, null, null);
		int[] imageSize = new int[2];
	    if (xCursor != null && xCursor.moveToFirst())
	    {
	        // Column 0 is the DATA entry, first in proj.
	        String filePath = xCursor.getString(0);
	        imageSize = getBitmapSize(activity, filePath);
	    }
	    else
	    {
	    	// An empty or failed query reports 0 for both dimensions.
	    	imageSize[0] = 0;
	    	imageSize[1] = 0;
	    }
	    
	    return imageSize;
	}
	
	// 이미지 파일의 간단한 정보로부터 width, height를 뽑아냄
	public static int[] getBitmapSize(Activity activity, String filePath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// inJustDecodeBounds를 true로 설정하면,
		// 이미지의 정보만 추출할수 있습니다...
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);
		
	    // Height comes first, then width; if decoding fails, both are -1.
	    return new int[] {options.outHeight, options.outWidth};
	}
}
