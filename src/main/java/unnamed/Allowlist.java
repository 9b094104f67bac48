package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class Allowlist {

	/**
	 * Filled once at class load from every feature that WebViewGlue.INSTANCE reports.
	 */
	public static final HashSet ALLOWED = new HashSet(Arrays.asList(WebViewGlue.INSTANCE.getSupportedFeatures()));
}
