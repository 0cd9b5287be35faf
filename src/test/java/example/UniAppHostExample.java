/*
 * Builds the host side that the plug-ins expect: one Activity and one UniSDKInstance, and a map of
 * plug-ins filled in config order from the class names in dcloud_uniplugins.json. Tests then find
 * a plug-in by its registered name. surfaceReady and grant stand in for the device's surface and
 * the user's consent. grant answers only the latest permission request and hands the result to
 * every plug-in, so each plug-in has to tell its own request by code. call picks a public method
 * by name and argument count through reflection. run drives the screenshot observer through
 * MediaStore inserts, then the camera component.
 */
package example;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.TextureView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import device.DeviceMediaStore;
import device.DeviceTextureView;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the uni-app runtime's part, under Robolectric: reads dcloud_uniplugins.json, creates the
 * module and the component that it names on a real Activity, passes permission results on to them
 * (the user grants) and calls their JS methods, printing each answer on a line.
 * Start it with: mvn -B test -Dtest=UniAppHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHostExample {

    /** A JS callback that prints each answer on a line and keeps it. */
    public static class PrintCallback implements UniJSCallback {
        /**
         * Label printed before each answer.
         */
        private final String name;
        /**
         * Every answer in arrival order; last reads the newest.
         */
        public final List<Object> answers = new ArrayList<>();

        public PrintCallback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            // Stored before printing, so the answer is kept even if serialising it throws.
            answers.add(data);
            System.out.println(name + ": " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Kept-alive answers land in the same list, so the list does not show which kind was
            // used.
            invoke(data);
        }

        public JSONObject last() {
            // Throws when nothing has been answered yet, or when the newest answer is not a
            // JSONObject.
            return (JSONObject) answers.get(answers.size() - 1);
        }
    }

    /** The host page: an Activity holding the plug-ins that dcloud_uniplugins.json registers. */
    public static class Host {
        /**
         * setup takes the Activity through create, start and resume, so content set later can be
         * laid out.
         */
        public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        /**
         * Insertion order follows the config file; a repeated name replaces the earlier plug-in.
         */
        public final Map<String, Object> plugins = new LinkedHashMap<>();

        public Host() throws Exception {
            // One instance with the Activity as its context, shared by every plug-in.
            UniSDKInstance instance = new UniSDKInstance(activity);
            // The path is relative to the working directory, so tests must run from the folder
            // that holds src/main.
            JSONObject config = JSON.parseObject(new String(Files.readAllBytes(
                    Paths.get("src/main/assets/dcloud_uniplugins.json")), StandardCharsets.UTF_8));
            for (Object group : config.getJSONArray("nativePlugins")) {
                for (Object item : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject plugin = (JSONObject) item;
                    // A class named in the config but missing from the test classpath throws
                    // ClassNotFoundException.
                    Class<?> cls = Class.forName(plugin.getString("class"));
                    // Any type other than module is built as a component.
                    if ("module".equals(plugin.getString("type"))) {
                        // Needs a public no-argument constructor; mUniSDKInstance is set only
                        // afterwards, so a module's constructor cannot use it.
                        UniModule module = (UniModule) cls.getConstructor().newInstance();
                        module.mUniSDKInstance = instance;
                        plugins.put(plugin.getString("name"), module);
                    } else {
                        // The shown three-argument constructor only stores the instance, so a null
                        // parent and null data are accepted.
                        UniComponent<?> component = (UniComponent<?>) cls.getConstructor(UniSDKInstance.class,
                                AbsVContainer.class, AbsComponentData.class).newInstance(instance, null, null);
                        // getHostView creates the view on first call. Each component replaces the
                        // content view, so with several components only the last is on screen.
                        activity.setContentView(component.getHostView());
                        plugins.put(plugin.getString("name"), component);
                    }
                }
            }
            // Without running the pending layout, views would still have zero width and height
            // when surfaceReady passes them on.
            shadowOf(Looper.getMainLooper()).idle(); // 布局
        }

        /** The device's preview surface of the component becomes available. */
        public void surfaceReady(String name) {
            // Assumes the host view is a RelativeLayout with the TextureView as its first child.
            RelativeLayout view = (RelativeLayout) ((UniComponent<?>) plugins.get(name)).getHostView();
            // Passes the view's laid-out size to its surface listener, which the component must
            // have set by now.
            DeviceTextureView.makeAvailable((TextureView) view.getChildAt(0));
        }

        /** The user grants the last request; the runtime passes the result on to every plug-in. */
        public void grant() {
            // Null, and then a NullPointerException, if nothing has been requested; earlier
            // requests are not answered.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Granted in the application first, so permission checks made while handling the
            // result agree with it.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // No filtering: every plug-in receives every result.
            for (Object plugin : plugins.values()) {
                if (plugin instanceof UniModule) {
                    ((UniModule) plugin).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                } else {
                    ((UniComponent<?>) plugin).onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                }
            }
        }

        /** Calls a JS method by name, as the runtime does, with its arguments already converted. */
        public void call(String name, String method, Object... args) throws Exception {
            // An unregistered name gives null and fails at getClass.
            Object plugin = plugins.get(name);
            // getMethods lists public methods, inherited ones included. The first whose name and
            // count match is used, with no type check, so overloads with equal counts are picked
            // in whatever order reflection returns them.
            for (Method m : plugin.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    // Exceptions thrown by the plug-in arrive wrapped in
                    // InvocationTargetException.
                    m.invoke(plugin, args);
                    return;
                }
            }
            throw new NoSuchMethodException(method);
        }
    }

    @Test
    public void run() throws Exception {
        Host host = new Host();

        host.call("CaptureScreenObserver", "onUserCaptureScreen", new PrintCallback("onUserCaptureScreen"));
        host.grant(); // 123: WRITE_EXTERNAL_STORAGE
        DeviceMediaStore.saveImage(host.activity, "Pictures/Screenshots/", "Screenshot_001.png");
        DeviceMediaStore.saveImage(host.activity, "DCIM/Camera/", "IMG_002.jpg");
        // The keyword is added before snap_003 is saved, so that save is the one it can affect.
        host.call("CaptureScreenObserver", "addPathKeyword", JSON.parseObject("{\"keywords\":[\"snap\"]}"), new PrintCallback("addPathKeyword"));
        DeviceMediaStore.saveImage(host.activity, "DCIM/", "snap_003.png");
        host.call("CaptureScreenObserver", "offUserCaptureScreen", new PrintCallback("offUserCaptureScreen"));
        // Saved after offUserCaptureScreen, so the observer has already been switched off.
        DeviceMediaStore.saveImage(host.activity, "Pictures/Screenshots/", "Screenshot_004.png");

        // Called before the surface is ready; getCameras and getViewSize need no open camera.
        host.call("xx-camera", "getCameras", new PrintCallback("getCameras"));
        host.call("xx-camera", "getViewSize", new PrintCallback("getViewSize"));
        host.surfaceReady("xx-camera");
        host.call("xx-camera", "openCamera", JSON.parseObject("{\"cameraId\":0}"), new PrintCallback("openCamera"));
    }
}
