/*
 * Stand-in for the social network's server: the Oauth module (log in, register, apply for
 * an invitation code, the countries and areas to pick from). These calls need no token.
 */
package social.server;

import java.util.LinkedHashMap;
import java.util.Map;

final class OauthApi {
	private static final String[] REGISTER_FIELDS = { "email", "password", "repassword",
			"invite_code", "nickname", "nickname_last", "sex", "birth_year", "birth_month",
			"birth_day", "country", "area_province", "area_city", "location_cn" };

	static void addRoutes(Map<String, SocialServer.Route> routes) {
		routes.put("Oauth/authorize", OauthApi::authorize);
		routes.put("Oauth/register", OauthApi::register);
		routes.put("Oauth/apply_code", OauthApi::applyCode);
		routes.put("Oauth/country", (store, call) -> Json.write(store.area.get("countries")));
		routes.put("Oauth/get_area",
				(store, call) -> Json.write(Json.obj("provinces", store.area.get("provinces"))));
	}

	/** uid carries the email, passwd the password: the user with a new token pair. */
	static String authorize(Store store, Call call) {
		Store.Account account = store.accountByEmail(call.get("uid"));
		if (account == null || !account.values.get("password").equals(call.get("passwd"))) {
			return Json.text("Wrong email or password");
		}
		String[] token = store.login(account);
		Map<String, Object> user = ProfileApi.user(store, account);
		user.put("oauth_token", token[0]);
		user.put("oauth_token_secret", token[1]);
		return Json.write(user);
	}

	static String register(Store store, Call call) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String field : REGISTER_FIELDS) {
			values.put(field, call.get(field).trim());
		}
		if (values.get("email").isEmpty() || values.get("password").isEmpty()) {
			return Json.refused("Email and password are required");
		}
		if (store.accountByEmail(values.get("email")) != null) {
			return Json.refused("This email has already been registered");
		}
		if (!values.get("password").equals(values.get("repassword"))) {
			return Json.refused("Passwords do not match");
		}
		store.addAccount(values);
		return Json.answer("00029", "Sign up success");
	}

	static String applyCode(Store store, Call call) {
		String email = call.get("email").trim();
		if (email.isEmpty()) {
			return Json.refused("Email is empty");
		}
		if (store.accountByEmail(email) != null) {
			return Json.refused("This email has already been registered");
		}
		Map<String, String> application = new LinkedHashMap<>();
		for (String field : new String[] { "email", "sex", "country", "userinfo" }) {
			application.put(field, call.get(field));
		}
		store.applications.add(application);
		return Json.answer("00035", "Application sent, the invitation code will be mailed to " + email);
	}
}
