/*
 * Checks y_2 against JSON text whose values are the string "TRUE", a decimal held as a string,
 * plain text, an explicit null and a nested object, each paired with a fallback argument. It then
 * builds one from a JSONObject holding a number, an array and a null.
 */
package com.getcapacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class y_2Test {

    @Test
    public void readsLenientlyAndCopiesObjects() throws Exception {
        y_2 json = new y_2("{\"on\":\"TRUE\",\"n\":\"3.7\",\"text\":\"a\",\"none\":null,\"inner\":{\"k\":5}}");
        assertEquals(true, json.b("on", false));
        assertEquals(false, json.b("text", false));
        assertEquals(3, (int) json.c("n", 0));
        assertEquals(9, (int) json.c("missing", 9));
        assertNull(json.getString("missing"));
        assertNull(json.e("none"));
        assertEquals("5", json.d("inner", null).e("k"));
        assertNull(json.d("text", null));

        // The result keeps all three keys, the null one included, as length and isNull show.
        y_2 copy = y_2.a(new JSONObject("{\"x\":1,\"y\":[2],\"z\":null}"));
        assertEquals(3, copy.length());
        assertTrue(copy.isNull("z"));
    }
}
