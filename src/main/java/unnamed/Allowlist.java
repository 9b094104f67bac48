package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class Allowlist {

	/**
	 * Filled once at class load from every DefaultConfig.SETTINGS value.
	 */
	public static final HashSet ALLOWED = new HashSet(Arrays.asList(DefaultConfig.SETTINGS.values()));
}
