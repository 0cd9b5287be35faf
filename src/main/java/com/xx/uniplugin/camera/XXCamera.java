/*
 * Exposes a camera preview as a uni-app component: the host layout holds a TextureView that a
 * CameraManager renders into, and most JS-callable methods pass their options and callback
 * straight to that manager. The host view and the manager are both created in
 * initComponentHostView, so setFocusStyle and every forwarded call depend on it having run. The
 * focus square's styling, the touch settings and the zoom callback are written into static fields
 * of FocusTools, and the product key into Tools. Other code reads these values from those fields,
 * so they are shared rather than passed along. destroy clears the static references and releases
 * the camera.
 */
package com.xx.uniplugin.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

public class  XXCamera extends UniComponent<RelativeLayout>  {



    /**
     * The focus square, replaced on each setFocusStyle call and published through
     * FocusTools.squareView.
     */
    private SquareView squareView;
    private RelativeLayout relativeLayout;

    /**
     * Null until initComponentHostView runs, and the methods below dereference it without
     * checking.
     */
    CameraManager cameraManager=null;

    public XXCamera(UniSDKInstance instance, AbsVContainer parent, int type, AbsComponentData basicComponentData) {
        super(instance, parent, type, basicComponentData);

    }

    public XXCamera(UniSDKInstance uniSDKInstance, AbsVContainer componentContainer, AbsComponentData componentData) {
        super(uniSDKInstance, componentContainer, componentData);
    }


    @Override
    protected RelativeLayout initComponentHostView(Context context) {

        Log.e("rlr","initComponentHostView: ");
        // The TextureView is added first, so views added later, such as the focus square, are
        // drawn above the preview.
        relativeLayout =new RelativeLayout(context);
        TextureView textureView = new TextureView(context);
        relativeLayout.addView(textureView);
        // The cast requires the component's context to be an Activity, and throws
        // ClassCastException otherwise.
        cameraManager=new CameraManager((Activity) getContext(),textureView);
        return relativeLayout;
    }

    @UniJSMethod(uiThread = true)
    public void setFocusStyle(JSONObject options, UniJSCallback callback){
        squareView=new SquareView(this.mUniSDKInstance.getContext());
        if(options.containsKey("color")){
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a
            // bad "color" fails the call before the callback runs.
            squareView.setColor(Color.parseColor(options.getString("color")));
        }
        if(options.containsKey("strokeWidth")){
            squareView.setStrokeWidth(options.getIntValue("strokeWidth"));
        }
        // The square starts hidden, and nothing here shows it, so its visibility is left to code
        // that reads FocusTools.squareView.
        squareView.setVisibility(View.INVISIBLE);
        // A missing width or height falls back to 150 pixels; for example, {width: 200} gives a
        // 200 by 150 square.
        RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(options.containsKey("width")?options.getIntValue("width"):150,options.containsKey("height")?options.getIntValue("height"):150);
        squareView.setLayoutParams(rlp);
        relativeLayout.addView(squareView);
        FocusTools.squareView=squareView;
        squareView.setLayoutParams(rlp);
        // The value is stored only when the key is present, so otherwise the earlier focusScal
        // stays in effect.
        if(options.containsKey("coefficient")){
            FocusTools.focusScal=options.getFloat("coefficient");
        }
        callback.invoke(new JSONObject());
    }


    @UniJSMethod()
    public void openCamera(JSONObject options, UniJSCallback callback){
        Log.e("rlr","ok: ");
        // When the check fails, the callback, if one was given, gets success false with a message,
        // and neither the touch settings nor the camera are touched.
        if(!Tools.isProductTime()){
            JSONObject errorObject=new JSONObject();
            errorObject.put("success",false);
            errorObject.put("msg","已过测试时间");
            if(callback!=null){
                callback.invoke(errorObject);
            }
            return;
        }
        // Touch settings are stored statically before the manager opens the camera, and keys left
        // out keep their previous values.
        if(options.containsKey("touchStep")){
            FocusTools.touchStep=options.getDouble("touchStep");
        }
        if(options.containsKey("enableTouch")){
            FocusTools.enableTouch=options.getBoolean("enableTouch");
        }
        cameraManager.openCamera(options,callback);
    }

    @UniJSMethod()
    public void startRecord(){
        // This is the JS form without arguments: it records with empty options and no callback.
        startRecord(new JSONObject(),null);
    }

