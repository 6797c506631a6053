// Part of the stand-in for the checklist app's backend (see ChecklistServer): the state in memory
// and the API logic. Accounts and OAuth tokens, checklists (task trees) shared through contacts,
// media, runs, and the change feed that users/latest pages through. Every mutation records a change
// for each account that sees the object, tagged with the x-subscriber-id of the device that caused
// it, and the feed never hands a change back to that device.
package com.norrilia.server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

class Store {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final int PAGE = 50;
    private static final long TOKEN_SECONDS = Long.getLong("checklist.server.token-seconds", 3600L);

    static class Req {
        String method, path, base, bearer, subscriber, cid, fileName, fileType;
        byte[] file;
        final Map<String, String> params = new HashMap<>();

        String p(String key) {
            String v = params.get(key);
            return v == null || v.equals("null") ? "" : v;
        }
    }

    static class Res {
        int code;
        byte[] body;
        String type = "application/json; charset=utf-8";
        final Map<String, String> headers = new HashMap<>();

        Res(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    static class Account {
        String id, email, password, firstName, lastName, country, language;
        final Map<String, String> settings = new LinkedHashMap<>();
        final Map<String, String> custom = new LinkedHashMap<>();
        final List<String> top = new ArrayList<>();
    }

    static class Task {
        String id, parent, owner, name, notes, dueDate, dueTime, reminderType, reminderWhen, assignedTo;
        String qType, qMeta, aNotes, aValue, responder;
        int status, importance;
        Long answered;
        List<String> medias = new ArrayList<>();
        final List<String> children = new ArrayList<>();
        final Set<String> shares = new LinkedHashSet<>();
    }

    static class Contact {
        String id, owner, email, name, avatar, accountId;
        int status;
        boolean inviter;
    }

    static class Media {
        String id, owner, filename, caption, type;
        byte[] data;
    }

    static class Run {
        String id, checklistId, owner, start, end;
        boolean openTasks;
        int status;
        final Map<String, Map<String, Object>> tasks = new LinkedHashMap<>();
    }

    private static class Change {
        long epoch;
        String account, origin;
        Map<String, Object> json;
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String[]> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, String[]> subscribers = new HashMap<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<String, Contact> contacts = new LinkedHashMap<>();
    private final Map<String, Media> medias = new LinkedHashMap<>();
    private final Map<String, Run> runs = new LinkedHashMap<>();
    private final List<Change> changes = new ArrayList<>();
    private final Map<String, Res> replies = new HashMap<>();
    private final List<Map<String, Object>> templates;
    private final List<Map<String, Object>> campaigns;
    private long epoch = System.currentTimeMillis();
    private long seq;

    @SuppressWarnings("unchecked")
    Store(File data) {
        try {
            Map<String, Object> d = JSON.readValue(data, Map.class);
            templates = (List<Map<String, Object>>) d.get("templates");
            campaigns = (List<Map<String, Object>>) d.get("campaigns");
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read server data " + data.getAbsolutePath(), e);
        }
    }

    // ---------------------------------------------------------------- plumbing

    static Res status(int code) {
        return new Res(code, "{}".getBytes(StandardCharsets.UTF_8));
    }

    static Res ok(Object json) {
        try {
            return new Res(200, JSON.writeValueAsBytes(json));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Res error(int code, String error, String description) {
        Res res = ok(map("error", error, "error_description", description));
        res.code = code;
        return res;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private String newId(String prefix) {
        return prefix + (++seq);
    }

    private long tick() {
        epoch = Math.max(System.currentTimeMillis(), epoch + 1);
        return epoch;
    }

    private static String blankToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    synchronized Res handle(Req r) {
        String[] parts = r.path.replaceFirst("^/", "").split("/");
        if (parts[0].equals("oauth") && "POST".equals(r.method)) {
            return oauth(r);
        }
        if (parts[0].equals("t") && parts.length == 2 && "GET".equals(r.method)) {
            Map<String, Object> tpl = template(parts[1]);
            return tpl == null ? status(404) : ok(templateTree(tpl, r.base));
        }
        boolean rest = parts[0].equals("rest");
        if (!(rest || parts[0].equals("private")) || parts.length < 4) {
            return status(404);
        }
        String account = null;
        if (rest) {
            String[] token = r.bearer == null ? null : accessTokens.get(r.bearer);
            if (token == null || Long.parseLong(token[1]) < System.currentTimeMillis()) {
                return status(401);
            }
            account = token[0];
        }
        String key = (account == null ? "" : account) + "|" + r.cid;
        if (r.cid != null && replies.containsKey(key)) {
            return replies.get(key);
        }
        Res res = route(r, rest, account, Arrays.copyOfRange(parts, 2, parts.length));
        if (r.cid != null) {
            replies.put(key, res);
        }
        return res;
    }

    private Res route(Req r, boolean rest, String acc, String[] s) {
        String m = r.method;
        String obj = s[0];
        String second = s.length > 1 ? s[1] : "";
        String tail = s.length > 2 ? String.join("/", Arrays.copyOfRange(s, 2, s.length)) : "";
        if (!rest) {
            switch (m + " " + obj + "/" + second) {
                case "POST users/add": return addUser(r);
                case "GET users/exists": return new Res(200, String.valueOf(account(r.p("username")) != null).getBytes(StandardCharsets.UTF_8));
                case "POST users/resetPassword": return account(r.p("username")) == null ? status(404) : status(200);
                case "GET users/facebookConnect": return connect(r.p("facebookToken"));
                case "GET users/googleConnect": return connect(r.p("accessToken"));
                case "GET tasks/autocomplete": return autocomplete(r.p("q"));
                case "GET templates/multiple": return multipleTemplates(r);
                case "GET templates/list": return listTemplates(r);
                case "GET wizard/list": return listCampaigns(r);
                default:
                    Map<String, Object> tpl = "GET".equals(m) && obj.equals("templates") && tail.isEmpty() ? template(second) : null;
                    return tpl == null ? status(404) : ok(templateTree(tpl, r.base));
            }
        }
        switch (m + " " + obj + "/" + second) {
            case "GET users/full": return full(r, acc);
            case "GET users/latest": return latest(r, acc);
            case "PUT users/field": return updateField(r, acc, tail);
            case "PUT users/delivery": return delivery(r, acc);
            case "DELETE users/unsubscribe": return unsubscribe(r, acc);
            case "POST tasks/add": return addTask(r, acc);
            case "POST runs/add": return addRun(r, acc);
            case "POST contacts/invite": return invite(r, acc);
            case "GET contacts/list": return ok(map("contacts", contactsOf(acc)));
            case "POST media/upload": return upload(r, acc);
            case "GET media/list": return ok(map("medias", mediasOf(acc, r.base)));
            case "POST templates/customize": return customize(r, acc, r.p("url").replaceFirst(".*/", ""));
            default:
                break;
        }
        switch (obj) {
            case "tasks": return taskCommand(r, acc, second, m + " " + tail);
            case "runs": return runCommand(r, acc, second, m + " " + tail);
            case "contacts": return contactCommand(r, acc, second, m + " " + tail);
            case "media": return mediaCommand(r, acc, second, m + " " + tail);
            case "templates": return "POST customize".equals(m + " " + tail) ? customize(r, acc, second) : status(404);
            default: return status(404);
        }
    }

    // ---------------------------------------------------------------- accounts and tokens

    private Account account(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email.trim())) {
                return a;
            }
        }
        return null;
    }

    private Res oauth(Req r) {
        if (r.p("client_id").isEmpty()) {
            return error(400, "invalid_client", "Unknown client");
        }
        String account;
        if ("password".equals(r.p("grant_type"))) {
            Account a = account(r.p("username"));
            if (a == null || a.password == null || !a.password.equals(r.p("password"))) {
                return error(400, "invalid_grant", "Bad credentials");
            }
            account = a.id;
        } else if ("refresh_token".equals(r.p("grant_type"))) {
            account = refreshTokens.remove(r.p("refresh_token"));
            if (account == null) {
                return error(400, "invalid_grant", "Invalid refresh token");
            }
        } else {
            return error(400, "unsupported_grant_type", "Unsupported grant type");
        }
        return ok(issueToken(account));
    }

    private Map<String, Object> issueToken(String account) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, new String[] {account, String.valueOf(System.currentTimeMillis() + TOKEN_SECONDS * 1000)});
        refreshTokens.put(refresh, account);
        return map("access_token", access, "refresh_token", refresh, "token_type", "bearer",
                "expires_in", TOKEN_SECONDS, "scope", "read");
    }

