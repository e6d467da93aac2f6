/*
 * Calls AuthenPlugin through the Page bridge and compares its results with EncryptUtil.encryptLog
 * of the expected plain text. Action 1001 encrypts the parameter with a fixed suffix appended.
 * Action 1003 joins company, date and the device's ANDROID_ID with "|", encrypts the result as the
 * license and returns it with deviceId as JSON.
 */
package com.talsaza.femas.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.provider.Settings;

import com.zenbenia.data.util.EncryptUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenPluginTest {

    @Test
    public void encryptsParamWithSuffix() throws Exception {
        Page page = new Page();
        page.call(AuthenPlugin.class, "1001", "user01");
        assertEquals("true:" + EncryptUtil.encryptLog("user01abc123##"), page.next());
    }

    @Test
    public void licenseForCompanyAndDate() throws Exception {
        // Fixing ANDROID_ID in the secure settings lets the test work out the expected license.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Page page = new Page();
        page.call(AuthenPlugin.class, "1003", "{\"company\":\"0001\",\"date\":\"20240102\"}");
        String result = page.next();
        // substring(5) drops the "true:" prefix that Page.next adds.
        JSONObject json = new JSONObject(result.substring(5));
        assertEquals("a1b2c3", json.getString("deviceId"));
        assertEquals(EncryptUtil.encryptLog("0001|20240102|a1b2c3"), json.getString("license"));

        page.call(AuthenPlugin.class, "1003", "{\"company\":\"0002\",\"date\":\"20240102\"}");
        String other = new JSONObject(page.next().substring(5)).getString("license");
        // Changing only the company changes the license.
        assertNotEquals(json.getString("license"), other);
        assertFalse(other.isEmpty());
    }
}
