/*
 * Checks how PalmUtils.parseRedirectUrl reads a redirect URL. A query gives code and state
 * URL-decoded ("c%201" becomes "c 1"). A fragment gives access_token and expires_in as strings.
 * error is read from either place. The result is null when none of these keys is present.
 */
package app.palm.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PalmUtilsTest {

    @Test
    public void redirectUrlsGiveTheirCodeTokenOrError() {
        Bundle code = PalmUtils.parseRedirectUrl("https://app/cb?state=s&code=c%201");
        assertEquals("c 1", code.getString("code"));
        assertEquals("s", code.getString("state"));

        Bundle token = PalmUtils.parseRedirectUrl("https://app/cb#access_token=t1&expires_in=60");
        assertEquals("t1", token.getString("access_token"));
        assertEquals("60", token.getString("expires_in"));

        assertEquals("denied", PalmUtils.parseRedirectUrl("https://app/cb#error=denied").getString("error"));
        assertEquals("denied", PalmUtils.parseRedirectUrl("https://app/cb?error=denied").getString("error"));
        // A URL carrying only state gives null, so state alone is not a result.
        assertNull(PalmUtils.parseRedirectUrl("https://app/cb?state=s"));
        assertNull(PalmUtils.parseRedirectUrl("https://app/cb"));
    }
}
