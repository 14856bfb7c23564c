/*
 * Stand-in for the social network's server: how its answers are written as JSON.
 */
package social.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
	/** The answer where there is nothing to list or count: neither an object nor an array. */
	static final String NOTHING = "null";
	static final String OK = "00000";
	static final String REFUSED = "00001";
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** An object from names and values in turn; null values are left out. */
	static Map<String, Object> obj(Object... namesAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			map.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return map;
	}

	static String write(Object value) {
		return GSON.toJson(value);
	}

	static String list(List<?> items) {
		return items.isEmpty() ? NOTHING : write(items);
	}

	static String answer(String code, String message) {
		return write(obj("code", code, "message", message));
	}

	static String refused(String message) {
		return answer(REFUSED, message);
	}

	/** A bare JSON string: the refusal for callers that read an object or an array. */
	static String text(String text) {
		return write(text);
	}

	static String time(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
	}
}
