package unnamed;

/** Applies window insets and returns what is left of them. */
public interface InsetsTransform {
    InsetsCompat applyWindowInsets(InsetsCompat insets);
}
