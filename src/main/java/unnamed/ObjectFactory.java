package unnamed;

/** Makes an object of the update client's graph on demand. */
public interface ObjectFactory {
    Object create();
}
