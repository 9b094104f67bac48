package unnamed;

/** An object whose fields a role-20 PlatformChannelHandler prints. */
public interface Describable {
}