    private Account createAccount(String email, String password, String firstName, String lastName) {
        Account a = new Account();
        a.id = newId("a");
        a.email = email.trim();
        a.password = password;
        a.firstName = firstName;
        a.lastName = lastName;
        a.language = "en";
        accounts.put(a.id, a);
        // Invitations sent to this email before the account existed now reach it.
        for (Contact c : new ArrayList<>(contacts.values())) {
            if (c.accountId == null && c.email.equalsIgnoreCase(a.email) && !c.owner.equals(a.id)) {
                c.accountId = a.id;
                reverseContact(c, a.id);
                emit(List.of(c.owner), null, "contact", c.id, "accept", map("contact", contactJson(c)));
            }
        }
        return a;
    }

    private Res addUser(Req r) {
        String email = r.p("username");
        if (!email.contains("@") || r.p("password").isEmpty()) {
            return status(400);
        }
        if (account(email) != null) {
            return status(409);
        }
        Account a = createAccount(email, r.p("password"), r.p("firstName"), r.p("lastName"));
        a.country = blankToNull(r.p("country"));
        a.language = r.p("language").isEmpty() ? "en" : r.p("language");
        return ok(userJson(a));
    }

    /** Sign-in stand-ins: the email after the first ':' of the token is the identity. */
    private Res connect(String token) {
        int colon = token.indexOf(':');
        String email = colon < 0 ? "" : token.substring(colon + 1).trim();
        if (!email.contains("@")) {
            return status(400);
        }
        Account a = account(email);
        boolean created = a == null;
        if (created) {
            String[] names = email.substring(0, email.indexOf('@')).split("\\.", 2);
            a = createAccount(email, null, capitalize(names[0]), names.length > 1 ? capitalize(names[1]) : "");
        }
        Res res = ok(issueToken(a.id));
        if (created) {
            res.headers.put("new-user", "true");
        }
        return res;
    }

