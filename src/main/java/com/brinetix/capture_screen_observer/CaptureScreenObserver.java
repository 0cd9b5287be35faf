/*
 * Bridges screenshot detection to uni-app JavaScript. Keywords passed from JS are appended to the
 * shared KEYWORDS collection of ScreenShotListenManager. onUserCaptureScreen stores a callback and
 * starts a listener, but only once write-storage permission is granted, either at once or later
 * through onRequestPermissionsResult with request code 123. The listener and callback are static
 * and shared by every module instance, and offUserCaptureScreen stops and clears the listener.
 */
package com.brinetix.capture_screen_observer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class CaptureScreenObserver extends UniModule {
    /**
     * Replaced on each onUserCaptureScreen call and read by the listener on every shot, so it must
     * be set before doStart runs.
     */
    private static UniJSCallback uniJSCallback;
    /**
     * Non-null means listening has started; offUserCaptureScreen sets it back to null so that a
     * later onUserCaptureScreen builds a fresh listener.
     */
    private static ScreenShotListenManager screenShotListenManager;

    @UniJSMethod
    public void addPathKeyword(JSONObject options, UniJSCallback callback) {
        // options must carry a "keywords" array of strings, for example
        // {"keywords":["shot","capture"]}.
        JSONArray keywords = options.getJSONArray("keywords");
        for(int i = 0;i<keywords.size();i++){
            // Duplicates are skipped, so ["shot","shot"] adds "shot" at most once; the callback
            // reports success either way.
            if(!ScreenShotListenManager.KEYWORDS.contains(keywords.getString(i))){
                ScreenShotListenManager.KEYWORDS.add(keywords.getString(i));
            }
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success",true);
        callback.invoke(jsonObject);
    }

    @UniJSMethod(uiThread = true)
    public void onUserCaptureScreen(UniJSCallback callback) {
        // The callback is stored before the check, and is static like the listener, so later
        // screenshots report to the newest callback of any instance even when listening has
        // already started.
        uniJSCallback = callback;
        Log.e("screenShotListenManager", "onUserCaptureScreen: "+screenShotListenManager);
        // With a listener already running, only the callback swap above takes effect.
        if(screenShotListenManager!=null){
        }else{
            int hasWriteStoragePermission = ContextCompat.checkSelfPermission(mUniSDKInstance.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Without permission, listening is deferred: the request uses code 123, which
            // onRequestPermissionsResult matches before calling doStart.
            if (hasWriteStoragePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        123);
                return;
            }
            doStart();
        }
    }

    private void doStart(){
        Log.e("ScreenShotListenManager", "doStart1111: " );
        try {
            // Any exception from creating or starting the listener is only printed, and nothing is
            // sent to JS.
            screenShotListenManager = ScreenShotListenManager.newInstance(mUniSDKInstance.getContext());
            screenShotListenManager.setListener(new ScreenShotListenManager.OnScreenShotListener() {
                @Override
                public void onShot(String imagePath) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("success",true);
                    // invokeAndKeepAlive lets the same JS callback fire on every later shot;
                    // imagePath is not passed on, and only {success:true} is sent.
                    uniJSCallback.invokeAndKeepAlive(jsonObject);
                }
            });
            screenShotListenManager.startListen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod
    public void offUserCaptureScreen(UniJSCallback callback) {
        // When nothing is listening, the callback still reports success.
        if (screenShotListenManager != null) {
            // 停止截屏监听
            screenShotListenManager.stopListen();
            screenShotListenManager = null;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("success",true);
        callback.invoke(jsonObject);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("ScreenShotListenManager", "onRequestPermissionsResult: " );

        switch (requestCode) {
            // Only code 123, the one used by both permission requests here, is handled; any other
            // code is ignored.
            case 123:
                // A denial asks again with the same code while the system still shows the dialog.
                // A denial for good, or an empty result array, as when the request is cancelled,
                // falls through to doStart.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED
                        && ActivityCompat.shouldShowRequestPermissionRationale((Activity) mUniSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // 没获取到权限
                    ActivityCompat.requestPermissions((Activity) mUniSDKInstance.getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            123);
                } else {
                    doStart();
                }
                break;
            default:
                break;
        }
    }
}
