// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package top.drararen.blackbox.entity.am;
public final class RunningAppProcessInfo { public java.util.List<android.app.ActivityManager.RunningAppProcessInfo> mAppProcessInfoList; }
