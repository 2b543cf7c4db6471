/*
 * Checks that a map built with Json.of survives write then obj with its key order and non-ASCII
 * text intact, and that each reader returns the stored value, or "", false or the given default
 * for a missing key.
 */
package com.selnotra.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void roundTripKeepsOrderAndReadsWithDefaults() {
        Map<String, Object> in = Json.of("name", "Sahara ✓", "fils", 1250L, "paid", true,
                "files", List.of(Json.of("pages", 3L)));
        Map<String, Object> back = Json.obj(Json.write(in));
        assertEquals(List.of("name", "fils", "paid", "files"), List.copyOf(back.keySet()));
        assertEquals("Sahara ✓", Json.str(back, "name"));
        // Jackson reads 1250 back as an Integer rather than the Long that went in; num still
        // returns 1250 because it accepts any Number.
        assertEquals(1250, Json.num(back, "fils", -1));
        assertTrue(Json.bool(back, "paid"));
        assertEquals(3, Json.num(Json.map(Json.list(back.get("files")).get(0)), "pages", -1));
        assertEquals("", Json.str(back, "missing"));
        assertFalse(Json.bool(back, "missing"));
        assertEquals(7, Json.num(back, "missing", 7));
    }
}
