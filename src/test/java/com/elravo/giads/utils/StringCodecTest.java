/*
 * Round-trips a JSON body with spaces and URL-reserved characters through StringCodec: the encoded
 * form must be non-empty, must not show the plain text, and must decode back exactly.
 */
package com.elravo.giads.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringCodecTest {
    @Test
    public void decodeGivesBackWhatTheBackendEncoded() {
        String body = "{\"status\":\"OK\",\"id\":\"a b&c=d/e?+\",\"n\":12345}";
        String wire = StringCodec.encode(body);
        assertFalse(wire.isEmpty());
        assertFalse(wire.contains("status"));
        assertEquals(body, StringCodec.decode(wire));
    }
}
