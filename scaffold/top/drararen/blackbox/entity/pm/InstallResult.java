// SCAFFOLD: temporary placeholder so that PlatformChannelHandler.kt compiles; replaced by the real class.
package top.drararen.blackbox.entity.pm;
public final class InstallResult { public boolean success; public String packageName; public String msg; }