    private static String capitalize(String s) {
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    private Map<String, Object> userJson(Account a) {
        return map("accountId", a.id, "username", a.email, "country", a.country, "lang", a.language,
                "contact", map("firstName", a.firstName, "lastName", a.lastName, "language", a.language),
                "settings", a.settings, "custom", a.custom);
    }

    private Res full(Req r, String acc) {
        String sub = r.subscriber;
        String[] known = sub == null ? null : subscribers.get(sub);
        if (known == null || !known[0].equals(acc)) {
            sub = newId("s");
        }
        subscribers.put(sub, new String[] {acc, r.p("x-delivery-type"), r.p("x-delivery-extra")});
        List<Object> roots = new ArrayList<>();
        for (String id : visible(roots(acc))) {
            roots.add(taskJson(tasks.get(id), acc));
        }
        List<Object> runList = new ArrayList<>();
        for (Run run : runs.values()) {
            Task checklist = tasks.get(run.checklistId);
            if (run.status != -1 && checklist != null && sees(acc, checklist)) {
                runList.add(runJson(run));
            }
        }
        return ok(map("subscriberId", sub, "epoch", epoch, "user", userJson(accounts.get(acc)),
                "tasks", map("tasks", roots),
                "contacts", map("contacts", contactsOf(acc)),
                "medias", map("medias", mediasOf(acc, r.base)),
                "runs", map("runs", runList)));
    }

    private Res latest(Req r, String acc) {
        long since = -1;
        try {
            since = Long.parseLong(r.p("epoch"));
        } catch (NumberFormatException ignored) {
        }
        List<Object> page = new ArrayList<>();
        long cursor = epoch;
        boolean more = false;
        for (Change c : changes) {
            if (c.account.equals(acc) && c.epoch > since && !(c.origin != null && c.origin.equals(r.subscriber))) {
                if (page.size() == PAGE) {
                    more = true;
                    break;
                }
                page.add(c.json);
                cursor = c.epoch;
            }
        }
        return ok(map("epoch", more ? cursor : epoch, "hasMore", more, "changes", page));
    }

    private void emit(Collection<String> to, Req r, String objType, String objId, String method, Map<String, Object> payload) {
        long e = tick();
        for (String acc : to) {
            Change c = new Change();
            c.epoch = e;
            c.account = acc;
            c.origin = r == null ? null : r.subscriber;
            c.json = map("objType", objType, "objId", objId, "method", method, "epoch", e, "payload", payload);
            changes.add(c);
        }
    }

    private Res updateField(Req r, String acc, String key) {
        Account a = accounts.get(acc);
        String value = r.p("value");
        if (key.isEmpty()) {
            return status(400);
        }
        if (key.startsWith("settings.")) {
            a.settings.put(key.substring("settings.".length()), value);
        } else if (key.equals("contact.language") || key.equals("lang")) {
            a.language = value;
        } else if (key.equals("contact.firstName")) {
            a.firstName = value;
        } else if (key.equals("contact.lastName")) {
            a.lastName = value;
        } else if (key.equals("country")) {
            a.country = value;
        } else {
            a.custom.put(key.replaceFirst("^custom\\.", ""), value);
        }
        emit(List.of(acc), r, "user", acc, "field", map("field", key, "value", value));
        return status(200);
    }

    private Res delivery(Req r, String acc) {
        String[] sub = subscribers.get(r.p("subscriberId"));
        if (sub == null || !sub[0].equals(acc)) {
            return status(404);
        }
        subscribers.put(r.p("subscriberId"), new String[] {acc, r.p("x-delivery-type"), r.p("x-delivery-extra")});
        return status(200);
    }

    private Res unsubscribe(Req r, String acc) {
        String[] sub = subscribers.get(r.p("subscriberId"));
        if (sub == null || !sub[0].equals(acc)) {
            return status(404);
        }
        subscribers.remove(r.p("subscriberId"));
        return status(200);
    }

    // ---------------------------------------------------------------- checklists

    private Task root(Task t) {
        while (t.parent != null && tasks.containsKey(t.parent)) {
            t = tasks.get(t.parent);
        }
        return t;
    }

    /** The accounts that see a checklist: its owner and every contact account it is shared with. */
    private Set<String> members(Task root) {
        Set<String> m = new LinkedHashSet<>();
        m.add(root.owner);
        for (String cid : root.shares) {
            Contact c = contacts.get(cid);
            if (c != null && c.accountId != null) {
                m.add(c.accountId);
            }
        }
        return m;
    }

    private boolean sees(String acc, Task t) {
        return members(root(t)).contains(acc);
    }

    /** The account's top-level checklists in its order, brought up to date with shares. */
    private List<String> roots(String acc) {
        List<String> top = accounts.get(acc).top;
        top.removeIf(id -> tasks.get(id) == null || tasks.get(id).parent != null || !sees(acc, tasks.get(id)));
        for (Task t : tasks.values()) {
            if (t.parent == null && !top.contains(t.id) && sees(acc, t)) {
                top.add(t.id);
            }
        }
        return top;
    }

    private List<String> siblings(Task t, String viewer) {
        return t.parent == null ? roots(viewer) : tasks.get(t.parent).children;
    }

    private List<String> visible(List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) {
            if (tasks.containsKey(id) && tasks.get(id).status != -1) {
                out.add(id);
            }
        }
        return out;
    }

