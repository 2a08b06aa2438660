/*
 * Sends one form-encoded POST per instance on an AsyncTask and hands the reply, parsed as JSON, to
 * a GDHttpCallBack. An Ok or OkShowCustomTip call checks the mNetworkIdle flag, may raise a shared
 * loading dialog, stores the callback and activity in fields, and calls execute with the url and a
 * String or HashMap body. doInBackground picks the matching beginRequest overload, which returns a
 * ResponeResult with status 0 and the response text, or status -1 and a message. onPostExecute, on
 * the UI thread, resets the flag, dismisses the dialog and calls onSuccess or onFailure. The
 * switches isDebug and isLoadingIconEnabled and the dialog are static, so every instance shares
 * them.
 */
package com.lanralor.core.http;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.lanralor.core.GDToolService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求工具类
 */
public class GDHttpClient extends AsyncTask<Object, Integer, ResponeResult> {

    /**
     * Connect and read timeout in milliseconds for the String-body request; the HashMap-body
     * request sets 30000 instead.
     */
    public static final int TIME_OUT = 10000;

    /**
     * Set by the Ok methods just before execute and read in onPostExecute; when it is null the
     * result is dropped with no callback.
     */
    protected GDHttpCallBack _gdHttpCallBack;
    /**
     * Activity that onPostExecute passes to GDToolService.showTip.
     */
    protected Activity _activity;
    /**
     * When true, a reply whose "result" field is non-zero is shown as a tip from its "message"
     * field and the callback is not called; only OkShowCustomTip sets it true.
     */
    protected boolean isShowCustomTips = false;// 是否展示服务器返回的错流提示

    /**
     * Cleared before execute() and set back in onPostExecute, which also ends a request whose url
     * is empty. An AsyncTask can only be executed once anyway.
     */
    protected boolean mNetworkIdle = true;                        //避免连接多次请求网络

    /**
     * 标识是否调试状态
     */
    public static boolean isDebug = false;

    /**
     * 显示加载图标
     */
    public static boolean isLoadingIconEnabled = false;

    /**
     * 加载弹窗
     */
    public static Dialog progressDialog = null;

    /**
     * 调用方式
     */
    public void Ok(final String method, String url, Activity activity, final GDHttpCallBack gdHttpCallBack) throws JSONException {
        if (isDebug) {
            Log.d("GOODSDK", "网络请求url=" + url);
            Log.d("GOODSDK", "网络请求参数parame=" + method);
        }

        // A second call on the same instance while a request is pending returns at once and never
        // calls its callback.
        if (!mNetworkIdle)           //若网络链接多次，不进行网络请求
        {
            return;
        }
        mNetworkIdle = false;

        // An instance whose earlier call ended on an empty url was never executed and can be
        // called again, so this clears a true left there by OkShowCustomTip.
        isShowCustomTips = false;

        // The dialog is raised before the url check, so the empty-url path also raises it and then
        // ends through onPostExecute, which dismisses whatever dialog is current.
        showDialog(activity);

        // A null or empty url fails through failWithoutRequest with the message 网址为空, without
        // starting the task.
        if (url == null) {
            Log.e("Good321", "网址为空");
            failWithoutRequest(gdHttpCallBack);
            return;
        }
        if (0 == url.length()) {
            Log.e("Good321", "网址为空");
            failWithoutRequest(gdHttpCallBack);
            return;
        }

        // The callback and activity are stored only once the url is valid, because onPostExecute
        // reads them after the background request.
        _gdHttpCallBack = gdHttpCallBack;
        _activity = activity;
        // Both branches pass the same arguments; a null method is sent with no body.
        if (method == null) {
            execute(url, null);
        } else {
            execute(url, method);
        }
    }

    //调用方式

    /**
     * 接口
     *
     * @param method         参数
     * @param url            网址
     * @param activity       上下文
     * @param gdHttpCallBack 回调
     * @throws JSONException
     */
    public void Ok(final HashMap<String, Object> method, String url, Activity activity, final GDHttpCallBack gdHttpCallBack) throws JSONException {
        if (isDebug) {
            Log.d("GOODSDK", "网络请求url=" + url);
        }

        if (!mNetworkIdle)           //若网络链接多次，不进行网络请求
        {
            return;
        }
        mNetworkIdle = false;

        isShowCustomTips = false;

        showDialog(activity);

        if (url == null) {
            Log.e("Good321", "网址为空");
            failWithoutRequest(gdHttpCallBack);
            return;
        }
        if (0 == url.length()) {
            Log.e("Good321", "网址为空");
            failWithoutRequest(gdHttpCallBack);
            return;
        }

        _gdHttpCallBack = gdHttpCallBack;
        _activity = activity;
        // A null map still goes to execute as null, which doInBackground routes to the String
        // request with no body.
        if (method == null) {
            execute(url, null);
        } else {
            execute(url, method);
        }
    }

