/*
 * Hooks a plugin gets when it is bound to or unbound from the engine.
 */
package unnamed;

public interface FlutterPlugin {
    void onAttachedToEngine(NamedChannel binding);

    void onDetachedFromEngine(NamedChannel binding);
}
