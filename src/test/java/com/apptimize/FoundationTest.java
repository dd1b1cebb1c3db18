package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ProtocolException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void statusLineParsesCodeAndReasonAndRejectsBadCodes() {
        StatusLine line = StatusLine.parse("HTTP/1.1 101 Switching Protocols");
        assertEquals(101, line.statusCode);
        assertEquals("Switching Protocols", line.reason);
        assertEquals("", StatusLine.parse("HTTP/1.1 404").reason);
        for (String bad : new String[]{"HTTP/1.1 1x1 Bad", "HTTP/1.1 20", "HTTP/1.1 200X"}) {
            try {
                StatusLine.parse(bad);
                fail(bad);
            } catch (Exception e) {
                assertTrue(e instanceof ProtocolException);
            }
        }
    }

    @Test
    public void deepEqualityComparesNumbersByValueInsideMaps() {
        Map<String, Object> a = new HashMap<>();
        a.put("n", 1);
        a.put("l", Arrays.asList(1.0, "x"));
        Map<String, Object> b = new HashMap<>();
        b.put("n", 1L);
        b.put("l", Arrays.asList(1, "x"));
        assertTrue(DeepEquality.deepEquals(a, b));
        b.put("n", 2);
        assertFalse(DeepEquality.deepEquals(a, b));
    }

    @Test
    public void jsonMapsRoundTripsNestedValues() throws Exception {
        JSONObject json = new JSONObject("{\"a\":{\"b\":[1,\"x\",null]},\"c\":true}");
        Map<String, Object> map = JsonMaps.toMap(json);
        assertEquals(Arrays.asList(1, "x", null), ((Map<?, ?>) map.get("a")).get("b"));
        JSONObject back = JsonMaps.toJson(map);
        assertEquals(json.toString(), back.toString());

        List<Object> list = JsonMaps.toJson(new JSONArray("[{\"k\":2}]"));
        assertEquals(2, ((Map<?, ?>) list.get(0)).get("k"));

        Map<String, Long> times = JsonMaps.filterByKeyType("t", new JSONObject("{\"t\":{\"1\":5,\"2\":\"no\"}}"), Long.class);
        assertEquals(1, times.size());
        assertEquals(Long.valueOf(5), times.get("1"));
    }
}
