/*
 * Stand-in for one university's Sakai server (part of StandInServer): sessions from the users and passwords
 * in data/sakai/<host>.json, the portal page, /direct/... JSON (session, user, server-config, site, pages,
 * announcement, assignment, calendar, chat-channel, chat-message, content), tool pages, and the
 * files under data/sakai/<host>/content served as /access/content/... . Chat posts are appended to
 * data/sakai/<host>-chat.json. Everything but the session calls, server-config and the login page needs a
 * session (cookie JSESSIONID): without one the answer is 403 (or the portal's gateway page).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sessions and content are served from JSON and files on disk, and access is decided only by
 * whether the user's eid is in a site's members list. Real Sakai decides access through each
 * site's roles and permissions. The stub also sets several fields that Sakai tracks per item to
 * fixed values; those fields are noted below.
 */
final class Sakai {
    private static final Pattern SITE_CALL = Pattern.compile("/direct/(site|announcement/site|assignment/site|calendar/site|content/site)/([^/]+?)(/pages)?\\.json");

    private final String host;
    private final File content;
    private final JsonObject data;
    private final JsonArray chat;
    private final Map<String, Session> sessions = new HashMap<>();

    private static final class Session {
        String id;
        JsonObject user;
        long created, lastAccessed;
    }

    private final int maxInactiveSeconds;

    Sakai(String host, File sakaiDir) throws IOException {
        this.host = host;
        this.content = new File(sakaiDir, host + "/content");
        JsonObject none = new JsonObject();
        none.addProperty("version", "11.4");
        none.addProperty("portalName", "Sakai");
        this.data = StandInServer.read("sakai/" + host + ".json", none).getAsJsonObject();
        this.chat = StandInServer.read("sakai/" + host + "-chat.json", new JsonArray()).getAsJsonArray();
        this.maxInactiveSeconds = data.has("maxInactiveInterval") ? data.get("maxInactiveInterval").getAsInt() : 1800;
    }