    @UniJSMethod()
    public void startRecord(JSONObject options, UniJSCallback callback){
        cameraManager.startRecord(options,callback);
    }

    @UniJSMethod()
    public void takePicture(JSONObject options, UniJSCallback callback){
        // Unlike openCamera, a failed check here returns without invoking the callback.
        if(!Tools.isProductTime()){
            return;
        }
        cameraManager.takePicture(options,callback);
    }

    @UniJSMethod()
    public void stopRecord(UniJSCallback callback){
        cameraManager.stopRecord(callback);
    }

    @UniJSMethod()
    public void release(){
        cameraManager.release();
    }

    @UniJSMethod()
    public void getSupportedPreviewSizesByCameraId(JSONObject options, UniJSCallback callback){
        cameraManager.getSupportedPreviewSizesByCameraId(options,callback);
    }
    @UniJSMethod()
    public void  getSupportedPictureSizesByCameraId(JSONObject options, UniJSCallback callback){
        cameraManager.getSupportedPictureSizesByCameraId(options,callback);
    }
    @UniJSMethod()
    public void  getCameras(UniJSCallback callback){
        cameraManager.getCameras(callback);
    }
    @UniJSMethod()
    public void  getSupportedPreviewSizes(UniJSCallback callback){
        cameraManager.getSupportedPreviewSizes(callback);
    }
    @UniJSMethod()
    public void  getSupportedPictureSizes(UniJSCallback callback){
        cameraManager.getSupportedPictureSizes(callback);
    }
    @UniJSMethod()
    public void  getCurrentImage(JSONObject options,UniJSCallback callback){
        cameraManager.getCurrentImage(options,callback);
    }

    @UniJSMethod()
    public void flashOpen(){
        cameraManager.flashOpen();
    }
    @UniJSMethod()
    public void flashClose(){
        cameraManager.flashClose();
    }
    @UniJSMethod()
    public void  switchCamera(JSONObject options,UniJSCallback callback){
        cameraManager.switchCamera(options,callback);
    }

    @UniJSMethod()
    public void  getMaxZoomFactor(UniJSCallback callback){
        cameraManager.getMaxZoomFactor(callback);
    }


    @UniJSMethod()
    public void setZoomFactor(JSONObject options){
        cameraManager.setZoomFactor(options);
    }

    @UniJSMethod()
    public void setMirror(boolean options){
        cameraManager.setMirror(options);
    }

    @UniJSMethod(uiThread = false)
    public void setProductKey(String productKey){
        // Stored statically in Tools; the annotation runs this method off the UI thread.
        Tools.productKey=productKey;
    }


    @UniJSMethod(uiThread = true)
    public void onZoomValueChange(UniJSCallback zoomChageJsCallback){
        // Only one zoom listener is kept: a later call replaces the earlier one, and destroy
        // clears it.
        FocusTools.zoomChageJsCallback=zoomChageJsCallback;
    }





    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded to the manager after the base handling.
        cameraManager.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Without this, the static fields would keep this component's callback and view after the
        // component is destroyed.
        FocusTools.zoomChageJsCallback=null;
        FocusTools.squareView=null;
        cameraManager.release();
        Log.e("rlr","destroy: ");
    }

    @UniJSMethod(uiThread = true)
    public void getViewSize(UniJSCallback callback) {

        // Values are in pixels and stay 0 until the layout has been measured and laid out.
        int width = relativeLayout.getWidth();
        int height= relativeLayout.getHeight();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("width",width);
        jsonObject.put("height",height);
        JSTools.success(callback,jsonObject);
    }

    @UniJSMethod(uiThread = true)
    public void getCurrentDimensions(UniJSCallback callback) {
        if(cameraManager.camera!=null ){
            // Reports the camera's preview resolution, which can differ from the view size
            // returned by getViewSize; with no open camera, the callback gets an error.
            int width=cameraManager.camera.getParameters().getPreviewSize().width;
            int height=cameraManager.camera.getParameters().getPreviewSize().height;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("width",width);
            jsonObject.put("height",height);
            JSTools.success(callback,jsonObject);
        }else {
            JSTools.error(callback);
        }
    }

    @UniJSMethod(uiThread = true)
    public void androidAutoFocus(String params,UniJSCallback callback) {
        // Focus is requested only when a camera is open, and params is handed to the manager
        // unparsed.
        if(cameraManager.camera!=null ){
            cameraManager.autoFocus(params,callback);
        }else {
            JSTools.error(callback);
        }
    }

}
