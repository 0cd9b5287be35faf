// 替身：uni-app 运行时 SDK 的 AbsVContainer（组件的父容器），本插件只把它当类型传递。
package io.dcloud.feature.uniapp.ui.component;

public class AbsVContainer {
}
