/*
 * Carries network results to a callback on this handler's thread. Senders post a Message with the
 * HTTP status in arg1, a result code in arg2 and the payload in obj. handleMessage calls
 * onNetworkResponse only when the status is 200 and the result is SUCCESS. Otherwise it calls
 * onNotLogon when the error message matches NOT_LOGON, and onNetworkError in every other case. The
 * callback is held weakly, so messages that arrive after it is collected are dropped.
 */
package com.galreria.allsafeF.base;

import android.os.Handler;
import android.os.Message;

import com.galreria.allsafeF.network.Network;
import com.galreria.allsafeF.network.response.BaseResponse;

import java.lang.ref.WeakReference;

import org.apache.http.HttpStatus;

public class BaseHandler extends Handler
{
	/**
	 * Weak, so a queued message does not keep the callback, often a fragment or activity,
	 * reachable.
	 */
	private final WeakReference<HandlerCallback> xWeakReference;
	
	public BaseHandler(HandlerCallback xHandlerCallback)
	{
		xWeakReference = new WeakReference<BaseHandler.HandlerCallback>(xHandlerCallback);
	}
	
	public HandlerCallback getHandlerCallback()
	{
		return xWeakReference.get();
	}
	
	public void sendResponse(Object xObject)
	{
		// Always tags the payload as status 200 with a SUCCESS result, which routes it to
		// onNetworkResponse.
		sendMessage(Message.obtain(this, 0, HttpStatus.SC_OK, Network.RESULT.SUCCESS, xObject));
	}
	
	public void sendError(int nStatusCode, Exception xException)
	{
		// The status is reused as the result code, and the exception travels as obj, which
		// handleMessage swaps for an empty BaseResponse.
		sendError(nStatusCode, nStatusCode, xException);
	}
	
	public void sendError(int nStatusCode, int nResultCode, Object xObject)
	{
		sendMessage(Message.obtain(this, 0, nStatusCode, nResultCode, xObject));
	}
	
	@Override
	public void handleMessage(Message xMessage)
	{
		HandlerCallback xHandlerCallback = getHandlerCallback();
		
		if (xHandlerCallback != null)
		{
			if (xMessage != null)
			{
				final int nStatusCode = xMessage.arg1;
				final int nResultCode = xMessage.arg2;
				
				if (nStatusCode == HttpStatus.SC_OK && nResultCode == Network.RESULT.SUCCESS)
				{
					// A success message must carry a BaseResponse in obj, or this cast throws.
					BaseResponse xBaseResponse = (BaseResponse) xMessage.obj;
					
					xHandlerCallback.onNetworkResponse(xBaseResponse);
				}
				else
				{
					// 에러 객체가 응답이 아닌 경우(예: 예외) 빈 응답으로 대체한다.
					BaseResponse xError = xMessage.obj instanceof BaseResponse ? (BaseResponse) xMessage.obj : new BaseResponse();
					// A null mesg makes equalsIgnoreCase return false, so such errors go to
					// onNetworkError.
					if (Network.NOT_LOGON.equalsIgnoreCase(xError.mesg))
					{
						xHandlerCallback.onNotLogon(nStatusCode, nResultCode, xError);
					}
					else
					{
						xHandlerCallback.onNetworkError(nStatusCode, nResultCode, xError);
					}
				}
			}
			else
			{
				BaseResponse xBaseResponse = new BaseResponse();
				
				// A missing message is reported as an initialization failure with an unknown
				// result.
				xHandlerCallback.onNetworkError(Network.STATUS.INITIALIZATION, Network.RESULT.FAIL_UNKNOWN, xBaseResponse);
			}
		}
	}
	
	public interface HandlerCallback
	{
		/*
		 * 파싱된 객체가 있을때 불린다.
		 */
		void onNetworkResponse(BaseResponse xBaseResponse);
		
		/*
		 * 파싱된 객체가 없을때 불린다.
		 */
		void onNetworkError(int nStatusCode, int nResultCode, BaseResponse xBaseResponse);
		
		/*
		 * 로그인되지 않은 상태일 때 불린다.
		 */
		void onNotLogon(int nStatusCode, int nResultCode, BaseResponse xBaseResponse);
	}
}
