// 替身：uni-app 运行时 SDK 的 UniModule，模块的基类；运行时创建模块后设置 mUniSDKInstance。
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    // 运行时把 Activity 的权限请求结果转给模块
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
