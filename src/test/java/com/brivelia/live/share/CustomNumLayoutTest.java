package com.brivelia.live.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomNumLayoutTest {

    @Test
    public void shareCodeCompletesOnItsSixthDigit() {
        CustomNumLayout code = new CustomNumLayout(RuntimeEnvironment.getApplication());
        for (String key : new String[]{"1", "2", "3", "4", "5"}) {
            assertFalse(code.append(key));
        }
        code.deleteLast();
        assertFalse(code.append("9"));
        assertTrue(code.append("0"));
        assertEquals("123490", code.getNumber());

        // a key on a complete code is not taken, so it cannot submit the code again
        assertFalse(code.append("7"));
        assertEquals("123490", code.getNumber());

        code.clear();
        assertEquals("", code.getNumber());
        assertFalse(code.append("1"));
    }
}
