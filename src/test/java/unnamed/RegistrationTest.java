package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Test
    public void loadingRegistrationRunsThePreSdkInitializer() throws ClassNotFoundException {
        Class.forName("unnamed.Registration");
        assertTrue(Initializer.isInitialized());
    }
}
