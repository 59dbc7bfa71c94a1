/*
 * Sends GET, POST, PUT and DELETE requests through an AndroidHttpClient and returns the body text
 * and status code in a NetworkResult. Each public request method builds its request and adds the
 * stored cookie in makeHeader. It then puts the parameters into the query string or the body and
 * calls getResponse. getResponse creates the client if needed, reads the whole body and passes the
 * response to CookieHelper, so later requests carry those cookies. The client and the last
 * response live in fields shared by every call, so calls on one instance must not overlap; each
 * request method ends in closeHttpClient, which closes the client and clears both fields.
 */
package com.galreria.allsafeF.network;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.galreria.allsafeF.base.BaseContext;
import com.galreria.allsafeF.network.handler.NetworkRetryHandler;
import com.galreria.allsafeF.network.http.AndroidHttpClient;
import com.galreria.allsafeF.util.CookieHelper;
import com.galreria.allsafeF.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

public class HttpUtil extends BaseContext {
    public static final String PNG = "image/png";
    public static final String JPEG = "image/jpeg";
    public static final String COOKIE = "Cookie";

    /**
     * Starts with an empty body and status 200; a request method overwrites both once getResponse
     * returns.
     */
    public static class NetworkResult {
        public String response = "";
        public int statusCode = HttpStatus.SC_OK;
    }

    /**
     * Created on first use in getResponse and set back to null by closeHttpClient after each
     * request, so each request gets its own client.
     */
    private AndroidHttpClient xAndroidHttpClient = null;
    /**
     * Set by the latest execute call and read by the request methods for the status code right
     * after getResponse returns; cleared in closeHttpClient.
     */
    private HttpResponse xHttpResponse = null;

    public HttpUtil(Context ctx) {
        super(ctx);
    }

    /**
     * GET 형식의 서버 연결을 합니다.
     * 
     * @param strUrl 접속할 URL
     * @throws Exception
     */
    public NetworkResult requestGet(String strUrl) throws Exception {
        // With null params, makeUrl returns strUrl unchanged, so no query string is added.
        return requestGet(strUrl, null);
    }

    /**
     * GET 형식의 서버 연결을 합니다.
     * 
     * @param strUrl 접속할 URL
     * @param params 파라메터
     * @throws Exception
     */
    public NetworkResult requestGet(String strUrl, List<NameValuePair> params) throws Exception {
        NetworkResult netresult = new NetworkResult();

        try {
            // For GET the parameters travel in the query string, not in a body.
            HttpGet httpget = new HttpGet(makeUrl(strUrl, params));
            makeHeader(httpget);

            NetworkRetryHandler retryhandler = new NetworkRetryHandler();
            netresult.response = getResponse(httpget, retryhandler);
            // This must run before the finally block, because closeHttpClient clears the response
            // field.
            netresult.statusCode = xHttpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs on success and on failure alike, so the next request always starts with a new
            // client.
            closeHttpClient();
        }

        return netresult;
    }

    /**
     * POST 형식의 서버 연결을 합니다.
     * 
     * @param strUrl 접속할 URL
     */
    public NetworkResult requestPost(String strUrl) throws Exception {
        // With null params, setEntity attaches nothing, so this POST is sent without a body.
        return requestPost(strUrl, null);
    }

    /**
     * POST 형식의 서버 연결을 합니다.
     * 
     * @param strUrl 접속할 URL
     * @param params 파라메터
     * @throws Exception
     */
    public NetworkResult requestPost(String strUrl, List<NameValuePair> params) throws Exception {
        NetworkResult netresult = new NetworkResult();

        try {

            HttpPost httppost = new HttpPost(strUrl);
            makeHeader(httppost);
            // Form-encodes the pairs in UTF-8 as the request body.
            setEntity(httppost, params);

            NetworkRetryHandler retryhandler = new NetworkRetryHandler();
            netresult.response = getResponse(httppost, retryhandler);
            netresult.statusCode = xHttpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            throw e;
        } finally {
            closeHttpClient();
        }

        return netresult;
    }