    /** Inserts before the position-th task that is not deleted, or at the end. */
    private void insertAt(List<String> list, String id, int position) {
        int seen = 0;
        for (int i = 0; i < list.size(); i++) {
            if (tasks.get(list.get(i)).status != -1 && seen++ == position) {
                list.add(i, id);
                return;
            }
        }
        list.add(id);
    }

    private Map<String, Object> taskJson(Task t, String viewer) {
        Task root = root(t);
        Set<String> members = members(root);
        List<String> sharedContacts = new ArrayList<>();
        for (Contact c : contacts.values()) {
            if (c.owner.equals(viewer) && (root.shares.contains(c.id) || members.contains(c.accountId))) {
                sharedContacts.add(c.id);
            }
        }
        List<String> sharedAccounts = new ArrayList<>(members);
        sharedAccounts.remove(viewer);
        List<Object> kids = new ArrayList<>();
        for (String id : visible(t.children)) {
            kids.add(taskJson(tasks.get(id), viewer));
        }
        return map("id", t.id, "name", t.name, "status", t.status, "importance", t.importance,
                "position", visible(siblings(t, viewer)).indexOf(t.id), "notes", t.notes,
                "dueDate", t.dueDate, "dueDateTime", t.dueTime, "reminderType", t.reminderType,
                "reminderWhen", t.reminderWhen, "subTasksCount", kids.size(), "medias", t.medias,
                "ownerId", root.owner, "sharedContacts", String.join(",", sharedContacts),
                "sharedAccounts", String.join(",", sharedAccounts), "assignedTo", t.assignedTo,
                "qType", t.qType, "teamId", null, "qMeta", t.qMeta, "aNotes", t.aNotes, "aValue", t.aValue,
                "responder", t.responder, "answered", t.answered, "tasks", map("tasks", kids));
    }

    private Task newTask(String acc, String parent, String name) {
        Task t = new Task();
        t.id = newId("t");
        t.owner = acc;
        t.parent = parent;
        t.name = name;
        tasks.put(t.id, t);
        return t;
    }

    private Res addTask(Req r, String acc) {
        String dest = r.p("destination");
        Task parent = dest.isEmpty() ? null : tasks.get(dest);
        if (!dest.isEmpty() && (parent == null || !sees(acc, parent))) {
            return status(404);
        }
        List<String> list = parent == null ? roots(acc) : parent.children;
        Task t = newTask(acc, parent == null ? null : parent.id, r.p("name"));
        int position = toInt(r.p("position"), Integer.MAX_VALUE);
        insertAt(list, t.id, position);
        Set<String> to = parent == null ? Set.of(acc) : members(root(parent));
        emit(to, r, "task", t.id, "add", map("name", t.name, "position", visible(list).indexOf(t.id),
                "parentId", t.parent));
        return ok(map("id", t.id));
    }

    /** Copies a tree as a new checklist of the account, at the end of its list. */
    private Task copyTree(Map<String, Object> source, String acc, String parent) {
        Task t = newTask(acc, parent, (String) source.get("name"));
        t.notes = (String) source.get("notes");
        t.qType = (String) source.get("qType");
        t.qMeta = (String) source.get("qMeta");
        t.importance = source.get("importance") instanceof Integer ? (Integer) source.get("importance") : 0;
        if (parent == null) {
            roots(acc);
        } else {
            tasks.get(parent).children.add(t.id);
        }
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> kids = (List<Map<String, Object>>) source.get("tasks");
        for (Map<String, Object> kid : kids == null ? List.<Map<String, Object>>of() : kids) {
            copyTree(kid, acc, t.id);
        }
        return t;
    }

    private Map<String, Object> plainTree(Task t) {
        List<Object> kids = new ArrayList<>();
        for (String id : visible(t.children)) {
            kids.add(plainTree(tasks.get(id)));
        }
        return map("name", t.name, "notes", t.notes, "qType", t.qType, "qMeta", t.qMeta,
                "importance", t.importance, "tasks", kids);
    }