    public void Ok(final String method, String url, String extra, Activity activity, final GDHttpCallBack gdHttpCallBack) throws JSONException {

    }

    /**
     * Same as the first String overload except that the loading dialog is raised only when
     * isShowDialog is true; isLoadingIconEnabled must also be true for it to appear.
     */
    public void Ok(final String method, String url, Activity activity, final GDHttpCallBack gdHttpCallBack, boolean isShowDialog) throws JSONException {
        if (isDebug) {
            Log.d("GOODSDK", "网络请求url=" + url);
            Log.d("GOODSDK", "网络请求参数parame=" + method);
        }

        if (!mNetworkIdle)           //若网络链接多次，不进行网络请求
        {
            return;
        }
        mNetworkIdle = false;

        isShowCustomTips = false;

        if (isShowDialog) {
            showDialog(activity);
        }

        if (url == null) {
            Log.e("Good321", "网址为空");
            failWithoutRequest(gdHttpCallBack);
            return;
        }
        if (0 == url.length()) {
            Log.e("Good321", "网址为空");
            failWithoutRequest(gdHttpCallBack);
            return;
        }

        _gdHttpCallBack = gdHttpCallBack;
        _activity = activity;
        if (method == null) {
            execute(url, null);
        } else {
            execute(url, method);
        }
    }

    /**
     * 调用方式
     */
    public void OkShowCustomTip(final String method, String url, Activity activity, final GDHttpCallBack gdHttpCallBack) throws JSONException {
        if (isDebug) {
            Log.d("GOODSDK", "网络请求url=" + url);
            Log.d("GOODSDK", "网络请求参数parame=" + method);
        }

        if (!mNetworkIdle)           //若网络链接多次，不进行网络请求
        {
            return;
        }
        mNetworkIdle = false;

        showDialog(activity);

        // Set after the busy check so a rejected call leaves the running request's setting alone;
        // on the empty-url path it has no effect, since status -1 never reaches the JSON check.
        isShowCustomTips = true;
        if (url == null) {
            Log.e("Good321", "网址为空");
            failWithoutRequest(gdHttpCallBack);
            return;
        }
        if (0 == url.length()) {
            Log.e("Good321", "网址为空");
            failWithoutRequest(gdHttpCallBack);
            return;
        }

        _gdHttpCallBack = gdHttpCallBack;
        _activity = activity;
        if (method == null) {
            execute(url, null);
        } else {
            execute(url, method);
        }
    }

    /**
     * Ends a request whose url is empty as onPostExecute ends a failed one: flag reset, dialog
     * dismissed, callback told.
     */
    private void failWithoutRequest(GDHttpCallBack gdHttpCallBack) {
        // Stored in the field because onPostExecute reads the callback from there, not from an
        // argument.
        _gdHttpCallBack = gdHttpCallBack;
        ResponeResult result = new ResponeResult(-1);
        result.setResult("网址为空");
        // Called directly, so onFailure runs synchronously on the caller's thread inside Ok, and
        // mNetworkIdle goes back to true so the instance can be called again.
        onPostExecute(result);
    }

    /**
     * Per instance, so GDHttpResourceID.init runs once for each client that shows a dialog; init
     * only overwrites its static fields.
     */
    private boolean _isInitHttpResourceID = false;