    /**
     * POST 형식으로 파일을 전송합니다.
     * 
     * @param strUrl 접속할 URL
     * @param filepath 전송할 파일 경로
     * @throws Exception
     */
    public NetworkResult requestPostFile(String strUrl, String filepath) throws Exception {
        NetworkResult netresult = new NetworkResult();

        try {

            HttpPost httppost = new HttpPost(strUrl);
            makeHeader(httppost);

            // The multipart entity is attached even when no path is given, so this POST always
            // carries a multipart body, possibly with no parts.
            MultipartEntity ent = new MultipartEntity();
            if (filepath != null && !filepath.equals("")) {
                File f = new File(filepath);

                // The text after the last dot is taken as the extension: "/sdcard/a.b/photo.JPG"
                // splits into ["/sdcard/a", "b/photo", "JPG"], giving "JPG", which is lowercased
                // to "jpg" for the lookup. A path with no dot makes the whole path the extension.
                String str[] = filepath.split("\\.");

                String exten = str[str.length - 1];
                Logger.d("exten = " + exten);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(exten.toLowerCase(Locale.US));
                // If the lookup finds no type for the extension, the file is sent as generic
                // binary.
                if (mime == null)
                    mime = "application/octet-stream";

                Logger.d("mime = " + mime);

                FileBody filebody = new FileBody(f, f.getName(), mime, Network.DEFAULT_CHAR_SET);

                // The server receives the file under the form field name "picture".
                ent.addPart("picture", filebody);
            }

            httppost.setEntity(ent);

            NetworkRetryHandler retryhandler = new NetworkRetryHandler();
            netresult.response = getResponse(httppost, retryhandler);
            netresult.statusCode = xHttpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            throw e;
        } finally {
            closeHttpClient();
        }

        return netresult;
    }

    /**
     * POST 형식의 서버 연결을 합니다. Content-type 헤더를 application/json 으로 설정합니다.
     * 
     * @param strUrl 접속할 URL
     * @param params 파라메터
     * @throws Exception
     */
    public NetworkResult requestPostJson(String strUrl, List<NameValuePair> params) throws Exception {
        NetworkResult netresult = new NetworkResult();

        try {

            HttpPost httppost = new HttpPost(strUrl);
            makeHeader(httppost);
            // setHeader replaces any Content-type already on the request rather than adding a
            // second one; setEntityJson supplies only the body text.
            httppost.setHeader("Content-type", "application/json");

            setEntityJson(httppost, params);

            NetworkRetryHandler retryhandler = new NetworkRetryHandler();
            netresult.response = getResponse(httppost, retryhandler);
            netresult.statusCode = xHttpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            throw e;
        } finally {
            closeHttpClient();
        }

        return netresult;
    }

    /**
     * PUT 형식의 서버 연결을 합니다.
     * 
     * @param strUrl 접속할 URL
     * @param params 파라메터
     * @throws Exception
     */
    public NetworkResult requestPut(String strUrl, List<NameValuePair> params) throws Exception {
        NetworkResult netresult = new NetworkResult();

        try {

            HttpPut httpput = new HttpPut(strUrl);
            makeHeader(httpput);
            // PUT sends its parameters form-encoded in the body, the same way requestPost does.
            setEntity(httpput, params);

            NetworkRetryHandler retryhandler = new NetworkRetryHandler();
            netresult.response = getResponse(httpput, retryhandler);
            netresult.statusCode = xHttpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            throw e;
        } finally {
            closeHttpClient();
        }

        return netresult;
    }

    /**
     * DELETE 형식의 서버 연결을 합니다.
     * 
     * @param strUrl 접속할 URL
     * @param params 파라메터
     * @throws Exception
     */
    public NetworkResult requestDelete(String strUrl, List<NameValuePair> params) throws Exception {
        NetworkResult netresult = new NetworkResult();

        try {
            // DELETE carries its parameters in the query string, the same way GET does.
            HttpDelete httpdelete = new HttpDelete(makeUrl(strUrl, params));
            makeHeader(httpdelete);

            NetworkRetryHandler retryhandler = new NetworkRetryHandler();
            netresult.response = getResponse(httpdelete, retryhandler);
            netresult.statusCode = xHttpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            throw e;
        } finally {
            closeHttpClient();
        }

        return netresult;
    }

    /**
     * 파라메터 값을 URL 인코딩하여 쿼리 문자열이 붙은 URL을 생성합니다.
     * 
     * @param strUrl 접속할 URL
     * @param params 파라메터
     * @throws Exception
     */
    public String makeUrl(String strUrl, List<NameValuePair> params) throws Exception {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(strUrl);

        if (params != null && params.size() > 0) {
            for (int i = 0; i < params.size(); i++) {
                NameValuePair param = params.get(i);

                String name = param.getName();
                String value = URLEncoder.encode(param.getValue(), Network.DEFAULT_CHAR_SET);

                String parmterSign = i == 0 ? "?" : "&";
                stringbuffer.append(parmterSign).append(name).append("=").append(value);
            }
        }

        return stringbuffer.toString();
    }

