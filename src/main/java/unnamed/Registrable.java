package unnamed;

/** Marks a class whose loading registers something. */
public interface Registrable {
}