    // A run's copy is played in the question player: every task below the root without a
    // question type becomes a check question.
    @SuppressWarnings("unchecked")
    private static void runnable(Map<String, Object> node) {
        for (Map<String, Object> kid : (List<Map<String, Object>>) node.get("tasks")) {
            kid.putIfAbsent("qType", "check");
            runnable(kid);
        }
    }

    private Res taskCommand(Req r, String acc, String id, String action) {
        Task t = tasks.get(id);
        if (t == null || !sees(acc, t)) {
            return status(404);
        }
        Task root = root(t);
        Set<String> to = members(root);
        switch (action) {
            case "PUT name":
                t.name = r.p("name");
                emit(to, r, "task", id, "name", map("name", t.name));
                break;
            case "PUT notes":
                t.notes = r.p("notes");
                emit(to, r, "task", id, "notes", map("notes", t.notes));
                break;
            case "PUT status":
                int status = toInt(r.p("status"), -2);
                if (status < -1 || status > 1) {
                    return status(400);
                }
                setStatus(t, status);
                emit(to, r, "task", id, "status", map("to", status));
                break;
            case "PUT importance":
                t.importance = toInt(r.p("importance"), 0) == 10 ? 10 : 0;
                emit(to, r, "task", id, "importance", map("importance", t.importance));
                break;
            case "PUT move":
                return move(r, acc, t);
            case "PUT due":
                t.dueDate = blankToNull(r.p("date"));
                t.dueTime = t.dueDate == null ? null : blankToNull(r.p("time"));
                emit(to, r, "task", id, "due", map("date", r.p("date"), "time", r.p("time"),
                        "reminderValue", r.p("reminderValue"), "reminderTerm", r.p("reminderTerm")));
                break;
            case "PUT reminder":
                t.reminderType = blankToNull(r.p("type"));
                t.reminderWhen = t.reminderType == null ? null : blankToNull(r.p("when"));
                emit(to, r, "task", id, "repeat", map("type", r.p("type"), "when", r.p("when")));
                break;
            case "PUT share":
                return share(r, acc, root, r.p("contactId"), true);
            case "DELETE unshare":
                return share(r, acc, root, r.p("contactId"), false);
            case "PUT assignTo":
                t.assignedTo = blankToNull(r.p("accountId"));
                emit(to, r, "task", id, "assign", map("accountId", t.assignedTo));
                break;
            case "PUT media":
                t.medias = new ArrayList<>();
                for (String m : r.p("ids").split(",")) {
                    if (!m.trim().isEmpty()) {
                        t.medias.add(m.trim());
                    }
                }
                emit(to, r, "task", id, "media", map("ids", t.medias));
                break;
            case "PUT answer":
                t.aValue = blankToNull(r.p("value"));
                t.answered = t.aValue == null ? null : System.currentTimeMillis();
                t.responder = t.aValue == null ? null : acc;
                emit(to, r, "task", id, "answer", map("answer", r.p("value")));
                break;
            case "PUT answer/notes":
                t.aNotes = r.p("value");
                emit(to, r, "task", id, "anotes", map("anotes", t.aNotes));
                break;
            case "POST run":
                Map<String, Object> source = plainTree(t);
                source.put("name", r.p("name").isEmpty() ? t.name : r.p("name"));
                runnable(source);
                Task copy = copyTree(source, acc, null);
                emit(List.of(acc), r, "task", "", "full", map("task", taskJson(copy, acc)));
                return ok(taskJson(copy, acc));
            default:
                return status(404);
        }
        return status(200);
    }

    /** A status holds for the subtree, as the client applies it; deleted subtasks stay deleted. */
    private void setStatus(Task t, int status) {
        t.status = status;
        for (String kid : status == -1 ? List.<String>of() : t.children) {
            if (tasks.get(kid).status != -1) {
                setStatus(tasks.get(kid), status);
            }
        }
    }

    private Res move(Req r, String acc, Task t) {
        String dest = r.p("destination");
        Task parent = dest.isEmpty() ? null : tasks.get(dest);
        if (!dest.isEmpty() && (parent == null || !sees(acc, parent))) {
            return status(404);
        }
        for (Task p = parent; p != null; p = p.parent == null ? null : tasks.get(p.parent)) {
            if (p == t) {
                return status(400);
            }
        }
        Set<String> to = members(root(t));
        boolean wasRoot = t.parent == null;
        if (!wasRoot) {
            tasks.get(t.parent).children.remove(t.id);
        } else if (parent != null) {
            for (Account a : accounts.values()) {
                a.top.remove(t.id);
            }
        }
        if (parent == null && !wasRoot) {
            t.owner = acc;
            t.shares.clear();
        }
        t.parent = parent == null ? null : parent.id;
        List<String> list = parent == null ? roots(acc) : parent.children;
        list.remove(t.id);
        insertAt(list, t.id, toInt(r.p("position"), Integer.MAX_VALUE));
        to.addAll(members(root(t)));
        emit(to, r, "task", t.id, "move", map("toParentId", t.parent, "toPosition", visible(list).indexOf(t.id)));
        return status(200);
    }

