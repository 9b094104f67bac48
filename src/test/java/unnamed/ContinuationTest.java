/*
 * Checks one resume of a ResumableCall: it stores the result, marks its label, calls its delegate
 * with a null input and itself as the frame, and then hands the delegate's return value to the
 * completion.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContinuationTest {
    @Test
    public void resumableCallReentersItsDelegateWithTheResumeBitAndResult() {
        List<Object> seen = new ArrayList<>();
        SuspendDelegate delegate = (input, frame) -> {
            ResumableCall call = (ResumableCall) frame;
            seen.add(input);
            seen.add(call.label);
            seen.add(call.result);
            return "finished";
        };
        List<Object> completed = new ArrayList<>();
        Resumable completion = new Resumable() {
            @Override
            public void resumeWith(Object result) {
                completed.add(result);
            }

            @Override
            public CoroutineContext getContext() {
                return EmptyExecutionContext.INSTANCE;
            }
        };
        ResumableCall call = new ResumableCall(delegate, completion);
        // The assertion below expects the resume to OR Integer.MIN_VALUE into this label, so 1
        // becomes 0x80000001, which the delegate reads as -2147483647.
        call.label = 1;
        call.resumeWith("value");
        assertEquals(Arrays.asList(null, Integer.MIN_VALUE | 1, "value"), seen);
        // The delegate returned a plain value rather than suspending, so the completion receives
        // it exactly once.
        assertEquals(List.of("finished"), completed);
    }
}