    protected void showDialog(final Activity activity) {
        if (!isLoadingIconEnabled) {
            return;
        }
        if (!this._isInitHttpResourceID) {
            GDHttpResourceID.init(activity);
            this._isInitHttpResourceID = true;
        }
        // progressDialog is static and shared: a request that starts while another's dialog is up
        // reuses it, and onPostExecute sets it back to null.
        if (progressDialog == null) {
            if (isMainThread()) {
                showNetWorkDialog(activity);
            } else {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        showNetWorkDialog(activity);
                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread, reached only from showDialog; the dialog cannot be cancelled by the
     * user and is stored before show so onPostExecute can dismiss it.
     */
    private void showNetWorkDialog(Activity activity) {

        progressDialog = new Dialog(activity, GDHttpResourceID.style.LodingDialog);
        progressDialog.setContentView(GDHttpResourceID.layout.layout_progressbar);
        progressDialog.setCancelable(false);
        // A finishing activity gets the dialog object but no show; onPostExecute still clears the
        // field.
        if (!activity.isFinishing()) {
            progressDialog.show();
        }
    }

    private boolean isMainThread() {
        return (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId());
    }

    /**
     * 自定义网络请求方法
     */

    private ResponeResult beginRequest(String url, String method) {
        // Starts as a failure with status -1; only a fully read response sets status 0, so any
        // IOException, including a malformed url, leaves the failure message.
        ResponeResult ret = new ResponeResult(-1);
        HttpURLConnection conn = null;
        try {
            if (isDebug) {
                Log.d("Good321", "网络请求网址:" + url);
            }

            URL obj_url = new URL(url);
            conn = (HttpURLConnection) obj_url
                    .openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(TIME_OUT);
            conn.setReadTimeout(TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // Redirects are not followed, so a redirect reply is not chased to its target.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");

            conn.connect();

            // With a null body nothing is written and the POST goes out with no body.
            if (null != method) {
                DataOutputStream wr = new DataOutputStream(
                        conn.getOutputStream());
                wr.writeBytes(method);
                wr.flush();
                wr.close();
            }

            // getInputStream throws IOException for HTTP error codes such as 404 or 500, so those
            // replies end in the catch below with the fixed message, not their body.
            InputStream is = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line = "";
            String temp = "";

            // 循环读取信息数据
            while ((temp = reader.readLine()) != null) {
                // Lines are joined with no separator, so a reply of {, "a":1 and } on three lines
                // arrives as {"a":1}, which JSON parsing in onPostExecute still accepts.
                line += temp;
            }

            is.close();
            reader.close();
            // Re-decodes the joined text's platform-default bytes as UTF-8; when the default
            // charset is UTF-8 the text is unchanged.
            String str = new String(line.getBytes(), "utf-8");
            if (isDebug) {
                Log.d("Good321", "服务器数据来临:" + str);
            }
            ret.setStatus(0);
            ret.setResult(str);
        } catch (IOException e) {
            // The exception text goes only to the log; the callback receives the fixed message
            // below.
            e.printStackTrace();
            Log.e("Good321", "网络连接异常" + e.getMessage());

            ret.setResult("网络连接失败，请检查网络后重新连接");
        } finally {
            // Runs on every path once a connection was opened, including the failure path.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * 自定义网络请求方法
     *
     * @param method 请求参数
     * @return 请求结果
     */
    private ResponeResult beginRequest(String url, HashMap<String, Object> method) {
        String line = "";
        StringBuilder sb = new StringBuilder();
        ResponeResult ret = new ResponeResult(-1);
        HttpURLConnection conn = null;
        try {
            //POST请求
            URL realUrl;

            byte[] bytes = null;
            // A null or empty map sends no body.
            if (null != method && 0 != method.size()) {
                // For a map of uid=5 and name "a b" the body is uid=5&name=a+b, or the other
                // order, since HashMap iteration order is unspecified.
                Iterator<Map.Entry<String, Object>> iter = method.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Object> entry = iter.next();
                    String key = URLEncoder.encode(entry.getKey(), "UTF-8");
                    Object val = entry.getValue();

                    // Only these six boxed types are written. Values of any other type, including
                    // null, are dropped silently. Keys and String values are URL-encoded.
                    if (val instanceof Integer) {
                        sb.append(key);
                        sb.append("=");
                        sb.append(val);
                        sb.append("&");
                    } else if (val instanceof Long) {
                        sb.append(key);
                        sb.append("=");
                        sb.append(val);
                        sb.append("&");
                    } else if (val instanceof String) {
                        String value = URLEncoder.encode((String) val, "UTF-8");
                        sb.append(key);
                        sb.append("=");
                        sb.append(value);
                        sb.append("&");
                    } else if (val instanceof Double) {
                        sb.append(key);
                        sb.append("=");
                        sb.append(val);
                        sb.append("&");
                    } else if (val instanceof Float) {
                        sb.append(key);
                        sb.append("=");
                        sb.append(val);
                        sb.append("&");
                    } else if (val instanceof Boolean) {
                        sb.append(key);
                        sb.append("=");
                        sb.append(val);
                        sb.append("&");
                    }
                }

                // Removes the trailing '&'; if every entry was of an unsupported type, sb is empty
                // and no body is sent.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                // getBytes uses the platform default charset; after URL encoding and number or
                // boolean formatting the text is ASCII, so one byte per character.
                bytes = sb.toString().getBytes();
            }

            Log.i("GOODSDK", "网络请求网址:" + url);

            realUrl = new URL(url);
            // 打开和URL之间的连接
            conn = (HttpURLConnection) realUrl
                    .openConnection();
            // 设置通用的请求属性
            // 设置是否向httpUrlConnection输出，因为这个是post请求，参数要放在
            // http正文内，因此需要设为true, 默认情况下是false;
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // 设置超时时间
            conn.setConnectTimeout(30000);
            // Timeouts here are 30 seconds, three times TIME_OUT.
            conn.setReadTimeout(30000);

		    conn.setRequestMethod("POST");

            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);

            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // Content-Length comes from the byte array: 0 for a null or empty map, and also 0 when
            // every entry was dropped, in which case an empty array is written.
            conn.setRequestProperty("Content-Length",
                    "" + (bytes != null ? bytes.length : 0));

            conn.connect();

            OutputStream outputStream = null;
            if (bytes != null) {
                outputStream = conn.getOutputStream();
                outputStream.write(bytes);
                outputStream.flush();
                outputStream.close();
            }
            // 得到响应流
            InputStream inputStream = conn.getInputStream();
            // 将响应流转换成字符串

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String temp = "";
            // 循环读取信息数据
            while ((temp = reader.readLine()) != null) {
                // As in the String overload, lines are joined without separators.
                line += temp;
            }
            inputStream.close();
            reader.close();

            String str = new String(line.getBytes(), "utf-8");
            Log.i("GOODSDK", "服务器数据来临:" + str);
            ret.setStatus(0);
            ret.setResult(str);
        } catch (IOException e) {
            // Failures here, including HTTP error codes thrown by getInputStream and malformed
            // urls, are not logged and reach onFailure only as this fixed message.
            ret.setResult("网络连接失败，请确认后再重新尝试");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    @Override
    protected ResponeResult doInBackground(Object... params) {
        // params[0] is the url and params[1] the body, in the order Ok passes them to execute; a
        // null body takes the String request, which then sends none.
        if (params[1] == null || params[1] instanceof String) {
            String urlstr = (String) params[0];
            String method = (String) params[1];
            return beginRequest(urlstr, method);
        } else if (params[1] instanceof HashMap) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> method = (HashMap<String, Object>) params[1];
            String url = (String) params[0];
            return beginRequest(url, method);
        }
        // Ok passes only a String, a HashMap or null, so this is not reached.
        return null;
    }

    @Override
    protected void onPostExecute(ResponeResult result) {
        super.onPostExecute(result);

        mNetworkIdle = true;      //链接访问过了网络访问处理 此时可访问

        // The field is static, so this dismisses whichever request's dialog is current, including
        // one raised by another instance that is still running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        // Status 0 means the body was read; any other status carries a message from beginRequest
        // or failWithoutRequest and goes to onFailure.
        if (result.getStatus() == 0) {
            try {
                JSONObject json = new JSONObject(result.getResult());
                // Example: {"result":2,"message":"x"} shows the tip x and returns with no callback
                // when isShowCustomTips is true; with it false, with result 0 or with no result
                // key, the whole object goes to onSuccess. A non-numeric result, or a missing
                // message when the tip is shown, throws JSONException and ends in onFailure.
                if (json.has("result")) {
                    if (0 != json.getInt("result")) {
                        if (isShowCustomTips) {
                            GDToolService.showTip(_activity, json.getString("message"));
                            return;
                        }
                    }
                }
                if (null == _gdHttpCallBack) {
                    return;
                }
                _gdHttpCallBack.onSuccess(json);
            } catch (JSONException e) {
                // A body that is not JSON is shown as a tip and reported as a failure.
                GDToolService.showTip(_activity, e.getLocalizedMessage());
                Log.e("Good321", "转变json出错:" + e.getLocalizedMessage());
                if (null != _gdHttpCallBack) {
                    _gdHttpCallBack.onFailure(e.getLocalizedMessage());
                }
            }
        } else if (null != _gdHttpCallBack) {
            _gdHttpCallBack.onFailure(result.getResult());
        }
    }

}