    /** The contact id under which an account knows the person behind a contact of any account. */
    private String contactIdFor(String acc, Contact c) {
        if (c.owner.equals(acc)) {
            return c.id;
        }
        return c.accountId == null ? null : contactOfAccount(acc, c.accountId);
    }

    private String contactOfAccount(String acc, String person) {
        for (Contact mine : contacts.values()) {
            if (mine.owner.equals(acc) && person.equals(mine.accountId)) {
                return mine.id;
            }
        }
        return null;
    }

    private Res share(Req r, String acc, Task root, String contactId, boolean add) {
        Contact c = contacts.get(contactId);
        if (c == null || !c.owner.equals(acc)) {
            return add ? status(404) : status(200);
        }
        // A member who stops sharing with the owner leaves: the owner's contact for her goes.
        if (!add && !acc.equals(root.owner) && root.owner.equals(c.accountId)) {
            c = contacts.get(String.valueOf(contactOfAccount(root.owner, acc)));
            if (c == null) {
                return status(200);
            }
        }
        Set<String> before = members(root);
        if (add) {
            root.shares.add(c.id);
        } else {
            root.shares.remove(c.id);
        }
        Set<String> after = members(root);
        for (String member : add ? before : after) {
            String seen = contactIdFor(member, c);
            if (seen != null) {
                emit(List.of(member), r, "task", root.id, add ? "share" : "unshare", map("contactId", seen));
            }
        }
        for (String gained : after) {
            if (!before.contains(gained)) {
                roots(gained);
                emit(List.of(gained), r, "task", "", "full", map("task", taskJson(root, gained)));
            }
        }
        for (String lost : before) {
            if (!after.contains(lost)) {
                String owner = contactOfAccount(lost, root.owner);
                if (owner != null) {
                    emit(List.of(lost), r, "task", root.id, "unshare", map("contactId", owner));
                } else {
                    emit(List.of(lost), r, "task", root.id, "status", map("to", -1));
                }
                roots(lost);
            }
        }
        return status(200);
    }

    private Res autocomplete(String q) {
        List<Object> out = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        String needle = q.trim().toLowerCase(Locale.ROOT);
        if (!needle.isEmpty()) {
            for (Map<String, Object> tpl : templates) {
                collectNames(tpl, names);
            }
            for (String name : names) {
                if (out.size() < 10 && name.toLowerCase(Locale.ROOT).startsWith(needle)) {
                    out.add(map("name", name));
                }
            }
        }
        return ok(out);
    }

    @SuppressWarnings("unchecked")
    private static void collectNames(Map<String, Object> node, Set<String> into) {
        List<Map<String, Object>> kids = (List<Map<String, Object>>) node.get("tasks");
        for (Map<String, Object> kid : kids == null ? List.<Map<String, Object>>of() : kids) {
            into.add((String) kid.get("name"));
            collectNames(kid, into);
        }
    }

    // ---------------------------------------------------------------- runs

    private Map<String, Object> runJson(Run run) {
        return map("id", run.id, "checklistId", run.checklistId, "ownerId", run.owner, "openTasks", run.openTasks,
                "start", run.start, "end", run.end, "status", run.status, "tasks", new ArrayList<>(run.tasks.values()));
    }

    private Res addRun(Req r, String acc) {
        Task checklist = tasks.get(r.p("checklistId"));
        if (checklist == null || !sees(acc, checklist)) {
            return status(404);
        }
        Run run = new Run();
        run.id = newId("r");
        run.checklistId = checklist.id;
        run.owner = acc;
        run.openTasks = Boolean.parseBoolean(r.p("openTasks"));
        run.start = blankToNull(r.p("start"));
        runs.put(run.id, run);
        emit(members(root(checklist)), r, "run", run.id, "created", map("checklistId", run.checklistId,
                "status", run.status, "start", run.start, "end", run.end, "ownerId", acc, "openTasks", run.openTasks));
        return ok(map("id", run.id));
    }

    private Res runCommand(Req r, String acc, String id, String action) {
        Run run = runs.get(id);
        Task checklist = run == null ? null : tasks.get(run.checklistId);
        if (checklist == null || !sees(acc, checklist)) {
            return status(404);
        }
        Set<String> to = members(root(checklist));
        if (action.equals("PUT updateTask")) {
            Task task = tasks.get(r.p("taskId"));
            if (task == null || !sees(acc, task)) {
                return status(404);
            }
            Integer result = r.p("result").isEmpty() ? null : toInt(r.p("result"), 0);
            Map<String, Object> entry = map("taskId", task.id, "ownerId", acc, "result", result,
                    "notes", blankToNull(r.p("notes")), "timestamp", blankToNull(r.p("timestamp")));
            Map<String, Object> old = run.tasks.get(task.id);
            if (old != null && result == null) {
                entry.put("result", old.get("result"));
            }
            if (old != null && !r.params.containsKey("notes")) {
                entry.put("notes", old.get("notes"));
            }
            run.tasks.put(task.id, entry);
            emit(to, r, "run", run.id, "update-task", entry);
        } else if (action.equals("DELETE delete")) {
            run.status = -1;
            emit(to, r, "run", run.id, "delete", map());
        } else {
            return status(404);
        }
        return status(200);
    }

