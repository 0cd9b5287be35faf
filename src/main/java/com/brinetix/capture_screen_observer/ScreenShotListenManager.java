/*
 * Detects screenshots by watching the MediaStore image collections and reporting each new image
 * whose file path contains a screenshot keyword. startListen records the start time and registers
 * one ContentObserver for the internal image URI and one for the external image URI, and both
 * deliver on the main looper. Each change notification queries the newest row of its collection,
 * and handleMediaRowData filters that row by age, keyword and already-reported paths before it
 * calls the listener. stopListen unregisters both observers. The listener is read only when a
 * report is made, so setListener works before or after startListen.
 */
package com.brinetix.capture_screen_observer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Watches MediaStore's images and reports each new image whose path holds a screenshot keyword.
 */
public class ScreenShotListenManager {
    private static final String TAG = "ScreenShotListenManager";

    // Path words that mark a screenshot, shared by every instance; addPathKeyword adds to it.
    public static final List<String> KEYWORDS = new ArrayList<>(Arrays.asList(
            "screenshot", "screen_shot", "screen-shot", "screen shot",
            "screencapture", "screen_capture", "screen-capture", "screen capture",
            "screencap", "screen_cap", "screen-cap", "screen cap", "截屏"));

    /**
     * These are the two columns read on each change: DATA gives the path for the keyword test and
     * DATE_ADDED the time for the freshness test. getColumnIndexOrThrow relies on both being
     * listed here.
     */
    private static final String[] MEDIA_PROJECTIONS = {
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_ADDED,
    };

    private final Context mContext;
    private OnScreenShotListener mListener;
    /**
     * Wall-clock milliseconds at startListen; it is divided down to seconds before the comparison
     * with DATE_ADDED.
     */
    private long mStartListenTime;
    /**
     * Paths reported since the last startListen. Both observers, or repeated notifications, can
     * see the same newest row, and this list lets each path reach the listener at most once.
     */
    private final List<String> mHasCallbackPaths = new ArrayList<>();
    private MediaContentObserver mInternalObserver;
    private MediaContentObserver mExternalObserver;

    /**
     * Private so that instances come from newInstance. The context is kept for the manager's
     * lifetime to reach the ContentResolver.
     */
    private ScreenShotListenManager(Context context) {
        mContext = context;
    }

    public static ScreenShotListenManager newInstance(Context context) {
        return new ScreenShotListenManager(context);
    }

    public void setListener(OnScreenShotListener listener) {
        mListener = listener;
    }

    // 开始截屏监听
    public void startListen() {
        // Reset on each start so that the duplicate filter only covers the current listening
        // session.
        mHasCallbackPaths.clear();
        mStartListenTime = System.currentTimeMillis();
        // Both observers post onChange to the main thread, so the query, mHasCallbackPaths and the
        // listener call all run there.
        Handler uiHandler = new Handler(Looper.getMainLooper());
        mInternalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, uiHandler);
        mExternalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, uiHandler);
        // notifyForDescendants true makes a change on any per-image URI below each collection also
        // reach the observer.
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, mInternalObserver);
        mContext.getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mExternalObserver);
    }

    // 停止截屏监听
    public void stopListen() {
        // The null checks make stopListen do nothing when listening never started, and nulling the
        // fields makes a second call do nothing as well.
        if (mInternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mInternalObserver);
            mInternalObserver = null;
        }
        if (mExternalObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mExternalObserver);
            mExternalObserver = null;
        }
    }

    // Reads the newest image of the changed collection; of two added in the same second, the later row.
    private void handleMediaContentChange(Uri contentUri) {
        // The first row after this sort is the newest. Try-with-resources closes the cursor on
        // every path, the early return included.
        try (Cursor cursor = mContext.getContentResolver().query(contentUri, MEDIA_PROJECTIONS, null, null,
                MediaStore.Images.ImageColumns.DATE_ADDED + " desc, " + MediaStore.Images.ImageColumns._ID + " desc")) {
            // A null cursor or an empty collection means there is nothing to report.
            if (cursor == null || !cursor.moveToFirst()) return;
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATE_ADDED));
            handleMediaRowData(path, dateAdded);
        } catch (Exception e) {
            // Any failure, such as a SecurityException when image access is not allowed, is logged
            // and swallowed, so the observer keeps running for later changes.
            Log.e(TAG, "handleMediaContentChange: ", e);
        }
    }

    // date_added is in seconds; an image from before startListen is not new.
    private void handleMediaRowData(String path, long dateAdded) {
        // Example: startListen at 5,500 ms gives 5 s, so a row with DATE_ADDED 4 is dropped and
        // one with 5 passes. An image added in the same second as the start therefore still
        // counts.
        if (path == null || dateAdded < mStartListenTime / 1000) return;
        // The keyword test runs first, so only screenshot paths are ever stored in the list.
        if (!isScreenShotPath(path) || mHasCallbackPaths.contains(path)) return;
        // A path is recorded even when no listener is set, so a listener set later is not told
        // about it.
        mHasCallbackPaths.add(path);
        if (mListener != null) mListener.onShot(path);
    }

    /**
     * Case-insensitive substring match on the whole path, so a keyword in any folder or file name
     * counts. For example, Pictures/Screenshots/Screenshot_1.png matches "screenshot". Locale.ROOT
     * keeps lowercasing independent of the device language, and keywords added later are
     * lowercased here too.
     */
    private boolean isScreenShotPath(String path) {
        String lowerPath = path.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lowerPath.contains(keyword.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * One observer per collection. It keeps its URI because onChange(boolean) does not say which
     * collection changed, and it re-queries that collection on every notification.
     */
    private class MediaContentObserver extends ContentObserver {
        private final Uri mContentUri;

        MediaContentObserver(Uri contentUri, Handler handler) {
            super(handler);
            mContentUri = contentUri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            handleMediaContentChange(mContentUri);
        }
    }

    /**
     * Called on the main thread with the image's DATA path, at most once per path in a listening
     * session.
     */
    public interface OnScreenShotListener {
        void onShot(String imagePath);
    }
}
