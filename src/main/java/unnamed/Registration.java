/*
 * Calls Initializer.preSDKInit once, when this class is first initialized.
 */
package unnamed;

public final class Registration implements Registrable {
   static {
      Initializer.preSDKInit();
   }
}