    // ---------------------------------------------------------------- contacts

    private Map<String, Object> contactJson(Contact c) {
        return map("contactId", c.id, "accountId", c.accountId, "email", c.email, "name", c.name,
                "avatar", c.avatar, "status", c.status, "inviter", c.inviter);
    }

    private List<Object> contactsOf(String acc) {
        List<Object> out = new ArrayList<>();
        for (Contact c : contacts.values()) {
            if (c.owner.equals(acc)) {
                out.add(contactJson(c));
            }
        }
        return out;
    }

    /** The invited account's side of an invitation: the inviter, pending, marked as inviter. */
    private Contact reverseContact(Contact c, String invited) {
        String existing = contactOfAccount(invited, c.owner);
        if (existing != null) {
            return contacts.get(existing);
        }
        Account inviter = accounts.get(c.owner);
        Contact back = new Contact();
        back.id = newId("c");
        back.owner = invited;
        back.email = inviter.email;
        back.name = (inviter.firstName + " " + inviter.lastName).trim();
        back.accountId = inviter.id;
        back.status = c.status;
        back.inviter = true;
        contacts.put(back.id, back);
        return back;
    }

    private Res invite(Req r, String acc) {
        String email = r.p("email").trim();
        Account self = accounts.get(acc);
        if (!email.contains("@") || email.equalsIgnoreCase(self.email)) {
            return status(400);
        }
        for (Contact c : contacts.values()) {
            if (c.owner.equals(acc) && c.email.equalsIgnoreCase(email)) {
                return ok(contactJson(c));
            }
        }
        Account other = account(email);
        Contact c = new Contact();
        c.id = newId("c");
        c.owner = acc;
        c.email = email;
        c.name = r.p("name").isEmpty() ? email : r.p("name");
        c.accountId = other == null ? null : other.id;
        c.status = 1;
        contacts.put(c.id, c);
        emit(List.of(acc), r, "contact", c.id, "invite", map("contact", contactJson(c)));
        if (other != null) {
            boolean known = contactOfAccount(other.id, acc) != null;
            Contact back = reverseContact(c, other.id);
            emit(List.of(other.id), r, "contact", back.id, known ? "accept" : "invite", map("contact", contactJson(back)));
        }
        return ok(contactJson(c));
    }

    /** The other account's contact for the owner of this one, if that account exists. */
    private Contact counterpart(Contact c) {
        String id = c.accountId == null ? null : contactOfAccount(c.accountId, c.owner);
        return id == null ? null : contacts.get(id);
    }

    private Res contactCommand(Req r, String acc, String id, String action) {
        Contact c = contacts.get(id);
        if (c == null || !c.owner.equals(acc)) {
            return status(404);
        }
        Contact other = counterpart(c);
        if (action.equals("PUT accept")) {
            c.status = 0;
            emit(List.of(acc), r, "contact", c.id, "accept", map("contact", contactJson(c)));
            if (other != null) {
                other.status = 0;
                emit(List.of(other.owner), r, "contact", other.id, "accept", map("contact", contactJson(other)));
            }
        } else if (action.equals("DELETE decline")) {
            for (Contact gone : other == null ? List.of(c) : List.of(c, other)) {
                for (Task t : tasks.values()) {
                    t.shares.remove(gone.id);
                }
                contacts.remove(gone.id);
                emit(List.of(gone.owner), r, "contact", gone.id, "decline", map());
            }
        } else {
            return status(404);
        }
        return status(200);
    }

    // ---------------------------------------------------------------- media

    private Map<String, Object> mediaJson(Media m, String base) {
        String name = URLEncoder.encode(m.filename, StandardCharsets.UTF_8).replace("+", "%20");
        return map("id", m.id, "filename", m.filename, "size", m.data.length, "caption", m.caption,
                "accessURL", base + "/files/" + m.id + "/" + name);
    }

    private List<Object> mediasOf(String acc, String base) {
        Set<String> ids = new LinkedHashSet<>();
        for (Media m : medias.values()) {
            if (m.owner.equals(acc)) {
                ids.add(m.id);
            }
        }
        for (Task t : tasks.values()) {
            if (!t.medias.isEmpty() && sees(acc, t)) {
                ids.addAll(t.medias);
            }
        }
        List<Object> out = new ArrayList<>();
        for (String id : ids) {
            if (medias.containsKey(id)) {
                out.add(mediaJson(medias.get(id), base));
            }
        }
        return out;
    }

