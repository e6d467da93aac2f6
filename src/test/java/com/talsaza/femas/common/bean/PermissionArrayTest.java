/*
 * Tests the per-code permission registry. Each put stores a permission list, a must flag and a tip
 * under an integer code, and checkDone runs that code's listener once and then drops the entry.
 * After removal, lookups give null and the must flag reads true. A put without a listener keeps
 * the listener from an earlier put under the same code.
 */
package com.talsaza.femas.common.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionArrayTest {

    @Test
    public void keepsEntriesPerCodeAndFiresListenerOnce() {
        PermissionArray array = new PermissionArray();
        List<String> fired = new ArrayList<>();
        String[] camera = {"android.permission.CAMERA"};
        // The listener reads the tip and flag back through the array, so the record "7:camera
        // needed:false" shows they are still present when it runs.
        array.put(7, camera, false, "camera needed", code -> fired.add(code + ":" + array.getTip(code) + ":" + array.isMust(code)));
        array.put(8, new String[]{"android.permission.RECORD_AUDIO"}, true, "mic");

        assertArrayEquals(camera, array.get(7));
        assertEquals("camera needed", array.getTip(7));
        assertFalse(array.isMust(7));
        assertTrue(array.isMust(8));

        array.checkDone(7);
        // The second checkDone finds no entry, so nothing fires again.
        array.checkDone(7);
        // The listener still saw its entry; afterwards the code is gone and counts as required.
        assertEquals(List.of("7:camera needed:false"), fired);
        assertNull(array.get(7));
        assertNull(array.getTip(7));
        assertTrue(array.isMust(7));
        assertEquals("mic", array.getTip(8));
    }

    @Test
    public void putWithoutListenerKeepsTheEarlierOne() {
        PermissionArray array = new PermissionArray();
        List<Integer> fired = new ArrayList<>();
        array.put(3, new String[0], true, "first", fired::add);
        array.put(3, new String[0], false, "second");
        array.checkDone(3);
        // Code 4 was never put, so checkDone on it fires nothing and fired stays [3].
        array.checkDone(4);
        assertEquals(List.of(3), fired);
    }
}
