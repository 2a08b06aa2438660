/*
 * Offers static entry points for screen-cutout queries. Each query takes the brand handler from
 * GDNotchFactory and passes it the caller's listener, so results come back through listener
 * callbacks, not return values. It can also switch the window to short-edge cutout layout on API
 * 28 and above. It reads the status bar height from a system dimension resource and loads a
 * comma-separated config list, trying app external files first and assets second.
 */
package com.lanralor.tool;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;

public class NotchPhoneUtils {

    private static final String TAG = "GOOD_UnityAndroidTool";

    //配置文件目录
    private static final String PRIST_PATH =  "http_res/data/SDKConfig/";
    //配置文件名
    private static final String NOTCH_CONFIG = "NotchScreenPhoneList.txt";

    /**
     * 是否存在刘海屏
     */
    public static void hasNotch(Activity activity, OnCutoutListener listener) {
        // A null listener returns without querying, since the result can only reach the caller
        // through the listener.
        if (null == listener) {
            return;
        }
        // A fresh handler is built on each call, so no detection state carries over between
        // queries.
        GDNotchFactory.getInstance().getBrandNotch().hasNotch(activity, listener);
    }

    /**
     * 是否圆形屏幕
     */
    public static void hasRoundScreen(Activity activity, OnRoundScreenListener listener) {
        if (null == listener) {
            return;
        }
        GDNotchFactory.getInstance().getBrandNotch().hasRound(activity, listener);
    }

    /**
     * 选定全面屏显示，内容延伸到刘海区域（短边模式）
     */
    public static void setFullScreen(final Activity activity) {
        // The cutout mode attribute only exists from API 28, so on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The window attributes are changed on the UI thread, so this method can be called
            // from any thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    activity.getWindow().setAttributes(lp);
                }
            });
        }
    }


    /**
     * 获取刘海屏的高度
     */
    public static void getNotchScreenHeight(final Activity activity, OnCutoutDetailListener listener) {
        if (null == listener) {
            return;
        }
        GDNotchFactory.getInstance().getBrandNotch().getNotchHeight(activity, listener);
    }

    //加载配置文件
    public static String[] LoadNotchConfig(Context context){
        try{
            //首先获取prist下的文件
            String data = ReadExternalFiles(context, PRIST_PATH,NOTCH_CONFIG);
            // An external file, when present, takes precedence over the asset copy.
            if(data == null){
                //然后获取streamAsset路径下的文件
                Log.d(TAG, "开始读取streamAsset下的配置文件：");
                byte[] bytes = GDToolUtils.LoadFromAssets(NOTCH_CONFIG);
                if(bytes == null){
                    Log.d(TAG, "streamAsset下找不到配置文件：");
                    return null;
                }
                //将字节数组转换为字符串
                data = new String(bytes, "UTF-8");
            }
            //打印配置内容
            Log.d(TAG,"当前刘海配置文件：" + data);
            return data.split(",");
        }catch (Exception e){
            Log.e(TAG,"加载刘海屏配置文件失败："+e.getMessage());
        }
        return null;
    }


    //获取状态栏高度
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // Looks up the framework's status_bar_height dimension by name. A missing resource gives
        // id 0, and the method then returns 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }



    //读取prist目录下的刘海屏配置，dir：一级目录,fileName：文件名
    private static String ReadExternalFiles(Context context,String dir,String fileName){
        try {
            // If the external files directory is unavailable, the call ends in the catch below and
            // the method returns null.
            String path = context.getExternalFilesDir(dir).getAbsolutePath();
            if (path ==null)
                return null;
            path = path+"/"+fileName;
            Log.d(TAG,"当前配置文件的路径1："+path);
            //打开文件
            File file = new File(path);
            //检测文件是否存在
            if(!file.exists()){
                Log.d(TAG,"当前配置文件不存在："+path);
                return null;
            }
            //创建一个字节数组
            byte[] bytes = new byte[(int)file.length()];
            //打开文件输入流
            FileInputStream stream = new FileInputStream(file);
            stream.read(bytes);
            stream.close();
            //将字节数组转换成字符串
            return new String(bytes, "UTF-8");
        }catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"读取prist刘海屏配置失败，当前配置文件的路径："+e.getMessage());
        }
        return null;
    }


    /**
     * 查询是否隐藏显示区域内容
     */
    public static void IsHideDisplayArea(Activity activity, OnIsHideDisplayAreaListener listener){
        // On API 28 and above, the handler's return value is discarded and the listener is passed
        // on to it. Below API 28, the handler's boolean return is forwarded to the listener here.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            GDNotchFactory.getInstance().getBrandNotch().isHideDisplayArea(activity, listener);
        }else{
            //通知调用显示区域
            listener.isHideDisplayArea(GDNotchFactory.getInstance().getBrandNotch().isHideDisplayArea(activity,listener));
        }
    }

    public interface OnCutoutListener {
        void isHasCutout(boolean hasCutout);
    }

    /**
     * Extends OnCutoutListener, so one listener receives both the presence flag and the height.
     */
    public interface OnCutoutDetailListener extends OnCutoutListener {
        void onCutout(float height);
    }

    public interface OnRoundScreenListener {
        void isHasRound(boolean hasRound);
    }

    public interface OnIsHideDisplayAreaListener{
        void isHideDisplayArea(boolean isHide);
    }
}