    private Res upload(Req r, String acc) {
        if (r.file == null) {
            return status(400);
        }
        Media m = new Media();
        m.id = newId("m");
        m.owner = acc;
        m.filename = r.p("filename").isEmpty() ? r.fileName : r.p("filename");
        m.caption = blankToNull(r.p("caption"));
        m.type = r.fileType;
        m.data = r.file;
        medias.put(m.id, m);
        emit(List.of(acc), r, "media", m.id, "upload", map("filename", m.filename, "caption", m.caption, "size", m.data.length));
        return ok(mediaJson(m, r.base));
    }

    private Res mediaCommand(Req r, String acc, String id, String action) {
        Media m = medias.get(id);
        if (m == null) {
            return status(404);
        }
        if (action.equals("GET ")) {
            return ok(mediaJson(m, r.base));
        }
        if (action.equals("DELETE ") && m.owner.equals(acc)) {
            medias.remove(id);
            emit(List.of(acc), r, "media", id, "delete", map());
            return status(200);
        }
        return status(404);
    }

    synchronized Res download(String path) {
        Media m = medias.get(path.replaceFirst("/.*", ""));
        if (m == null) {
            return status(404);
        }
        Res res = new Res(200, m.data);
        res.type = m.type == null ? "application/octet-stream" : m.type;
        return res;
    }

    // ---------------------------------------------------------------- templates and campaigns

    private Map<String, Object> template(String slug) {
        for (Map<String, Object> tpl : templates) {
            if (tpl.get("id").equals(slug)) {
                return tpl;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> templateNode(Map<String, Object> node, String id, int position) {
        List<Object> kids = new ArrayList<>();
        List<Map<String, Object>> source = (List<Map<String, Object>>) node.get("tasks");
        for (Map<String, Object> kid : source == null ? List.<Map<String, Object>>of() : source) {
            kids.add(templateNode(kid, id + "-" + (kids.size() + 1), kids.size()));
        }
        return map("id", id, "name", node.get("name"), "notes", node.get("notes"), "position", position,
                "subTasksCount", kids.size(), "medias", List.of(), "tasks", map("tasks", kids));
    }

    private Map<String, Object> templateTree(Map<String, Object> tpl, String base) {
        Map<String, Object> tree = templateNode(tpl, (String) tpl.get("id"), 0);
        tree.put("url", base + "/t/" + tpl.get("id"));
        return tree;
    }

    private Res multipleTemplates(Req r) {
        List<Object> out = new ArrayList<>();
        for (String id : r.p("ids").split(",")) {
            Map<String, Object> tpl = template(id.trim());
            if (tpl != null) {
                Map<String, Object> tree = templateTree(tpl, r.base);
                tree.put("position", out.size());
                out.add(tree);
            }
        }
        return ok(map("tasks", out));
    }

    private static int count(Map<String, Object> node) {
        int n = 0;
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> kids = (List<Map<String, Object>>) node.get("tasks");
        for (Map<String, Object> kid : kids == null ? List.<Map<String, Object>>of() : kids) {
            n += 1 + count(kid);
        }
        return n;
    }

    private static boolean matches(Map<String, Object> item, String lang, String q, String... fields) {
        String itemLang = (String) item.get("lang");
        if (!lang.isEmpty() && itemLang != null && !lang.toLowerCase(Locale.ROOT).startsWith(itemLang)) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (String f : fields) {
            text.append(' ').append(item.get(f));
        }
        for (String word : q.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.toString().toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        return true;
    }

    private Res listTemplates(Req r) {
        int perPage = Math.max(1, toInt(r.p("perPage"), 20));
        int skip = Math.max(0, toInt(r.p("page"), 0)) * perPage;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> tpl : templates) {
            if (matches(tpl, r.p("locale"), r.p("q"), "name", "notes", "tags") && skip-- <= 0 && out.size() < perPage) {
                out.add(map("id", tpl.get("id"), "name", tpl.get("name"), "url", r.base + "/t/" + tpl.get("id"),
                        "picture", tpl.get("picture"), "publicUsersCount", tpl.getOrDefault("publicUsersCount", 0),
                        "publicTasksCount", count(tpl), "mobileFriendly", tpl.getOrDefault("mobileFriendly", true)));
            }
        }
        return ok(map("templates", out));
    }

    private Res customize(Req r, String acc, String slug) {
        Map<String, Object> tpl = template(slug);
        if (tpl == null) {
            return status(404);
        }
        Task copy = copyTree(tpl, acc, null);
        emit(List.of(acc), r, "task", "", "full", map("task", taskJson(copy, acc)));
        return ok(taskJson(copy, acc));
    }

    private Res listCampaigns(Req r) {
        int size = Math.max(1, toInt(r.p("size"), 10));
        int skip = Math.max(0, toInt(r.p("start"), 0));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> c : campaigns) {
            if (matches(c, r.p("lang"), r.p("q"), "title", "keywords") && skip-- <= 0 && out.size() < size) {
                Map<String, Object> item = new LinkedHashMap<>(c);
                item.remove("lang");
                item.remove("keywords");
                String url = (String) item.get("url");
                if (url != null && url.startsWith("/")) {
                    item.put("url", r.base + url);
                }
                out.add(item);
            }
        }
        return ok(map("results", out));
    }
}
