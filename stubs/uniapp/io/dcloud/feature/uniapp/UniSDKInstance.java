// 替身：uni-app 运行时 SDK 的 UniSDKInstance（没有仓库提供该 SDK），只含本插件调用的成员。
package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * 一个 uni-app 页面实例，插件通过它拿到宿主的 Context（一般是 Activity）。
 */
public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