    void handle(Req r) throws IOException {
        String p = r.path;
        Session s = session(r);
        Matcher m;
        if (p.equals("/direct/session") && r.method.equals("POST")) {
            Session n = login(r.form("_username"), r.form("_password"));
            if (n == null) { r.text(401, "text/plain", "Invalid login"); return; }
            r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + n.id + "; Path=/");
            r.text(201, "text/plain", n.id);
        } else if (p.equals("/direct/session.json")) {
            JsonArray list = new JsonArray();
            if (s != null) list.add(sessionJson(r, s));
            r.json(200, collection("session", list));
        } else if (p.startsWith("/direct/session/") && r.method.equals("DELETE")) {
            r.status(sessions.remove(p.substring("/direct/session/".length())) != null ? 204 : 404);
        } else if (p.equals("/direct/server-config/values.json")) {
            JsonObject values = new JsonObject();
            values.add("version.sakai", data.get("version"));
            values.addProperty("serverName", host);
            values.add("ui.service", data.get("portalName"));
            r.json(200, values);
        } else if (p.equals("/portal/xlogin") && r.method.equals("POST")) {
            Session n = login(r.form("eid"), r.form("pw"));
            if (n == null) { r.html(200, gateway("Invalid login")); return; }
            r.ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + n.id + "; Path=/");
            r.redirect(r.base() + "/portal");
        } else if (p.equals("/access/accept") && r.query.containsKey("url")) {
            r.redirect(r.base() + "/access" + encodePath(r.query.get("url")));
        } else if (s == null) {
            if (p.startsWith("/portal")) r.html(200, gateway(null));
            else r.json(403, "{\"error\":\"no valid session\"}");
        } else if (p.equals("/portal") || p.equals("/portal/")) {
            r.html(200, portal(r, s));
        } else if (p.startsWith("/portal/tool-reset/") || p.startsWith("/portal/tool/")) {
            // A tool page here shows only the page title, followed by an iframe of the page's
            // source or else the site title. Real Sakai renders the tool itself inside the page.
            toolPage(r, s, p.substring(p.lastIndexOf('/') + 1));
        } else if (p.startsWith("/direct/user/") && p.endsWith(".json")) {
            JsonObject user = user(p.substring("/direct/user/".length(), p.length() - 5));
            if (user == null) r.json(404, "{\"error\":\"no such user\"}");
            else r.json(200, userJson(r, user));
        } else if ((m = SITE_CALL.matcher(p)).matches()) {
            JsonObject site = site(m.group(2));
            if (site == null) r.json(404, "{\"error\":\"no such site\"}");
            else if (!member(site, s)) r.json(403, "{\"error\":\"not a member of the site\"}");
            else siteCall(r, site, m.group(1), m.group(3) != null);
        } else if (p.equals("/direct/chat-channel.json")) {
            JsonObject site = site(r.query.get("siteId"));
            if (site == null || !member(site, s)) { r.json(403, "{\"error\":\"not a member of the site\"}"); return; }
            JsonArray list = new JsonArray();
            for (JsonElement e : array("channels")) if (str(e.getAsJsonObject(), "siteId").equals(str(site, "id"))) list.add(channelJson(r, e.getAsJsonObject()));
            r.json(200, collection("chat-channel", list));
        } else if (p.equals("/direct/chat-message.json")) {
            JsonObject channel = channel(r.query.get("channelId"));
            if (channel == null || !member(site(str(channel, "siteId")), s)) { r.json(403, "{\"error\":\"no such channel\"}"); return; }
            List<JsonObject> messages = new ArrayList<>();
            for (JsonElement e : chat) if (str(e.getAsJsonObject(), "chatChannelId").equals(str(channel, "id"))) messages.add(e.getAsJsonObject());
            messages.sort(Comparator.comparingLong((JsonObject o) -> StandInServer.time(o.get("messageDate"))).reversed());
            int items = r.query.containsKey("items") ? Integer.parseInt(r.query.get("items")) : 100;
            JsonArray list = new JsonArray();
            for (JsonObject o : messages.subList(0, Math.min(items, messages.size()))) list.add(messageJson(r, o));
            r.json(200, collection("chat-message", list));
        } else if (p.equals("/direct/chat-message/new") && r.method.equals("POST")) {
            JsonObject channel = channel(r.form("chatChannelId"));
            String body = r.form("body");
            if (channel == null || !member(site(str(channel, "siteId")), s)) { r.json(403, "{\"error\":\"no such channel\"}"); return; }
            if (body == null || body.trim().isEmpty()) { r.json(400, "{\"error\":\"empty message\"}"); return; }
            JsonObject msg = new JsonObject();
            msg.addProperty("id", UUID.randomUUID().toString());
            msg.addProperty("chatChannelId", str(channel, "id"));
            msg.add("owner", s.user.get("id"));
            msg.add("ownerDisplayId", s.user.get("eid"));
            msg.addProperty("ownerDisplayName", displayName(s.user));
            msg.addProperty("body", body);
            msg.addProperty("messageDate", System.currentTimeMillis());
            chat.add(msg);
            StandInServer.write("sakai/" + host + "-chat.json", chat);
            r.text(201, "text/plain", msg.get("id").getAsString());
        } else if (p.startsWith("/access/content/")) {
            access(r, s, p.substring("/access/content/".length()));
        } else {
            r.json(404, "{\"error\":\"not found\"}");
        }
    }

    // ---------------------------------------------------------------- sessions and users

    private Session session(Req r) {
        Session s = sessions.get(String.valueOf(r.cookie("JSESSIONID")));
        if (s == null) return null;
        if (System.currentTimeMillis() - s.lastAccessed > maxInactiveSeconds * 1000L) {
            sessions.remove(s.id);
            return null;
        }
        s.lastAccessed = System.currentTimeMillis();
        return s;
    }

    private Session login(String eid, String password) {
        JsonObject user = eid == null ? null : user(eid);
        if (user == null || !str(user, "password").equals(password)) return null;
        Session s = new Session();
        s.id = UUID.randomUUID().toString();
        s.user = user;
        s.created = s.lastAccessed = System.currentTimeMillis();
        sessions.put(s.id, s);
        return s;
    }

    private JsonObject sessionJson(Req r, Session s) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s.id);
        o.addProperty("creationTime", s.created);
        o.addProperty("currentTime", System.currentTimeMillis());
        o.addProperty("lastAccessedTime", s.lastAccessed);
        o.addProperty("maxInactiveInterval", maxInactiveSeconds);
        o.add("userEid", s.user.get("eid"));
        o.add("userId", s.user.get("id"));
        o.addProperty("active", true);
        return entity(r, o, "session", s.id, s.id);
    }

    private JsonObject user(String eidOrId) {
        for (JsonElement e : array("users")) {
            JsonObject u = e.getAsJsonObject();
            if (str(u, "eid").equalsIgnoreCase(eidOrId) || str(u, "id").equals(eidOrId)) return u;
        }
        return null;
    }

    private static String displayName(JsonObject u) {
        return (str(u, "firstName") + " " + str(u, "lastName")).trim();
    }

    private JsonObject userJson(Req r, JsonObject u) {
        JsonObject o = new JsonObject();
        o.addProperty("createdDate", StandInServer.time(u.get("createdDate")));
        for (String k : List.of("eid", "email", "firstName", "id", "lastName")) o.add(k, u.get(k));
        o.add("displayId", u.get("eid"));
        o.addProperty("displayName", displayName(u));
        o.addProperty("sortName", str(u, "lastName") + ", " + str(u, "firstName"));
        o.addProperty("reference", "/user/" + str(u, "id"));
        o.addProperty("type", str(u, "type"));
        return entity(r, o, "user", str(u, "id"), displayName(u));
    }

    // ---------------------------------------------------------------- sites

    private JsonObject site(String id) {
        for (JsonElement e : array("sites")) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private boolean member(JsonObject site, Session s) {
        if (site == null) return false;
        // Membership is a case-insensitive match of the session user's eid against the site's
        // members list. No role is involved, unlike Sakai, where the site's realm grants roles and
        // permissions.
        for (JsonElement e : site.getAsJsonArray("members")) if (e.getAsString().equalsIgnoreCase(s.user.get("eid").getAsString())) return true;
        return false;
    }

    /** The user's sites: the workspace (id "~<user id>") first, then the others by title. */
    private List<JsonObject> sitesOf(Session s) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array("sites")) if (member(e.getAsJsonObject(), s)) list.add(e.getAsJsonObject());
        list.sort(Comparator.comparing((JsonObject o) -> !str(o, "id").startsWith("~")).thenComparing(o -> str(o, "title")));
        return list;
    }

    private String siteHref(Req r, Session s, JsonObject site) {
        String id = str(site, "id");
        // the portal names a workspace by the user's eid (~eid), as Sakai does
        if (id.equals("~" + str(s.user, "id"))) id = "~" + str(s.user, "eid").toLowerCase();
        return r.base() + "/portal/site/" + encodePath(id);
    }

    private void siteCall(Req r, JsonObject site, String call, boolean pages) throws IOException {
        String siteId = str(site, "id");
        long now = System.currentTimeMillis();
        JsonArray list = new JsonArray();
        if (call.equals("site") && pages) {
            int position = 0;
            for (JsonElement e : site.getAsJsonArray("pages")) {
                JsonObject page = e.getAsJsonObject(), tool = new JsonObject(), o = new JsonObject();
                tool.addProperty("description", str(page, "title"));
                tool.add("pageId", page.get("id"));
                tool.add("placementId", page.get("placementId"));
                tool.addProperty("siteId", siteId);
                tool.add("title", page.get("title"));
                tool.add("toolId", page.get("toolId"));
                tool.addProperty("url", r.base() + "/portal/tool/" + str(page, "placementId"));
                JsonArray tools = new JsonArray();
                tools.add(tool);
                o.add("id", page.get("id"));
                o.addProperty("position", position++);
                o.add("title", page.get("title"));
                o.addProperty("siteId", siteId);
                // Every page reports layout 0 here, while Sakai reports each page's own layout
                // setting.
                o.addProperty("layout", 0);
                o.add("tools", tools);
                list.add(o);
            }
            r.json(200, list);
        } else if (call.equals("site")) {
            JsonObject o = new JsonObject(), owner = new JsonObject();
            JsonObject ownerUser = user(str(site, "owner"));
            owner.addProperty("userId", ownerUser == null ? str(site, "owner") : str(ownerUser, "id"));
            owner.addProperty("userDisplayName", ownerUser == null ? str(site, "owner") : displayName(ownerUser));
            owner.addProperty("userEntityURL", r.base() + "/direct/user/" + owner.get("userId").getAsString());
            o.add("id", site.get("id"));
            o.add("title", site.get("title"));
            o.add("type", site.get("type"));
            o.add("description", site.get("description"));
            o.add("htmlDescription", site.get("description"));
            o.add("htmlShortDescription", site.get("description"));
            o.addProperty("createdDate", StandInServer.time(site.get("createdDate")));
            // Both lastModified and modifiedDate repeat the site's createdDate in this stub. Real
            // Sakai reports when the site was actually last changed.
            o.addProperty("lastModified", StandInServer.time(site.get("createdDate")));
            o.addProperty("modifiedDate", StandInServer.time(site.get("createdDate")));
            o.add("owner", owner.get("userId"));
            o.add("siteOwner", owner);
            o.add("props", new JsonObject());
            // Every site is reported as published here. Sakai reports each site's own published
            // flag.
            o.addProperty("published", true);
            JsonArray sitePages = new JsonArray();
            int position = 0;
            for (JsonElement e : site.getAsJsonArray("pages")) {
                JsonObject page = new JsonObject();
                page.add("id", e.getAsJsonObject().get("id"));
                page.addProperty("siteId", siteId);
                page.add("title", e.getAsJsonObject().get("title"));
                page.addProperty("position", position++);
                page.add("props", new JsonObject());
                sitePages.add(page);
            }
            o.add("sitePages", sitePages);
            r.json(200, entity(r, o, "site", siteId, str(site, "title")));
        } else if (call.equals("announcement/site")) {
            int n = r.query.containsKey("n") ? Integer.parseInt(r.query.get("n")) : 100;
            long from = now - (r.query.containsKey("d") ? Long.parseLong(r.query.get("d")) : 10) * 86400000L;
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : array("announcements")) {
                JsonObject a = e.getAsJsonObject();
                long created = StandInServer.time(a.get("createdOn"));
                if (str(a, "siteId").equals(siteId) && created >= from && created <= now) found.add(a);
            }
            found.sort(Comparator.comparingLong((JsonObject o) -> StandInServer.time(o.get("createdOn"))).reversed());
            for (JsonObject a : found.subList(0, Math.min(n, found.size()))) {
                JsonObject o = new JsonObject();
                for (String k : List.of("id", "title", "body", "createdByDisplayName", "siteId")) o.add(k, a.get(k));
                o.addProperty("siteTitle", str(site, "title"));
                o.addProperty("createdOn", StandInServer.time(a.get("createdOn")));
                o.addProperty("channel", "/announcement/channel/" + siteId + "/main");
                o.add("attachments", attachments(r, a));
                list.add(entity(r, o, "announcement", "msg/" + siteId + "/main/" + str(a, "id"), str(a, "title")));
            }
            r.json(200, collection("announcement", list));
        } else if (call.equals("assignment/site")) {
            for (JsonElement e : array("assignments")) {
                JsonObject a = e.getAsJsonObject();
                if (!str(a, "siteId").equals(siteId) || a.get("draft").getAsBoolean()) continue;
                long open = StandInServer.time(a.get("openTime")), due = StandInServer.time(a.get("dueTime")), close = StandInServer.time(a.get("closeTime"));
                JsonObject o = new JsonObject();
                for (String k : List.of("id", "title", "instructions", "draft")) o.add(k, a.get(k));
                o.addProperty("context", siteId);
                // Creator and last modifier are always the site owner here. Sakai records the user
                // who actually created or edited the assignment.
                o.addProperty("creator", str(site, "owner"));
                o.addProperty("authorLastModified", str(site, "owner"));
                o.add("openTime", timeJson(open));
                o.addProperty("openTimeString", display(open));
                o.add("dropDeadTime", timeJson(due));
                o.addProperty("dropDeadTimeString", display(due));
                o.add("closeTime", timeJson(close));
                o.addProperty("closeTimeString", display(close));
                // Creation and last-modified times are both the assignment's open time in this
                // stub. Sakai reports the times the assignment was actually created and changed.
                o.add("timeCreated", timeJson(open));
                o.add("timeLastModified", timeJson(open));
                o.addProperty("status", now < open ? "Not Open" : now < close ? "Open" : "Closed");
                o.addProperty("position_order", 0);
                o.addProperty("contentReference", "/assignment/c/" + siteId + "/" + str(a, "id"));
                o.add("attachments", attachments(r, a));
                list.add(entity(r, o, "assignment", str(a, "id"), str(a, "title")));
            }
            r.json(200, collection("assignment", list));
        } else if (call.equals("calendar/site")) {
            List<JsonObject> events = new ArrayList<>();
            for (JsonElement e : array("events")) if (str(e.getAsJsonObject(), "siteId").equals(siteId)) events.add(e.getAsJsonObject());
            events.sort(Comparator.comparingLong(o -> StandInServer.time(o.get("firstTime"))));
            for (JsonObject ev : events) {
                JsonObject o = new JsonObject();
                for (String k : List.of("eventId", "title", "description", "duration", "type", "location", "siteId")) o.add(k, ev.get(k));
                o.add("firstTime", timeJson(StandInServer.time(ev.get("firstTime"))));
                o.addProperty("siteName", str(site, "title"));
                // Every event's creator is reported as the site owner. Sakai records the user who
                // actually created each event.
                o.addProperty("creator", str(site, "owner"));
                o.addProperty("reference", "/calendar/event/" + siteId + "/main/" + str(ev, "eventId"));
                list.add(entity(r, o, "calendar", str(ev, "eventId"), str(ev, "title")));
            }
            r.json(200, collection("calendar", list));
        } else if (call.equals("content/site")) {
            contentTree(r, site, new File(content, "group/" + siteId), "group/" + siteId + "/", list);
            r.json(200, collection("content", list));
        }
    }

    private JsonArray attachments(Req r, JsonObject item) {
        JsonArray out = new JsonArray();
        if (!item.has("attachments")) return out;
        for (JsonElement e : item.getAsJsonArray("attachments")) {
            String path = str(e.getAsJsonObject(), "path");
            JsonObject o = new JsonObject();
            o.addProperty("id", "/" + path);
            o.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
            o.addProperty("ref", "/content/" + path);
            o.addProperty("type", StandInServer.mimeType(path).split(";")[0]);
            o.addProperty("url", r.base() + "/access/content/" + encodePath(path));
            out.add(o);
        }
        return out;
    }

    /** The flat list Sakai gives for a site's resources: the collection first, then its members, folders depth first. */
    private void contentTree(Req r, JsonObject site, File f, String path, JsonArray out) {
        boolean folder = f.isDirectory() || !f.exists();
        File[] children = f.isDirectory() ? f.listFiles() : new File[0];
        Arrays.sort(children, Comparator.comparing(File::getName));
        String parent = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
        JsonObject o = new JsonObject();
        o.addProperty("author", str(site, "owner"));
        o.addProperty("container", "/content/" + parent);
        o.addProperty("modifiedDate", new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(f.exists() ? f.lastModified() : System.currentTimeMillis())));
        o.addProperty("numChildren", children.length);
        o.addProperty("size", folder ? children.length : f.length());
        o.addProperty("title", path.equals("group/" + str(site, "id") + "/") ? str(site, "title") : f.getName());
        o.addProperty("type", folder ? "collection" : StandInServer.mimeType(f.getName()).split(";")[0]);
        o.addProperty("url", r.base() + "/access/content/" + encodePath(path));
        // Every resource is reported as not hidden and visible. Sakai reports each resource's own
        // hidden and availability settings.
        o.addProperty("hidden", false);
        o.addProperty("visible", true);
        out.add(entity(r, o, "content", "/content/" + path, o.get("title").getAsString()));
        for (File c : children) contentTree(r, site, c, path + c.getName() + (c.isDirectory() ? "/" : ""), out);
    }

    private void access(Req r, Session s, String path) throws IOException {
        String[] parts = path.split("/");
        boolean allowed = parts.length > 1 && (parts[0].equals("group") || parts[0].equals("attachment")) ? member(site(parts[1]), s)
                : parts.length > 1 && parts[0].equals("user") && parts[1].equalsIgnoreCase(str(s.user, "eid"));
        File f = new File(content, path);
        if (!allowed) r.json(403, "{\"error\":\"access denied\"}");
        else if (path.contains("..") || !f.isFile()) r.html(404, page("Not Found", "Not Found"));
        else if (f.getName().toUpperCase().endsWith(".URL")) {
            r.redirect(Files.readString(f.toPath()).trim().split("\\s+")[0]);
        } else r.file(f);
    }

    // ---------------------------------------------------------------- chat

    private JsonObject channel(String id) {
        for (JsonElement e : array("channels")) if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject channelJson(Req r, JsonObject c) {
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        o.add("title", c.get("title"));
        o.add("description", c.get("description"));
        o.add("context", c.get("siteId"));
        int count = 0;
        for (JsonElement e : chat) if (str(e.getAsJsonObject(), "chatChannelId").equals(str(c, "id"))) count++;
        o.addProperty("numberOfMessages", count);
        return entity(r, o, "chat-channel", str(c, "id"), str(c, "title"));
    }

    private JsonObject messageJson(Req r, JsonObject m) {
        JsonObject o = new JsonObject();
        for (String k : List.of("id", "owner", "ownerDisplayId", "ownerDisplayName", "body", "chatChannelId")) o.add(k, m.get(k));
        o.addProperty("messageDate", StandInServer.time(m.get("messageDate")));
        o.add("context", channel(str(m, "chatChannelId")).get("siteId"));
        return entity(r, o, "chat-message", str(m, "id"), str(m, "id"));
    }

    // ---------------------------------------------------------------- pages

    private String portal(Req r, Session s) {
        StringBuilder top = new StringBuilder(), other = new StringBuilder();
        String mine = "";
        int favourites = 0;
        for (JsonObject site : sitesOf(s)) {
            boolean workspace = str(site, "id").startsWith("~");
            String link = "<a role=\"menuitem\" href=\"" + esc(siteHref(r, s, site)) + "\" title=\"" + esc(str(site, "title")) + "\"><span>" + esc(str(site, "title")) + "</span></a>";
            if (workspace || favourites++ < 3) top.append("<li class=\"Mrphs-sitesNav__menuitem\">").append(link).append("</li>\n");
            String entry = "<li class=\"fav-sites-entry" + (workspace ? " my-workspace" : "") + "\"><div class=\"fav-title\">" + link.replace(" role=\"menuitem\"", "") + "</div></li>\n";
            if (workspace) mine = entry;
            else other.append(entry);
        }
        other.append(mine); // the drawer lists every site, the workspace last
        return page(data.get("portalName").getAsString() + " : My Workspace : Home",
                "<div id=\"topnav_container\"><ul id=\"topnav\" role=\"menubar\">\n" + top + "</ul></div>\n"
                        + "<div id=\"otherSitesCategorWrap\"><div class=\"moresites-left-col\"><h3>Sites</h3><ul class=\"otherSitesCategorList\">\n" + other + "</ul></div></div>");
    }

    private void toolPage(Req r, Session s, String placementId) throws IOException {
        for (JsonObject site : sitesOf(s)) {
            for (JsonElement e : site.getAsJsonArray("pages")) {
                JsonObject page = e.getAsJsonObject();
                if (!str(page, "placementId").equals(placementId)) continue;
                StringBuilder b = new StringBuilder("<h2>" + esc(str(page, "title")) + "</h2>");
                if (page.has("source")) {
                    b.append("<iframe src=\"").append(esc(str(page, "source"))).append("\" width=\"100%\" height=\"600\"></iframe>");
                } else {
                    b.append("<p>").append(esc(str(site, "title"))).append("</p>");
                }
                r.html(200, page(data.get("portalName").getAsString() + " : " + str(site, "title") + " : " + str(page, "title"), b.toString()));
                return;
            }
        }
        r.html(404, page(data.get("portalName").getAsString() + " : Tool not found", "Tool not found"));
    }

    private String gateway(String message) {
        return page(data.get("portalName").getAsString() + " : Gateway : Welcome", (message == null ? "" : "<p class=\"alertMessage\">" + esc(message) + "</p>")
                + "<form method=\"post\" action=\"/portal/xlogin\"><input name=\"eid\"/><input name=\"pw\" type=\"password\"/><input type=\"submit\" name=\"submit\" value=\"Login\"/></form>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
    }

    // ---------------------------------------------------------------- helpers

    private JsonArray array(String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    private static JsonObject collection(String prefix, JsonArray list) {
        JsonObject o = new JsonObject();
        o.addProperty("entityPrefix", prefix);
        o.add(prefix + "_collection", list);
        return o;
    }

    private static JsonObject entity(Req r, JsonObject o, String prefix, String id, String title) {
        o.addProperty("entityReference", "/" + prefix + "/" + id);
        o.addProperty("entityURL", r.base() + "/direct/" + prefix + "/" + id);
        o.addProperty("entityId", id);
        o.addProperty("entityTitle", title);
        return o;
    }

    private static JsonObject timeJson(long time) {
        JsonObject o = new JsonObject();
        o.addProperty("display", display(time));
        o.addProperty("time", time);
        return o;
    }

    private static String display(long time) {
        return new SimpleDateFormat("MMM d, yyyy h:mm a").format(new Date(time));
    }

    static String str(JsonObject o, String k) {
        return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    static String encodePath(String path) {
        String[] segments = path.split("/", -1);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) b.append('/');
            b.append(URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20").replace("%7E", "~"));
        }
        return b.toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
