// 替身：uni-app 运行时 SDK 的 UniJSCallback，把结果交回 JS。
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    // 回调一次后失效
    void invoke(Object data);

    // 回调后保留，可以多次回调
    void invokeAndKeepAlive(Object data);
}
