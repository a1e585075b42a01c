package usagemonitor.core.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

	@Test
	void readsEachTypeAndWritesItBackCompactInOrder() {
		String text = "{\"z\":-12,\"a\":2.5e1,\"s\":\"x\",\"t\":true,\"n\":null,\"in\":{\"l\":[1,0.5,false]}}";
		Map<String, Object> root = Json.parseObject(" " + text.replace(",", " ,\n") + " ");
		assertEquals(Long.valueOf(-12), root.get("z"));
		assertEquals(Double.valueOf(25.0), root.get("a"));
		assertEquals(List.of(1L, 0.5, false), Json.list(Json.obj(root, "in"), "l"));
		assertEquals(Boolean.TRUE, Json.bool(root, "t"));
		assertNull(Json.str(root, "z"));
		assertNull(Json.lng(Json.obj(root, "missing"), "z"));
		assertEquals(List.of("z", "a", "s", "t", "n", "in"), List.copyOf(root.keySet()));
		assertEquals(text.replace("2.5e1", "25.0"), Json.write(root));
	}

	@Test
	void escapesReadAndWrite() {
		String read = Json.str(Json.parseObject("{\"k\":\"q\\\" b\\\\ \\/ \\n\\t \\u00e9 \\ud83d\\ude00\"}"), "k");
		assertEquals("q\" b\\ / \n\t \u00e9 \ud83d\ude00", read);
		var map = new LinkedHashMap<String, Object>();
		map.put("k\"", "a\u0001\r\n\\");
		assertEquals("{\"k\\\"\":\"a\\u0001\\r\\n\\\\\"}", Json.write(map));
	}

	@Test
	void whatIsNotJsonIsRefused() {
		for (String bad : List.of("", "{", "{\"a\" 1}", "[1,]", "01", "1.", "\"\\x\"", "\"\\u12\"", "tru", "1 2", "[1]")) {
			assertThrows(JsonException.class, () -> Json.parseObject(bad), bad);
		}
		assertThrows(JsonException.class, () -> Json.write(List.of(Double.NaN)));
		assertThrows(JsonException.class, () -> Json.write(Map.of("k", new Object())));
	}
}
