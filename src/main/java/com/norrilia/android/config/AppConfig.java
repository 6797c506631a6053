/*
 * Parses an XML configuration string into in-memory maps and a checklist template tree. The
 * constructor creates a pull parser with namespace processing off, moves to the root element and
 * hands it to readConfiguration. readConfiguration requires that root to be configuration and
 * sends each child element to the matching reader, while skip passes over unknown children. Every
 * reader loops on next() until it meets an end tag and returns positioned on it, so the caller's
 * loop continues with the following sibling. Callers read the filled maps through the getters, and
 * any parse failure surfaces from the constructor as a single Exception.
 */
package com.norrilia.android.config;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig {

    /**
     * Prefix returned by getDebugPrefix when the static debug flag is true.
     */
    public static final String SANDBOX = "sandbox-";

    /**
     * Static flags shared by all instances and exposed only through the static getters; the debug
     * flag decides what getDebugPrefix returns.
     */
    private static boolean isDebug = false;
    private static boolean isGooglePlayDistribution = true;

    /**
     * CONFIGURATION, SETTINGS, SETTING, LINKS, LINK, CHECKLIST_TEMPLATES, HINTS, HINT, TEMPLATES,
     * TEMPLATE and TASK are the element names the readers below match; this class does not read
     * the other names itself.
     */
    public static final String ACTION_MENU = "action-menu";
    public static final String SETTINGS = "settings";
    public static final String LINKS = "links";
    public static final String LINK = "link";
    public static final String SETTING = "setting";

    public static final String FEEDBACK_COUNTER = "feedback-counter";
    public static final String COUNTRIES_LIST = "countries-list";

    public static final String MY_ACCOUNT = "my-account";
    public static final String WIZARD_COUNTRIES = "wizard-countries";
    public static final String ATTACHMENT_MAX_SIZE = "attachments-max-size";
    public static final String GOOGLE_ANALYTICS_ACCOUNT = "google-analytics-account";
    public static final String FACEBOOK_APP_ID = "facebook-app-id";
    public static final String AUTOCOMPLETE_CHARS = "tasks-autocomplete-chars";
    public static final String AUTOCOMPLETE_WAIT = "tasks-autocomplete-wait";
    public static final String DEFAULT_NOTIFICATIONTIME = "default-notification-time";
    public static final String API_TIMEOUT = "api-timeout";
    public static final String CONFIG_LOCATION = "config-location";
    public static final String CONFIG_CURRENT_URL = "config-current-url";
    public static final String CONFIG_UPDATE_INTERVAL = "config-update-interval";
    public static final String RECENTLY_VISITED_FIFO = "recently-visited-fifo";
    public static final String API_PREFIX = "api-prefix";
    public static final String API_CLIENT_ID = "api-client-id";
    public static final String ATTACH_VIEWER = "attachViewer";
    public static final String SYNC_REFRESH_INTERVAL = "sync-refresh-interval";
    public static final String THEME_DEFAULT = "theme-default";
    public static final String VIDEO_TUTORIAL = "video-tutorial";
    public static final String SEND_FEEDBACK = "send-feedback";
    public static final String TERMS = "terms";
    public static final String REPORT_BUG = "report-bug";
    public static final String CHECKLIST_TEMPLATES = "checklist-templates";
    public static final String REPORT_ISSUE = "report-issue";
    public static final String SHARE = "share";
    public static final String WIZARD = "wizard";
    public static final String FAQ = "faq";
    public static final String FEATURE_REQUEST = "feature-request";
    public static final String CONFIGURATION = "configuration";
    public static final String HINT = "hint";
    public static final String HINTS = "hints";
    public static final String TEMPLATES = "templates";
    public static final String TEMPLATE = "template";
    public static final String TASK = "task";

    public static final int DEFAULT_SORT_SELECTION = 0;
    public static final boolean DEFAULT_ADVANCED = false;
    public static final boolean DEFAULT_MOVE_COMPLETED = true;
    public static final boolean DEFAULT_HIDE_COMPLETED = false;
    public static final boolean DEFAULT_DAILY_REMINDER = false;
    public static final boolean DEFAULT_SWIPE_DELETE = true;
    public static final boolean DEFAULT_SHOW_SUBTASKS = false;
    /**
     * A null namespace given to require() matches an element in any namespace, which suits a
     * parser running with namespace processing turned off.
     */
    private static final String namespace = null;

    /**
     * Filled by the readers during construction. The setters replace a whole map, and getSetting
     * copes with a settings map that was set to null.
     */
    Map<String, String> settings = new HashMap<>();
    Map<String, String> links = new HashMap<>();
    /**
     * Root of the checklist template tree; readConfiguration adds parsed tasks and language
     * entries into this existing object rather than replacing it.
     */
    ChecklistTemplateConfiguration checklistTemplates = new ChecklistTemplateConfiguration();
    Map<String, Integer> hints = new HashMap<>();
    Map<String, TemplateConfiguration> templates = new HashMap<>();

    public AppConfig(String xmlFile) throws Exception{

        try{
            // Parse XML
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xmlFile));
            // Moves past the document start and any leading whitespace to the root start tag,
            // which readConfiguration then requires to be configuration.
            parser.nextTag();

            readConfiguration(parser);

        }catch(Exception ex){
            // Parse, I/O and number-format errors all end up here; only the original message text
            // is carried into the new exception.
            throw new Exception("Could not parse AppConfig:" + ex.getMessage());
        }
    }

    public static boolean isDebug(){
        return isDebug;
    }
    public static boolean isGooglePlayDistribution(){
        return isGooglePlayDistribution;
    }


    private void readConfiguration(XmlPullParser parser) throws XmlPullParserException, IOException {

        // Throws if the current event is not a configuration start tag, so an XML string with any
        // other root makes the constructor fail.
        parser.require(XmlPullParser.START_TAG, namespace, AppConfig.CONFIGURATION);

        // Stops at the root's own end tag, because each reader below returns positioned on the end
        // tag of the element it consumed.
        while (parser.next() != XmlPullParser.END_TAG) {
            // Text and whitespace between child elements are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            if (name.equals(SETTINGS)) {
                readSettings(parser);
            } else if (name.equals(LINKS)) {
                readLinks(parser);
             } else if (name.equals(CHECKLIST_TEMPLATES)) {
                ChecklistTemplateConfiguration checklistTemplates = this.getChecklistTemplates();
                readChecklistTemplates(parser, checklistTemplates);
            } else if (name.equals(HINTS)) {
                readHints(parser);
            } else if (name.equals(TEMPLATES)) {
                readTemplates(parser);
            } else {
                // Consumes any other child with all of its nested elements, so parsing resumes
                // with the next sibling.
                skip(parser);
            }
        }
    }

    // Reads the settings from the configuration
	private void readSettings(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, SETTINGS);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (SETTING.equals(name)) {


                // The name attribute becomes the key. A later setting with the same name
                // overwrites an earlier one, and a missing name gives a null key, which HashMap
                // accepts.
                String key = parser.getAttributeValue(null, "name");
                // readText also moves the parser onto this setting's end tag, so the loop's next()
                // carries on with the following sibling.
                String value = readText(parser);
                this.getSettings().put(key, value);
            }
		}
	}

    // Reads the links from the configuration
	private void readLinks(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, LINKS);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			if (LINK.equals(name)) {
                String key = parser.getAttributeValue(null, "name");
                String value = readText(parser);
                // Same shape as settings: the element text is stored as is, surrounding whitespace
                // included, under the name attribute, and duplicate names keep the last value.
                this.getLinks().put(key, value);
            }
		}
	}

    // Reads the checklist templates configuration
    private void readChecklistTemplates(XmlPullParser parser, ChecklistTemplateConfiguration parent) throws IOException, XmlPullParserException {

        // Unlike the other readers it does not require a tag name, because it is entered both on
        // the checklist-templates element and on each task element; it returns on the first end
        // tag its loop reads.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();

            if (TASK.equals(tag)) {
                String name = parser.getAttributeValue(null, "name");
                String sync = parser.getAttributeValue(null, "sync");
                String notes = parser.getAttributeValue(null, "notes");
                String important = parser.getAttributeValue(null, "important");
                String dueDateDays = parser.getAttributeValue(null, "dueDate-days");
                String status = parser.getAttributeValue(null, "status");

                // All six attributes are passed as raw strings, null when absent; any conversion
                // is left to ChecklistTemplateConfiguration.
                ChecklistTemplateConfiguration subTemplate = new ChecklistTemplateConfiguration(name, sync, notes, important, dueDateDays, status);

                // Recursive call
                readChecklistTemplates(parser, subTemplate);
                // A sub-task is attached only after its own children have been read, so each
                // parent lists its tasks in document order with their subtrees already filled.
                parent.getSubTasks().add(subTemplate);

                // Load closing tag
                parser.next();
            }else if (TEMPLATES.equals(tag)) {
                String id = parser.getAttributeValue(null, "id");
                String lang = parser.getAttributeValue(null, "lang");



                // Maps the lang attribute to the id attribute. A repeated lang keeps the last id,
                // and a missing lang gives a null key.
                parent.getTemplates().put(lang, id);

                // Load closing tag
                parser.next();
            }
        }
    }

    // Reads the hints configuration
    private void readHints(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, HINTS);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();

            if (HINT.equals(tag)) {
                String key = parser.getAttributeValue(null, "key");
                String countStr = parser.getAttributeValue(null, "count");

                // A missing or non-numeric count throws NumberFormatException, which the
                // constructor reports as a parse failure; for example, <hint key="intro"
                // count="3"/> stores intro mapped to 3.
                Integer count= Integer.parseInt(countStr);

                getHints().put(key, count);

                // Load closing tag
                parser.next();
            }
        }
    }

    // Reads the templates configuration
    private void readTemplates(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, TEMPLATES);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();

            if (TEMPLATE.equals(tag)) {
                String name = parser.getAttributeValue(null, "name");
                String to = parser.getAttributeValue(null, "to");
                String subject = parser.getAttributeValue(null, "subject");
                String body = parser.getAttributeValue(null, "body");
                String url = parser.getAttributeValue(null, "url");
                String templateTag = parser.getAttributeValue(null, "tag");

                TemplateConfiguration templateConfiguration = new TemplateConfiguration(name, to, subject, body, url, templateTag);
                
                // Templates are keyed by their name attribute, so a duplicate name keeps the last
                // template; all six attributes stay raw strings, null when absent.
                getTemplates().put(name, templateConfiguration);

                // Load closing tag
                parser.next();
            }
        }
    }


    // Reads the text content of the current tag
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
		// For an element with no text, such as <setting name="a"/>, next() gives END_TAG at once
		// and the empty string is returned. For <setting name="a">5</setting> it returns "5" and
		// nextTag() moves onto the end tag, so both paths leave the parser on the element's end
		// tag.
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}

    // Skips subtags
	private void skip(XmlPullParser parser) throws XmlPullParserException,
			IOException {
		// The depth count below assumes it starts on the start tag of the element being skipped.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// Counts nesting from the current start tag. For <a><b/></a> the depth is 1, becomes 2 at
		// b's start, 1 at b's end and 0 at a's end, where the loop stops with the parser on a's
		// end tag.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

    public Map<String, String> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, String> settings) {
        this.settings = settings;
    }

    public Map<String, String> getLinks() {
        return links;
    }

    public void setLinks(Map<String, String> links) {
        this.links = links;
    }

    public ChecklistTemplateConfiguration getChecklistTemplates() { return checklistTemplates; }
    public void setChecklistTemplates(ChecklistTemplateConfiguration checklistTemplates) { this.checklistTemplates = checklistTemplates; }

    public Map<String, Integer> getHints() {
        return hints;
    }

    public void setHints(Map<String, Integer> hints) {
        this.hints = hints;
    }

    public Map<String, TemplateConfiguration> getTemplates() {
        return templates;
    }

    public void setTemplates(Map<String, TemplateConfiguration> templates) {
        this.templates = templates;
    }

    /**
     * Reads the static flag on every call, so the prefix follows isDebug() rather than a value
     * fixed at construction.
     */
    public String getDebugPrefix(){
        return AppConfig.isDebug() ? SANDBOX:"";
    }

    /**
     * Returns null both for an absent key and when setSettings has replaced the map with null.
     */
    public String getSetting(String key) {
        return settings == null ? null : settings.get(key);
    }
}
