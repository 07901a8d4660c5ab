/*
 * Drives PttDebouncer with key code 24 and times in milliseconds, checking which presses and
 * releases it accepts.
 */
package app.ptt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PttDebouncerTest {
    @Test
    public void pressNeedsReleaseAndIsDebouncedAfterIt() {
        PttDebouncer debouncer = new PttDebouncer();
        assertFalse(debouncer.release(1000, 24));
        assertTrue(debouncer.press(1000, 24));
        assertFalse(debouncer.press(2000, 24));
        assertTrue(debouncer.release(3000, 24));
        // A press 15 ms after the accepted release is refused and one 20 ms after is taken; after
        // reset, a press only 1 ms later passes.
        assertFalse(debouncer.press(3015, 24));
        assertTrue(debouncer.press(3020, 24));
        debouncer.reset();
        assertFalse(debouncer.pressed);
        assertTrue(debouncer.press(3021, 24));
    }
}
