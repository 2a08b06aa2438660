package com.lanralor.core.http;

import org.json.JSONObject;

/**
 * 网络请求的回调
 */
public interface GDHttpCallBack {

    /**
     * 成功
     *
     * @param content 参数json
     */
    void onSuccess(JSONObject content);


    /**
     * 错误回调
     *
     * @param message 错误提示
     */
    void onFailure(String message);
}
