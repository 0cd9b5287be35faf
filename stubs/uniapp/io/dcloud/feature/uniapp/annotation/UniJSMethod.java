// 替身：uni-app 运行时 SDK 的 UniJSMethod 注解，标出 JS 可以调用的方法。
package io.dcloud.feature.uniapp.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface UniJSMethod {
    // 是否在 UI 线程调用
    boolean uiThread() default true;
}
