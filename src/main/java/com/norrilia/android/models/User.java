/*
 * Keeps one cached user, saved as JSON under the "USER" key through Globals, and exposes its
 * token, contact, settings, custom values, country and language. getInstance loads the cache
 * lazily by parsing the stored JSON through UserAPIParserJson, and setUser writes a user back and
 * replaces the cache; the static helpers such as setToken, setLang and getAccountId all go through
 * these two. A fixed sorted map lists the supported languages, and both language setters and the
 * default-language fallback check against it. isWizardEnabled decides once from app config, user
 * settings and country, and clearUser resets both caches and the stored record.
 */
package com.norrilia.android.models;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norrilia.android.activities.BaseActivity;
import com.norrilia.android.api.parsers.UserAPIParserJson;
import com.norrilia.android.api.parsers.models.UserJSON;
import com.norrilia.android.config.AppConfig;
import com.norrilia.android.config.AppConfigManager;
import com.norrilia.android.config.Language;
import com.norrilia.android.globals.Globals;
import com.norrilia.android.log.ChecklistLogger;
import com.norrilia.android.utils.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class User {

	/**
	 * Process-wide cache filled by getInstance and setUser and emptied by clearUser; while it is
	 * null, the next getInstance reads storage again.
	 */
	public static User user = null;

	private Token token = new Token();
	private FacebookConnection facebookConnection = null;
	private String country;

	private Map<String, String> contact = new HashMap<String, String>();

	public Map<String, String> getCustom() {
		return custom;
	}

	public void setCustom(Map<String, String> custom) {
		this.custom = custom;
	}

	private Map<String, String> settings = new HashMap<String, String>();
	private Map<String, String> custom = new HashMap<String, String>();

	public static final String CONTACT_PREFIX = "contact.";
	public static final String SETTINGS_PREFIX = "settings.";

	public static final String CONTACT_LANGUAGE = "language";
	public static final String SETTINGS_WIZARD = "wizard";
	public static final String SETTINGS_MOBILE_TUTORIAL_DELETED = "mobile_tutorial_deleted";
	public static final String SETTINGS_WELCOME_TEMPLATES_ADDED = "welcome_templates_added";

	/**
	 * Cached result of isWizardEnabled. Null means not decided yet, so the checks run again on the
	 * next call; clearUser sets it back to null.
	 */
	private static Boolean isWizardEnabled = null;

	public Map<String, String> getContact() {
		return contact;
	}

	public void setContact(Map<String, String> contact) {
		this.contact = contact;
	}

	public String getContact(String key) {
		return contact.get(key);
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCustom(String key) {
		return custom.get(key);
	}

	public Token getToken() {
		return token;
	}

	public FacebookConnection getFacebookConnection() {
		return facebookConnection;
	}

	public void setFacebookConnection(FacebookConnection facebookConnection) {
		this.facebookConnection = facebookConnection;
	}

	public void setToken(Token token) {
		this.token = token;
	}

	public Map<String, String> getSettings() {
		return settings;
	}

	public void setSettings(Map<String, String> settings) {
		this.settings = settings;
	}

	public String getSetting(String key) {
		return settings.get(key);
	}

	public void setSetting(String key, String value) {
		settings.put(key, value);
	}

	/**
	 * Returns the cached user, or builds it on first use. With nothing stored it caches and
	 * returns an empty User; otherwise it maps the JSON to UserJSON and lets UserAPIParserJson
	 * fill a fresh User. If parsing throws, null is returned and the cache stays null, so every
	 * later call tries the parse again.
	 */
	public static User getInstance(Context context) {
		User result = null;
		if (user == null) {
			String jsonString = Globals.getString("USER", null, context);
			if (jsonString == null) {
				user = new User();
				return user;
			} else {
				try {
					ObjectMapper mapper = new ObjectMapper();
					UserJSON response = mapper.readValue(jsonString, UserJSON.class);
					User tmp = new User();
					UserAPIParserJson userAPIParser = new UserAPIParserJson(response, tmp);
					user = userAPIParser.parse(true);
				} catch (Exception e) {
					// The stored record holds the token and contact data, so it is left out of the report.
					String errorMsg = "Could not parse the stored user";
					ChecklistLogger.exception(errorMsg, new Exception("User.getInstance:" + e.getMessage()));
					return result;
				}
			}

		}
		return user;
	}

	/**
	 * Serializes the user through UserJSON and stores the JSON plus the username from toString,
	 * which may be null; only then does it become the cached user. A null argument stores nothing.
	 * A serialization failure returns null and leaves the previous cache as it was.
	 */
	public static User setUser(Context context, User usr) {
		if (usr == null) {
			usr = null;
		} else {
			try {
				UserJSON jUser = new UserJSON(usr);
				ObjectMapper mapper = new ObjectMapper();
				String jsonString = mapper.writeValueAsString(jUser);
				Globals.saveString("USER", jsonString, context);
				Globals.saveString(Globals.USERNAME, usr.toString(), context);
				if (AppConfig.isDebug())
					Log.d("User.setUser", "JSON:" + jsonString);

				user = usr;
			} catch (Exception e) {
				e.printStackTrace();
				usr = null;
			}
		}
		return usr;
	}

	/**
	 * Loads the current user, swaps in the new token and saves the whole user again through
	 * setUser, so the result is null if saving fails.
	 */
	public static User setToken(Context context, Token token) {
		User usr = User.getInstance(context);

		if (user == null) {
			//This will destroy previous values...
			ChecklistLogger.exception(null, new Exception("User.setToken: got an empty user"));
			usr = new User();
		}
		usr.setToken(token);

		return setUser(context, usr);
	}

	/**
	 * True only when a user loads and its token has a non-empty account id; a null context gives
	 * false without touching storage.
	 */
	public static boolean isHasAccount(Context context) {
		boolean result = false;
		if (context != null) {
			User user = User.getInstance(context);
			if (user != null) {
				Token token = user.getToken();
				if (token != null) {
					if (!StringUtils.isEmpty(token.getAccountId())) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	public static String getAccountId(Context context) {
		String result = null;
		if (context != null) {
			User user = User.getInstance(context);
			if (user != null) {
				Token token = user.getToken();
				if (token != null) {
					result = token.getAccountId();
				}
			}
		}
		return result;
	}

	public static String getCountry(Context context) {
		String result = null;
		if (context != null) {
			User user = User.getInstance(context);
			if (user != null) {
				result = user.country;
			}
		}
		return result;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * May be empty, in which case getUserLanguage and getLanguage fall back to getDefaultLang.
	 */
	private String lang;

	/**
	 * Accepts only a code that is a key of languages, so "fr" is stored and returned as "fr". An
	 * unknown code such as "it" keeps the current language, or stores "en" if the user had none,
	 * and returns that. Each change is saved through setUser.
	 */
	public static String setLang(Context context, String lang) {
		String result;

		User usr = User.getInstance(context);
		if (usr == null) {
			ChecklistLogger.exception(null, new Exception("User.setLang:got an empty user"));
			usr = new User();
		}

		String currentLang = usr.getLang();
		Language language = languages.get(lang);

		if (language != null) {
			usr.lang = language.getCode();
			User.setUser(context, usr);
			result = usr.lang;
		} else {
			if (StringUtils.isEmpty(usr.lang)) {
				usr.lang = "en";
				User.setUser(context, usr);
			}
			result = usr.lang;
		}

		return result;
	}

	/**
	 * Same fallback as getLanguage, but it loads the cached user itself; a null context or a user
	 * that fails to load gives the device default.
	 */
	public static String getUserLanguage(Context context) {
		String result;
		if (context == null) {
			result = getDefaultLang();
		} else {
			User user = User.getInstance(context);
			if (user == null) {
				result = getDefaultLang();
			} else {
				result = user.getLang();
				if (StringUtils.isEmpty(result)) {
					result = getDefaultLang();
				}
			}
		}
		return result;
	}

	public String getLanguage(Context context) {
		String result;
		if (context == null) {
			result = getDefaultLang();
		} else {
			result = getLang();
			if (StringUtils.isEmpty(result)) {
				result = getDefaultLang();
			}
		}
		return result;
	}

	/**
	 * Sorted by code because it is a TreeMap, so iterating it lists languages from "de" to "tr".
	 * It also serves as the accepted list for setLang and getDefaultLang.
	 */
	public static final Map<String, Language> languages = new TreeMap<String, Language>() {{
		put("de", new Language("de", "Deutsch"));
		put("en", new Language("en", "English"));
		put("es", new Language("es", "Español"));
		put("fr", new Language("fr", "Français"));
		put("nl", new Language("nl", "Nederlands"));
		put("pt", new Language("pt", "Português"));
		put("ru", new Language("ru", "Русский"));
		put("tr", new Language("tr", "Türkçe"));
	}};

	public static Language getLanguage(String code) {
		return languages.get(code);
	}

	public static Map<String, Language> getLanguages() {
		return languages;
	}

	/**
	 * Uses the device locale's language when it is a supported code, otherwise "en". For a device
	 * set to Italian, "it" is not in languages, so "en" is returned.
	 */
	private static String getDefaultLang() {
		String def = Locale.getDefault().getLanguage();
		String result;
		if (languages.get(def) == null) {
			result = "en";
		} else {
			result = def;
		}
		return result;
	}

	/**
	 * If the app config's "wizard" setting is anything other than "open", the user's own "wizard"
	 * setting must be "true". If it is "open", "wizard-countries" decides: "*" enables the wizard
	 * for everyone, otherwise the country code must appear in that string. The decision is cached
	 * until clearUser, and any exception leaves the result false.
	 */
	public static boolean isWizardEnabled(Context context) {
		boolean result = false;
		try {
			if (isWizardEnabled == null) {
				AppConfig ac = AppConfigManager.getAppConfig(context);

				if (ac != null) {
					final Map<String, String> settings = ac.getSettings();
					String settingsWizard = settings.get(SETTINGS_WIZARD);

					if (!"open".equals(settingsWizard)) {
						User usr = User.getInstance(context);
						if (usr != null) {
							String wizard = usr.getSetting(SETTINGS_WIZARD);
							isWizardEnabled = StringUtils.equals("true", wizard);
						}
					} else {
						String countries = settings.get("wizard-countries");
						if (!StringUtils.isEmpty(countries)) {
							if ("*".equals(countries)) {
								isWizardEnabled = true;
							} else {
								User usr = User.getInstance(context);
								String country = null;
								if (usr != null) {
									country = usr.getCountry();
								}
								// The country comes from the user first, then the mobile network,
								// then BaseActivity.originalCountry, and finally "US".
								if (StringUtils.isEmpty(country)) {
									try {
										TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
										country = tm.getNetworkCountryIso();
									} catch (Exception e) {
									}
								}
								if (StringUtils.isEmpty(country)) {
									try {
										country = BaseActivity.originalCountry;
									} catch (Exception e) {

									}
								}
								if (StringUtils.isEmpty(country)) country = "US";
								// Lowercased for the substring test, with "uk" turned into "gb".
								// For example, a "UK" network with countries "gb,ie" yields "gb",
								// which is found, so the wizard is enabled.
								country = country.toLowerCase();
								if ("uk".equals(country)) country = "gb";

								isWizardEnabled = countries.contains(country);
							}
						}
					}
				}
			}
			// Stays disabled while nothing could be decided
			if (isWizardEnabled != null) result = isWizardEnabled;
		} catch (Exception e) {
			ChecklistLogger.exception(e);
		}
		return result;
	}

	/**
	 * Clears both in-memory caches and overwrites the stored record with null, so the next
	 * getInstance starts from an empty User.
	 */
	public static void clearUser(Context context) {
		user = null;
		isWizardEnabled = null;
		Globals.saveString("USER", null, context);
	}

	@Override
	public String toString() {
		String result = null;
		if (token != null) result = token.getUsername();
		return result;
	}

	public static String getUsername(Context context) {
		String result = null;
		if (context != null) {
			User user = User.getInstance(context);
			if (user != null) {
				Token token = user.getToken();
				if (token != null) {
					result = token.getUsername();
				}
			}
		}
		return result;
	}

}
