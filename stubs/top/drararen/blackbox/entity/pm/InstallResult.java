// Stand-in for the BlackBox engine's install result.
package top.drararen.blackbox.entity.pm;

public final class InstallResult {
    public boolean success;
    public String packageName;
    public String msg;
}