    /**
     * HttpEntityEnclosingRequestBase 에 인코딩시켜서 파라미터를 적용시킵니다.
     */
    public void setEntity(HttpEntityEnclosingRequestBase req, List<NameValuePair> params) throws Exception {
        // Null or empty params leave the request with no body at all.
        if (params != null && params.size() > 0) {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, Network.DEFAULT_CHAR_SET);
            req.setEntity(entity);
        }
    }

    /**
     * 파라미터를 JSON 객체로 만들어 본문에 적용시킵니다.
     */
    public void setEntityJson(HttpEntityEnclosingRequestBase req, List<NameValuePair> params) throws Exception {
        if (params != null && params.size() > 0) {
            // Every value is stored as a JSON string, and because put overwrites, a repeated name
            // keeps its last value: [(id, "7"), (id, "8")] gives {"id":"8"}.
            JSONObject json = new JSONObject();
            for (NameValuePair param : params)
                json.put(param.getName(), param.getValue());
            // The JSON text is encoded in UTF-8.
            StringEntity entity = new StringEntity(json.toString(), Network.DEFAULT_CHAR_SET);
            req.setEntity(entity);
        }
    }

    /**
     * 사용이 끝난 커넥션을 닫습니다.
     */
    public void closeHttpClient() {
        // Clearing both fields makes the next getResponse build a fresh client and keeps an
        // earlier response from being read by a later request.
        if (xAndroidHttpClient != null)
            xAndroidHttpClient.close(); // 요청마다 만든 클라이언트와 커넥션 닫기
        xAndroidHttpClient = null;
        xHttpResponse = null;
    }

    /**
     * 서버와의 연결을 완전히 닫습니다.
     */
    public void close() {
        // Unlike closeHttpClient, this leaves both fields as they are.
        if (xAndroidHttpClient != null) {
            xAndroidHttpClient.close();
        }
    }

    /**
     * 서버와 연결 후, 응답 내용을 문자열로 받아옵니다.
     * 
     * @param httpreq
     * @param retryhandler
     * @throws Exception
     */
    private String getResponse(HttpUriRequest httpreq, NetworkRetryHandler retryhandler) throws Exception {

        // readLine drops line breaks, so the lines are joined directly: a body of "a\nb" comes
        // back as "ab".
        StringBuilder strBuilder = new StringBuilder();
        String strResult;
        try {
            // A retry re-enters this method before closeHttpClient runs, so it reuses the client
            // created by the first attempt.
            if (xAndroidHttpClient == null)
                xAndroidHttpClient = AndroidHttpClient.newInstance();
            // The response is kept in the field so the caller can read its status code after this
            // method returns.
            xHttpResponse = xAndroidHttpClient.execute(httpreq);
            /* 서버로 부터 응답 받은 내용을 Stream형식으로 저장 */
            HttpEntity httpEntity = xHttpResponse.getEntity();
            InputStream inputStream = httpEntity.getContent();

            /* Stream형식으로 저장된 응답을 String으로 변경 */
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Network.DEFAULT_CHAR_SET));

            String strLine = null;
            while ((strLine = bufferedReader.readLine()) != null) {
                strBuilder.append(strLine);
            }
            bufferedReader.close();
            strResult = strBuilder.toString();
        } catch (Exception e) {
            // On failure the handler decides what happens. If it returns true, the same request is
            // sent again by a recursive call that shares the same handler object across attempts.
            // If it returns false, the original exception is rethrown and no cookies are stored.
            if (retryhandler.retryRequest(e))
                strResult = getResponse(httpreq, retryhandler);
            else
                throw e;
        }

        // This is reached only after a body was read. The response's cookies are stored for the
        // next makeHeader call, and after a retry they are stored again from the latest response.
        CookieHelper prefcookie = CookieHelper.getInstance(getApplicationContext());
        prefcookie.setCookie(xHttpResponse);

        return strResult;
    }

    /**
     * Attaches the stored cookie string to the request before any body is set, then logs every
     * header on the request.
     */
    public void makeHeader(HttpUriRequest httpuriReq) {

        String currCookie = CookieHelper.getInstance(getApplicationContext()).getCookie();

        // addHeader appends rather than replaces, so calling this twice on one request sends two
        // Cookie headers.
        httpuriReq.addHeader(COOKIE, currCookie);

        Header[] headers = httpuriReq.getAllHeaders();
        for (Header hd : headers)
            // 쿠키 값은 로그에 남기지 않음
            Logger.d(COOKIE.equalsIgnoreCase(hd.getName()) ? hd.getName() + ": ***" : hd.toString());
    }
}
