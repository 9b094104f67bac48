package unnamed;

/** Marks a Java class that Kotlin maps to one of its collection interfaces. */
public interface KotlinMarker {
}
