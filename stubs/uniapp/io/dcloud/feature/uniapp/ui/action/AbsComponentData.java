// 替身：uni-app 运行时 SDK 的 AbsComponentData（组件的属性与样式数据），本插件只把它当类型传递。
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
}
