/*
 * Wraps a legacy android.hardware.Camera with a TextureView preview for uni-app JavaScript calls,
 * and reports every result to a UniJSCallback as a JSONObject. Entry points that need a permission
 * store their options and callback in fields and request the permission with codes 100, 200, 500
 * or 600. onRequestPermissionsResult then replays the matching do* method. Opening the camera also
 * waits for the TextureView surface: the request is flagged and replayed when the surface appears.
 * The opened camera, cameraId, orientation and viewMatrix are shared by preview, capture,
 * recording, zoom and flash, so openCamera must succeed before those calls do anything.
 */
package com.xx.uniplugin.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Base64;

import static com.xx.uniplugin.camera.MatrixTools.flipImageHorizontally;
import static com.xx.uniplugin.camera.Tools.getCameraDisplayOrientation;
import static com.xx.uniplugin.camera.Tools.getCloselyPreSize;
import static com.xx.uniplugin.camera.Tools.getFileName;
import static com.xx.uniplugin.camera.Tools.isFront;
import static com.xx.uniplugin.camera.Tools.isProductTime;
import static com.xx.uniplugin.camera.Tools.rotateImage;

/**
 * One instance drives one TextureView and holds at most one open Camera at a time, because every
 * path that opens a camera first calls release() on the previous one.
 */
public class CameraManager {
    TextureView textureView;
    /**
     * Becomes true in onSurfaceTextureAvailable. It gates opening the camera, mirroring and touch
     * focus, because the preview needs a SurfaceTexture and real view sizes.
     */
    Boolean textureViewAvailable = false;
    Boolean textureViewAvailable_needOpen = false; // 界面没初始化完毕就开始调用开启摄像头，就先标记，等一下
    /**
     * Stored by openCamera so that both the permission result (code 100) and the deferred surface
     * callback can repeat the same open with the same arguments.
     */
    private JSONObject open_options;
    private UniJSCallback open_callback;
    private Activity activity;
    public Camera camera;
    private MediaRecorder mRecorder;
    private JSONObject lu_options = null; // 暂时缓冲的option，请求权限使用
    private UniJSCallback lu_callback = null; // 暂时缓冲的Callback，请求权限使用
    /**
     * Persists across calls: any method given a "cameraId" key replaces it, and isFront(cameraId)
     * decides the flash, focus and rotation behaviour elsewhere.
     */
    private int cameraId = 1; // 默认摄像头Id
    /**
     * Overwritten on every open, either from options or from getCameraDisplayOrientation.
     * Recording and photo rotation reuse it later.
     */
    private int orientation = 90; //摄像头需要正向旋转的角度
    /**
     * Set true by doopenCamera just before the preview is bound, and cleared by release().
     */
    private boolean is_opened = false; // 表名已经开启摄像头了
    /**
     * Remembered by doStartRecord so that stopRecord can report the file it wrote.
     */
    private String tmp_file_path = ""; // 录制视频的文件路径
    private JSONObject GetSupportedPreview_options = null; // 暂时缓冲的option，请求权限使用
    private UniJSCallback GetSupportedPreview_callback = null; // 暂时缓冲的Callback，请求权限使用

    private JSONObject GetSupportedPicture_options = null; // 暂时缓冲的option，请求权限使用
    private UniJSCallback GetSupportedPicture_callback = null; // 暂时缓冲的Callback，请求权限使用

    private Camera.Size show_size = null; // 当前显示画面的大小
    /**
     * Copied into FocusTools.isMirror by setMirror, so touch focus can map coordinates on a
     * flipped preview.
     */
    private boolean isMirror = true; // 镜像
    /**
     * Built by doopenCamera to scale and place the chosen preview size inside the view.
     * getCurrentImage reuses it to redraw the captured frame.
     */
    private Matrix viewMatrix = null; // 当前的视图矩阵，方便对预览图片进行裁剪

