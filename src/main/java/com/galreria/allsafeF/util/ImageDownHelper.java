/*
 * Downloads an image on a ThreadPool worker and sends the stored session cookie with the request.
 * The bytes are decoded into a Bitmap, which App.post hands back to the main thread to set on the
 * given view. Each download uses its own client, which the finally block closes whether the fetch
 * succeeds or throws; any failure is only logged.
 */
package com.galreria.allsafeF.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.galreria.allsafeF.App;
import com.galreria.allsafeF.base.BaseContext;
import com.galreria.allsafeF.network.HttpUtil;
import com.galreria.allsafeF.network.http.AndroidHttpClient;
import com.galreria.allsafeF.thread.ThreadPool;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Downloads an image with the session cookie off the UI thread and sets it on the ImageView on the
 * UI thread. The view is left as it is when nothing decodes.
 */
public class ImageDownHelper extends BaseContext {

	public ImageDownHelper(Context context) {
		super(context);
	}

	public void download(final String url, final ImageView imageView) {
		ThreadPool.run(new Runnable() {
			@Override
			public void run() {
				// One client per task keeps concurrent downloads from sharing connections; the
				// finally block below closes it.
				AndroidHttpClient xAndroidHttpClient = AndroidHttpClient.newInstance();
				try {
					HttpGet httpGet = new HttpGet(url);
					httpGet.addHeader(HttpUtil.COOKIE, CookieHelper.getInstance(getApplicationContext()).getCookie());
					HttpResponse xHttpResponse = xAndroidHttpClient.execute(httpGet);
					byte[] bytes = EntityUtils.toByteArray(xHttpResponse.getEntity());
					final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					// decodeByteArray returns null for bytes that are not an image, such as an
					// error page, and the view then keeps its current picture.
					if (bitmap != null) {
						App.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					Logger.d("ImageDownHelper.download", e);
				} finally {
					xAndroidHttpClient.close();
				}
			}
		});
	}
}
