/*
 * Sends one crash report as a URL-encoded form POST with Apache HttpClient and reports success
 * only for HTTP 200. Each call builds its own client with 3000 ms connect and read timeouts and
 * shuts its connection manager down in finally. No state is shared between calls.
 */
package com.zalletia.remotedebug;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class StackTraceUploader {
    /**
     * Default endpoint, used when the crash_report_url preference is not set.
     */
    public static final String REPORT_URL = "http://bug.beamly.example/app/bugreport/interface.php";

    /**
     * Returns false for a null response or status line, any status other than 200, or an encoding,
     * protocol or I/O failure. Exceptions are logged and printed, never thrown to the caller. Form
     * field names match the intent extras RemoteServer reads, plus a security_token field.
     */
    public static boolean sendStackTrace(
            String url,
            String apkName,
            String versionCode,
            String mainPackageName,
            String deviceMsg,
            String stackMsg) {
        Log.d("RemoteDebug", "sendStackTrace---");
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
        HttpConnectionParams.setSoTimeout(httpParameters, 3000);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Replaces the client's default parameters with the timeouts and buffer size set above.
        httpClient.setParams(httpParameters);
        HttpPost httpRequest = new HttpPost(url);
        List<NameValuePair> params =new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("security_token", "SECURITY_TOKEN_PLACEHOLDER"));
        params.add(new BasicNameValuePair("apk_name", apkName));
        params.add(new BasicNameValuePair("version_code", versionCode));
        params.add(new BasicNameValuePair("main_package", mainPackageName));
        params.add(new BasicNameValuePair("device_msg", deviceMsg));
        params.add(new BasicNameValuePair("stack_trace", stackMsg));
        boolean retValue = false;
        try {
            // UTF-8 form encoding keeps non-ASCII text in stack traces and device names intact.
            httpRequest.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            if (httpResponse!=null) {
                StatusLine statusLine = httpResponse.getStatusLine();
                // Only exactly 200 counts; any other code, such as 204 or 500, returns false and
                // makes RemoteServer try again.
                if (statusLine!=null && statusLine.getStatusCode() == 200) {
                    Log.d("RemoteDebug", "httpposter get status code 200-----");
                    retValue = true;
                }
            }
        } catch (UnsupportedEncodingException e) {
            Log.d("RemoteDebug", "UnsupportedEncodingException");
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            Log.d("RemoteDebug", "ClientProtocolException");
            e.printStackTrace();
        }catch (IOException e) {
            Log.d("RemoteDebug", "IOException");
            e.printStackTrace();
        } finally {
            // Releases this call's connection.
            httpClient.getConnectionManager().shutdown();
        }
        return retValue;
    }
}