    /**
     * Sets up touch-to-focus and the surface listener. The camera is not opened here; openCamera
     * does that later.
     */
    public CameraManager(Activity activity, TextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
        this.textureView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns true even when the touch is ignored, so the view still consumes the
                // whole gesture while no camera is open.
                if (camera == null || !textureViewAvailable) return true;
                FocusTools.onTouch(v, event, camera);
                return true;
            }
        });
        initComponentHostView(); // 初始化视图
    }


    /**
     * Mirroring acts on the view only, through its X scale. Captured photos are flipped separately
     * by takePicture's own isMirror option.
     */
    public void setMirror(boolean isMirror) {
        // When this returns early, FocusTools is not updated. doopenCamera has already set
        // this.isMirror before calling, so that field can differ from the view's scale.
        if (!isProductTime() || !textureViewAvailable) return; // 不是生产环境，不执行
        FocusTools.isMirror = isMirror; // 同步到聚焦的地方
        this.isMirror = isMirror;
        // isMirror false sets scaleX to -1, which flips the preview left to right. true restores
        // the normal scale of 1.
        if (!isMirror) {
            textureView.setScaleX(-1);
        } else {
            textureView.setScaleX(1);

        }
    }


    /**
     * Only surface availability matters for opening. Size changes are cached but the preview size
     * and matrix chosen at open time stay as they were.
     */
    private void initComponentHostView() {
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // Cached per listener so that repeated size callbacks with the same dimensions can be
            // told apart from real changes.
            private int width;
            private int height;

            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.e("rlr", "onSurfaceTextureAvailable: ");
                textureViewAvailable = true;
                // 如果已经调用开启摄像头，直接启动摄像头 启动等待
                if (textureViewAvailable_needOpen) {
                    doopenCamera(open_options, open_callback);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.e("rlr", "onSurfaceTextureSizeChanged: ");
                if (!(this.width == width && this.height == height)) {
                    this.width = width;
                    this.height = height;
                    Log.e("rlr", "surfaceChanged: ");
                    if (camera != null && is_opened) {
                    }
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
    }


    /**
     * 开启摄像头,并且进行聚焦 这代码重复的过分没办法
     * pictureWidth 拍照尺寸-宽度 可选
     * pictureHeight 拍照尺寸-高度 可选
     * previewWidth 预览尺寸-宽度 可选
     * previewHeight 预览尺寸-高度 可选
     * cameraId 摄像头Id 可选
     * orientation 摄像头需要正向旋转的角度，一般要旋转 可选
     * isMirror 是否镜头对称，不然尺寸问题的问题很麻烦
     * focusMode 聚焦模式
     */
    public void openCamera(JSONObject options, UniJSCallback callback) {
        Log.e("rlr", "openCamera: " + options.toJSONString());
        try {
            // Saved before the permission check, so a later grant (code 100) or a late surface can
            // repeat this exact call.
            open_options = options;
            open_callback = callback;
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The callback is not invoked here. It fires only after a grant, through
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 100);
            } else {
                doopenCamera(options, callback);
            }
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("success", false);
            data.put("msg", e.getMessage());
            callback.invoke(data);
        }
    }


    /**
     * Precondition: camera permission is already granted. If the surface is not ready, the method
     * returns without invoking the callback, and the callback fires once onSurfaceTextureAvailable
     * repeats the call. Otherwise it releases any previous camera, opens the id, sets preview and
     * picture size, mirror and focus in one Parameters object, binds the preview and reports
     * success.
     */
    public void doopenCamera(JSONObject options, UniJSCallback callback) {
        // 界面没有创建好就调用这里，那么就不打开，然后这里先标记为true，界面初始化的时候，立马调用打开相机
        if (!textureViewAvailable) {
            textureViewAvailable_needOpen = true;
            return; // 界面没有创建好就调用
        }
        Log.e("rlr", "doopenCamera: " + options.toJSONString());
        // 初始化一些数据
        cameraId = options.containsKey("cameraId") ? options.getIntValue("cameraId") : cameraId;
        // An explicit orientation wins. Otherwise the angle is computed from the activity's
        // display rotation for this camera id.
        orientation = options.containsKey("orientation") ? options.getIntValue("orientation") : getCameraDisplayOrientation(activity, cameraId);
        // 完成摄像头的释放
        if (camera != null) {
            // Camera.open fails while this process still holds a camera, so the previous instance
            // is released first.
            release();// 如果之前不是空的，要释放了再打开新的
        }
        // 打开摄像头
        camera = Camera.open(cameraId);
        // 设置旋转方向
        camera.setDisplayOrientation(orientation);
        Camera.Parameters parameters = camera.getParameters();

        // 设置显示尺寸
        if (options.containsKey("previewWidth")) {
            // Only previewWidth is tested. previewHeight is read with fastjson getIntValue, which
            // yields 0 when the key is absent. The pair must be in the supported preview list,
            // otherwise setParameters below throws.
            parameters.setPreviewSize(options.getIntValue("previewWidth"), options.getIntValue("previewHeight"));
            viewMatrix = MatrixTools.getShowMatrix(textureView, options.getIntValue("previewWidth"), options.getIntValue("previewHeight"));
            textureView.setTransform(viewMatrix);
        } else {
            // 找一个最接近视图大小的预览尺寸
            Camera.Size preSize = getCloselyPreSize(textureView.getWidth(), textureView.getHeight(), parameters.getSupportedPreviewSizes());
            Log.e("rlr", "preSize: " + preSize.width + ":" + preSize.height);
            parameters.setPreviewSize(preSize.width, preSize.height);
            // 调整缩放 和位置
            viewMatrix = MatrixTools.getShowMatrix(textureView, preSize);
        }
        textureView.setTransform(viewMatrix);

        // 设置拍摄尺寸
        if (options.containsKey("pictureWidth")) {
            parameters.setPictureSize(options.getIntValue("pictureWidth"), options.getIntValue("pictureHeight"));
        } else {
            // With no explicit picture size, the capture size follows the preview size, so photos
            // share the preview's aspect ratio.
            parameters.setPictureSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
        }

        // Without the key, the previous mirror state is kept.
        if (options.containsKey("isMirror")) {
            isMirror = options.getBoolean("isMirror");
            setMirror(isMirror);
        }

        // 设置聚焦模式
        if (options.containsKey("focusMode")) {
            // A requested focus mode the device does not list is ignored without an error. With no
            // request, only a rear camera that supports continuous-picture focus gets it; front
            // cameras keep their default.
            if (parameters.getSupportedFocusModes().contains(options.getString("focusMode")))
                parameters.setFocusMode(options.getString("focusMode"));
        } else {
            if (!isFront(cameraId) && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        }

        // 设置
        camera.setParameters(parameters);
        JSONObject data = new JSONObject();
        try {
            // 设置数据的显示
            is_opened = true;
            // Binds the camera output to the view's SurfaceTexture. An IOException here reports
            // success false, while the camera stays open.
            camera.setPreviewTexture(textureView.getSurfaceTexture());
            camera.startPreview();
            data.put("success", true);
        } catch (IOException e) {
            e.printStackTrace();
            data.put("success", false);
        }
        // The callback is optional here; doopenCamera only invokes it when one is given.
        if (callback != null) callback.invoke(data);
    }


    /**
     * 这是一个封装好的录制方法
     * audioSource 音频输入源
     * outputFormat 输出格式
     * audioEncoder 音频编码器
     * videoEncoder 视频编码器
     * orientation 摄像头需要正向旋转的角度，只有前置角度为270，后置为0，其他情况情况
     * videoEncodingBitRate 视频比特率
     * videoFrameRate 视频帧率
     * path 文件路径 不设置默认外置存储
     * videoWidth 视频宽度，默认1280
     * videoHeight 视频高度，默认720
     * <p>
     * 坑
     * 1. 帧率 比特率 尺寸 都是列表里面，不然代码不会执行到后面
     * 3. 文件添加
     * 4. 预览尺寸必须是支持列表的，不然也会报错
     * 5. 旋转方向 前置手机是270度 后置是0度
     * 6. 尺寸设置之后，必须要设置，不然返回可能不对，我一般都设置了放着
     * 7. 流程必须是 reset，需要清空数据
     * 8. recorder.unlock 是解锁，然后才能录制， camera.lock 是重新上锁， 不知道有什么用
     */
    @UniJSMethod()
    public void startRecord() {
        // Starts recording with every default and no callback to report the result.
        startRecord(new JSONObject(), null);
    }

    @UniJSMethod()
    public void startRecord(JSONObject options, UniJSCallback callback) {
        try {
            // Only audio permission is checked here. doStartRecord uses the camera field as it
            // stands, so openCamera must already have opened a camera.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                lu_options = options;
                lu_callback = callback;
                // Options and callback wait in lu_options and lu_callback until code 200 comes
                // back to onRequestPermissionsResult.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 200);
            } else {
                doStartRecord(options, callback);
            }
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("success", false);
            data.put("msg", e.getMessage());
            callback.invoke(data);
        }
    }

    /**
     * 这个请求应该要在主线程中
     */
    public void doStartRecord(JSONObject options, UniJSCallback callback) {
        // 是否已经录制了
        JSONObject data = new JSONObject();
        // A non-null recorder means a recording is running. It is cleared by stopRecord or by a
        // failed start, so a second start reports failure and leaves the first recording
        // untouched.
        if (mRecorder != null) {
            data.put("success", false);
            if (callback != null) callback.invoke(data);
            return; // 已经录制了
        }
        // 开始配置数据
        int videoEncodingBitRate = options.containsKey("videoEncodingBitRate") ? options.getIntValue("videoEncodingBitRate") : 1920 * 1080;
        int videoFrameRate = options.containsKey("videoFrameRate") ? options.getIntValue("videoFrameRate") : 0;
        try {
            mRecorder = new MediaRecorder();
            // unlock hands the camera to MediaRecorder and must come before setCamera. The calls
            // below follow the MediaRecorder state order: sources, then output format, then
            // encoders, frame rate and size, then output file, prepare and start.
            camera.unlock();
            mRecorder.reset();
            mRecorder.setCamera(camera);
            mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA); // 视频输入源
            // audioSource, outputFormat, audioEncoder and videoEncoder accept the raw integer
            // constants of MediaRecorder from JavaScript.
            mRecorder.setAudioSource(options.containsKey("audioSource") ? options.getIntValue("audioSource") : MediaRecorder.AudioSource.MIC);// audioSource 音频输入源
            mRecorder.setOutputFormat(options.containsKey("outputFormat") ? options.getIntValue("outputFormat") : MediaRecorder.OutputFormat.MPEG_4);// outputFormat 输出格式

            // Frame rate comes from the caller if positive. Otherwise a rear camera takes the
            // frame rate of the 720p CamcorderProfile, and a front camera gets no explicit rate.
            if (videoFrameRate > 0) {
                mRecorder.setVideoFrameRate(videoFrameRate); //是否提供有效数据 设置输出的视频帧率
            } else if (!isFront(cameraId)) {
                // 设置Profile只适用于在设备上后置摄像头
                CamcorderProfile mProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
                mRecorder.setVideoFrameRate(mProfile.videoFrameRate);
            }
            mRecorder.setAudioEncoder(options.containsKey("audioEncoder") ? options.getIntValue("audioEncoder") : MediaRecorder.AudioEncoder.AAC);  // audioEncoder 音频编码器
            mRecorder.setVideoEncoder(options.containsKey("videoEncoder") ? options.getIntValue("videoEncoder") : MediaRecorder.VideoEncoder.H264); // videoEncoder 视频编码器
            // 设置旋转角度
            if (options.containsKey("orientation")) {
                mRecorder.setOrientationHint(options.getIntValue("orientation"));
            } else {
                // 后续在考虑那么场景是反向的
                mRecorder.setOrientationHint(!isFront(cameraId) ? orientation : (orientation % 180 == 0 ? orientation : orientation + 180) % 360);
            }
            mRecorder.setVideoEncodingBitRate(videoEncodingBitRate); // videoEncodingBitRate 视频比特率
            // 设置路径
            String path =  options.containsKey("path") ? options.getString("path"): getFileName(activity,"mp4");
            tmp_file_path = path;
            mRecorder.setOutputFile(path); // 设置输出路径
            // Defaults to 1280x720. A size the camera or encoder rejects makes prepare or start
            // throw, which the catch below reports.
            mRecorder.setVideoSize(options.containsKey("videoWidth") ? options.getIntValue("videoWidth") : 1280, options.containsKey("videoHeight") ? options.getIntValue("videoHeight") : 720);
            mRecorder.prepare();
            mRecorder.start();   // Recording is now started
            data.put("success", true);
        } catch (Exception e) {
            // 开始失败：释放录制器并重新锁定摄像头，之后还能再开始录制
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
            if (camera != null) camera.lock();
            data.put("success", false);
            data.put("msg", e.getMessage());
        }
        if (callback != null) callback.invoke(data);
    }


    @UniJSMethod()
    public void stopRecord(UniJSCallback callback) {
        JSONObject data = new JSONObject();
        if (mRecorder != null) {
            try {
                mRecorder.stop();
                data.put("success", true);
                // This is the path set by the most recent successful start.
                data.put("path", tmp_file_path);
            } catch (RuntimeException e) {
                // 刚开始就停止、还没有录到数据时 stop 会抛出异常，文件无效
                data.put("success", false);
                data.put("msg", e.getMessage());
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
            callback.invoke(data);
        } else {
            data.put("success", false);
            // Also reached after a start that failed, because a failed start clears mRecorder.
            data.put("msg", "没有开始录制，或者开始录制失败");
            callback.invoke(data);
        }
    }


    /**
     * 关闭预览并释放资源
     * 彻底释放
     */
    @UniJSMethod()
    public void release() {
        Log.e("rlr", "release: ");
        if (camera != null) {
            is_opened = false;
            camera.stopPreview(); // 关闭预览并释放资源
            try {
                camera.setPreviewTexture(null); // 去除绑定的界面
            } catch (IOException e) {
                // An IOException while detaching is rethrown unchecked, so release() exits before
                // camera.release() runs.
                throw new RuntimeException(e);
            }
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;

            //在调用Camera.release()方法之后,将相机设为不可用状态
            System.gc();
        }
    }

    // 根据id获取支持的尺寸
    // cameraId 可空
    @UniJSMethod()
    public void getSupportedPreviewSizesByCameraId(JSONObject options, UniJSCallback callback) {
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                GetSupportedPreview_options = options;
                GetSupportedPreview_callback = callback;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 500);
            } else {
                doGetSupportedPreviewSizesByCameraId(options, callback);
            }
        } catch (Exception e) {
            JSONObject data = new JSONObject();
            data.put("success", false);
            data.put("msg", e.getMessage());
            // The cameraId reported on error is the stored one. The options have not been applied
            // yet at this point.
            data.put("cameraId", cameraId);
            callback.invoke(data);
        }
    }

    /**
     * Replaces cameraId and closes any current camera, then leaves the new one open without a
     * preview until a later openCamera releases it.
     */
    public void doGetSupportedPreviewSizesByCameraId(JSONObject options, UniJSCallback callback) {
        cameraId = options.containsKey("cameraId") ? options.getIntValue("cameraId") : cameraId;
        if (camera != null) {
            release();
        }
        camera = Camera.open(cameraId);
        getSupportedPreviewSizes(callback);
    }


    // 根据id获取支持的尺寸
    // cameraId 可空
    @UniJSMethod()
    public void getSupportedPictureSizesByCameraId(JSONObject options, UniJSCallback callback) {
        // Works like the preview-size variant, with code 600 and the picture size list.
        try {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                GetSupportedPicture_options = options;
                GetSupportedPicture_callback = callback;
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 600);
            } else {
                doGetSupportedPictureSizesByCameraId(options, callback);
            }
        } catch (Exception e) {
            JSONObject result = new JSONObject();
            result.put("success", false);
            result.put("msg", e.getMessage());
            callback.invoke(result);
        }
    }

    /**
     * Closes any running preview and leaves the newly opened camera holding the device.
     */
    public void doGetSupportedPictureSizesByCameraId(JSONObject options, UniJSCallback callback) {
        cameraId = options.containsKey("cameraId") ? options.getIntValue("cameraId") : cameraId;
        if (camera != null) {
            release();
        }
        camera = Camera.open(cameraId);
        getSupportedPictureSizes(callback);
    }


    // 获取所有的摄像头
    @UniJSMethod()
    public void getCameras(UniJSCallback callback) {
        Tools.getCameras(callback);
    }


    // 获取所有支持的预览尺寸(仅在已经打开了camera的时候才行)
    @UniJSMethod()
    public void getSupportedPreviewSizes(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            JSONArray sizes = new JSONArray();
            for (Camera.Size previewSize : parameters.getSupportedPreviewSizes()) {
                JSONObject size = new JSONObject();
                size.put("width", previewSize.width);
                size.put("height", previewSize.height);
                sizes.add(size);
            }
            result.put("sizes", sizes);
            result.put("success", true);
        } else {
            result.put("success", false);
        }
        callback.invoke(result);
    }


    // 获取拍照图片所有尺寸
    @UniJSMethod()
    public void getSupportedPictureSizes(UniJSCallback callback) {
        JSONObject result = new JSONObject();
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            JSONArray sizes = new JSONArray();
            for (Camera.Size previewSize : parameters.getSupportedPictureSizes()) {
                JSONObject size = new JSONObject();
                size.put("width", previewSize.width);
                size.put("height", previewSize.height);
                sizes.add(size);
            }
            result.put("sizes", sizes);
            result.put("success", true);
        } else {
            result.put("success", false);
        }
        callback.invoke(result);
    }


    // 获取当前的图片
    @UniJSMethod()
    public void getCurrentImage(JSONObject options, UniJSCallback callback) {
        Log.e("rlr", "getCurrentImage: ");
        // 获取 SurfaceTexture 的帧
        Bitmap imageFrame = textureView.getBitmap();

        // 创建一个与 TextureView 大小相同的新 Bitmap，用于显示原始和变换后的帧
        Bitmap transformedFrame = Bitmap.createBitmap(textureView.getWidth(), textureView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(transformedFrame);

        // 绘制变换后的帧
        canvas.drawBitmap(imageFrame, viewMatrix, null);
        // 保存图片
        callback(transformedFrame, options, callback);
    }


    // 打开闪光灯
    @UniJSMethod()
    public void flashOpen() {
        // 前置摄像头不设置闪光灯，没有打开摄像头时也不设置
        if (!isFront(cameraId) && camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
        }
    }


    /**
     * 切换摄像头 会重新尝试打开
     * cameraId 摄像头id 可空
     */
    public void switchCamera(JSONObject options, UniJSCallback callback) {
        JSONObject data = new JSONObject();
        int tmpCameraId = options.containsKey("cameraId") ? options.getIntValue("cameraId") : cameraId;
        if (cameraId == tmpCameraId) {
            data.put("success", false);
            callback.invoke(data);
            return;
        }
        release();
        Log.e("rlr", "switchCamera: " + options.toJSONString());
        doopenCamera(options, callback);
    }


    // 获取最大缩放因数
    public void getMaxZoomFactor(UniJSCallback callback) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            JSONObject data = new JSONObject();
            if (params.isZoomSupported()) {
                data.put("value", params.getMaxZoom());
            } else {
                data.put("value", 1);
            }
            callback.invoke(data);
        } else {
            JSTools.error(callback); // 没有打开摄像头
        }
    }


    // 设置缩放因数
    public void setZoomFactor(JSONObject options) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            // 设置缩放因子
            int zoomFactor = options.containsKey("value") ? options.getIntValue("value") : 1;
            params.setZoom(zoomFactor);
            camera.setParameters(params);
            // 触发缩放改变回调函数 不需要恢复
            if (FocusTools.zoomChageJsCallback != null)
                FocusTools.zoomChageJsCallback.invokeAndKeepAlive(params.getZoom());
        }
    }


    // 关闭闪光灯
    public void flashClose() {
        // 前置摄像头不设置闪光灯，没有打开摄像头时也不设置
        if (!isFront(cameraId) && camera != null) {
            Camera.Parameters params = camera.getParameters();
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(params);
        }
    }


    /**
     * 拍照 返回了图片数据
     * pictureWidth 拍照尺寸-宽度 可选
     * pictureHeight 拍照尺寸-高度 可选
     * autoFocus 自动聚焦之后拍照
     * base64 返回图片的base64编码
     * saveFile 存到本地
     * isGetPreview 是否截取预览视图
     * isMirror 保存数据镜像
     * 在这里 我们用 `预览尺寸` 生成图片
     */
    public void takePicture(JSONObject options, UniJSCallback callback) {
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();

            // 设置闪光模式
            if (!isFront(cameraId)) {
                // A missing flashMode leaves the flash setting unchanged, and front cameras never
                // get one.
                String flashMode = options.containsKey("flashMode") ? options.getString("flashMode") : "";
                if (flashMode.length() > 0) {
                    params.setFlashMode(flashMode);
                }
            }

            // 设置拍摄尺寸
            if (options.containsKey("pictureWidth")) {
                params.setPictureSize(options.getIntValue("pictureWidth"), options.getIntValue("pictureHeight"));
            } else {
                params.setPictureSize(camera.getParameters().getPreviewSize().width, camera.getParameters().getPreviewSize().height);
            }
            camera.setParameters(params);

            // 增加选项截取
            boolean isPicMirror = options.containsKey("isMirror") ? options.getBoolean("isMirror") : false;
            boolean isGetPreview = options.containsKey("isGetPreview") ? options.getBoolean("isGetPreview") : true;
            Runnable runer = new Runnable() {
                @Override
                public void run() {
                    camera.takePicture(null, null, new Camera.PictureCallback() {
                        @Override
                        public void onPictureTaken(byte[] data, Camera camera) {
                            // takePicture stops the preview, so it is restarted at once and again
                            // after processing.
                            camera.startPreview();
                            // Uses the same rotation rule as the recording hint. Rear at 90
                            // rotates by 90; front at 90 rotates by 270.
                            Bitmap bitmap = rotateImage(data, !isFront(cameraId) ? orientation : (orientation % 180 == 0 ? orientation : orientation + 180) % 360); // 后置是90度
                            // 需要镜像就翻转图片
                            if (isPicMirror) {
                                bitmap = flipImageHorizontally(bitmap);
                            }

                            if (isGetPreview) {
                                float screenRatio = (float) textureView.getWidth() / textureView.getHeight();
                                float bitmapRatio = (float) bitmap.getWidth() / bitmap.getHeight();

                                // 计算裁剪位置
                                int width = 0;
                                int height = 0;

                                Matrix cropMatrix = new Matrix();

                                // Crops the center of the photo to the view's aspect ratio.
                                // Example: view 1080x1920 (0.5625) and photo 1080x1440 (0.75) go
                                // to the else branch, giving 1440 * 0.5625 = 810 by 1440, shifted
                                // left by (1080 - 810) / 2 = 135.
                                if (bitmapRatio < screenRatio) {
                                    // Bitmap 更窄，需要在高度上居中裁剪
                                    int scaleY = (int) (bitmap.getWidth() / screenRatio);
                                    width = bitmap.getWidth();
                                    height = scaleY;
                                    // Example: view 1080x1080 (ratio 1) and photo 1080x1440 (0.75)
                                    // keep 1080x1080, shifted up by (1440 - 1080) / 2 = 180.
                                    cropMatrix.postTranslate(0, -(bitmap.getHeight() - bitmap.getWidth() / screenRatio) / 2f);
                                } else {
                                    // Bitmap 更宽，需要在宽度上居中裁剪
                                    int scaleX = (int) (bitmap.getHeight() * screenRatio);
                                    width = scaleX;
                                    height = bitmap.getHeight();
                                    cropMatrix.postTranslate(-(bitmap.getWidth() - bitmap.getHeight() * screenRatio) / 2f, 0);
                                }
                                // 裁剪 Bitmap
                                Bitmap croppedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                Canvas canvas = new Canvas(croppedBitmap);
                                canvas.drawBitmap(bitmap, cropMatrix, null);
                                callback(croppedBitmap, options, callback);
                            } else {
                                callback(bitmap, options, callback);
                            }
                            camera.startPreview();
                        }
                    });
                }
            };

            // 判断是否进行聚焦
            if ((!isFront(cameraId)) && options.containsKey("autoFocus") && options.getBooleanValue("autoFocus")) {
                // 自动聚焦
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    // Cancels any focus already in progress before switching the mode.
                    camera.cancelAutoFocus();
                    camera.setParameters(params);
                    // 聚焦完毕之后拍照
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            // 聚焦完毕之后，拍照
                            runer.run();
                        }
                    });
                } else {
                    runer.run();
                }
            } else {
                runer.run();
            }
        }
    }

    // 拍摄完毕之后的回调
    private void callback(Bitmap bitmap, JSONObject options, UniJSCallback callback) {
        // 返回成功消息
        boolean base64 = options.containsKey("base64") ? options.getBooleanValue("base64") : false;
        boolean saveFile = options.containsKey("saveFile") ? options.getBooleanValue("saveFile") : true;
        int quailty = options.containsKey("quailty") ? options.getIntValue("quailty") : 100;
        JSONObject result = new JSONObject();
        try {
            // 图片裁剪
            if (options.containsKey("x") && options.containsKey("y") && options.containsKey("w") && options.containsKey("h")) {
                float x = options.getFloatValue("x"); // 裁剪区域左上角的x坐标
                float y = options.getFloatValue("y"); // 裁剪区域左上角的y坐标
                float w = options.getFloatValue("w"); // 裁剪区域的宽度
                float h = options.getFloatValue("h"); // 裁剪区域的高度
                // 计算裁剪区域的坐标和大小
                int cropX = (int) (x * bitmap.getWidth());
                int cropY = (int) (y * bitmap.getHeight());
                int cropWidth = (int) (w * bitmap.getWidth());
                int cropHeight = (int) (h * bitmap.getHeight());
                // 创建裁剪后的Bitmap
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, cropX, cropY, cropWidth, cropHeight);
                // After recycle the original bitmap can no longer be drawn, so only the cropped
                // one is used from here on.
                bitmap.recycle(); // 释放原始Bitmap的内存
                bitmap = croppedBitmap;
            }
            if (base64) {
                // 获取图像的Base64编码：
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quailty, baos);
                byte[] bytes = baos.toByteArray();
                String base64Code = Base64.getEncoder().encodeToString(bytes);
                result.put("base64", base64Code);
            }
            if (saveFile) {
                // 保存图片到文件系统：
                String path =  options.containsKey("path") ? options.getString("path"): getFileName(activity,"jpg"); // 保存到本地路径
                Log.e("epii rlr", "tmp_file_path: " + path);
                // try-with-resources closes the stream even when compress fails. Without a "path"
                // option, getFileName builds a jpg path.
                try (FileOutputStream fos = new FileOutputStream(path)) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, quailty, fos);
                }
                result.put("img", "file://" + path);
                result.put("filePath", "file://" + path);
            }
            result.put("success", true);
        } catch (Exception e) {
            result.put("success", false);
            result.put("msg", e.getMessage());
        }
        // 是否保持这个返回用于多次拍摄
        if (options.containsKey("keep") && options.getIntValue("keep") - 1 == 0) {
            callback.invokeAndKeepAlive(result);
        } else {
            callback.invoke(result);
        }
    }


    /**
     * 请求回调权限 返回结果
     * requestCode requestCode
     * permissions 请求的权限列表
     * grantResults 权限列表对应的授权结果
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100 || requestCode == 200 || requestCode == 500 || requestCode == 600) {
            // 判断用户是否授权成功
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                if (requestCode == 100) {
                    Log.e("rlr", "onRequestPermissionsResult: " + open_options.toJSONString());
                    doopenCamera(open_options, open_callback);
                } else if (requestCode == 200) {
                    doStartRecord(lu_options, lu_callback);
                } else if (requestCode == 500) {
                    // 重新执行一下方法
                    doGetSupportedPreviewSizesByCameraId(GetSupportedPreview_options, GetSupportedPreview_callback);
                } else if (requestCode == 600) {
                    // 重新执行一下方法
                    doGetSupportedPictureSizesByCameraId(GetSupportedPicture_options, GetSupportedPicture_callback);
                }
            } else {
                if (requestCode == 200) {
                    Toast.makeText(activity, "您尚未打录音权限", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "您尚未打开摄像头的权限", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /*
     * focusMode 聚焦模式，为空时不修改
     * jsCallback js回调
     * 聚焦完毕之后恢复原本的聚焦模式
     * */
    public void autoFocus(String focusMode, UniJSCallback jsCallback) {
        if (camera != null) {
            // Cancels any pending focus first, so the new focus pass starts cleanly with the
            // updated mode.
            camera.cancelAutoFocus();
            Camera.Parameters parameters = camera.getParameters();
            // 获取原本的模式
            String currentFocusMode = parameters.getFocusMode();
            // 设置聚焦模式
            if (focusMode != null) {
                parameters.setFocusMode(focusMode);
                camera.setParameters(parameters);
            }
            // 触发聚焦
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // 恢复原本的聚焦模式
                    camera.cancelAutoFocus();
                    Camera.Parameters parameters = camera.getParameters();
                    parameters.setFocusMode(currentFocusMode);
                    camera.setParameters(parameters);
                    JSTools.success(jsCallback); // 触发回调
                }
            });

        }
    }

}
