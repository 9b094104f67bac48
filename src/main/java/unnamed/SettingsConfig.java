package unnamed;

/** A settings message sent to Dart, numbered so that Dart's acknowledgement finds it in the queue. */
public final class SettingsConfig {
    private static int nextGeneration = Integer.MIN_VALUE;

    public final int generation = nextGeneration++;
}
