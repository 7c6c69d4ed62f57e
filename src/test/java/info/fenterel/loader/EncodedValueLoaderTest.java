/*
 * Checks that EncodedValueLoader, run on the application context, hands a non-empty string to its
 * callback.
 */
package info.fenterel.loader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncodedValueLoaderTest {
    @Test
    public void handsValueToCallback() throws Exception {
        AtomicReference<String> value = new AtomicReference<>();
        EncodedValueLoader task = new EncodedValueLoader(RuntimeEnvironment.getApplication(), value::set);
        // get() blocks until the background work ends, and the idle below then runs anything the
        // task posted to the main thread before the value is checked.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(value.get());
        assertFalse(value.get().isEmpty());
    }
}
