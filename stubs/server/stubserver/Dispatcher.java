/* Stand-in for the app's API server (not available): routes each request by type/action and wraps the reply. */
package stubserver;

import java.util.HashMap;
import java.util.Map;

/** Handlers by "type/action"; checks the session, writes the envelope, activity, balance and init pack. */
final class Dispatcher {
    interface Handler {
        void handle(Req r) throws Req.ApiError;
    }

    static final String DASHBOARD_VERSION = "stub-dash-1", CONSTANTS_VERSION = "stub-const-1";
    static final int NO_SESSION = 10, UNKNOWN = 1;

    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Boolean> open = new HashMap<>();

    Dispatcher(State st) {
        new Accounts(st).register(this);
        new Places(st).register(this);
        new People(st).register(this);
        new Events(st).register(this);
        new Photos(st).register(this);
        new Misc(st).register(this);
    }

    /** A handler that needs a logged-in user. */
    void on(String key, Handler h) {
        handlers.put(key, h);
    }

    /** A handler that also answers without a session. */
    void anon(String key, Handler h) {
        handlers.put(key, h);
        open.put(key, true);
    }

    String handle(Req r) {
        String key = r.action.isEmpty() ? r.type : r.type + "/" + r.action;
        Long uid = r.skey == null ? null : r.st.sessions.get(r.skey);
        r.user = uid == null ? null : r.st.users.get(uid);
        try {
            Handler h = handlers.get(key);
            if (h == null) {
                throw new Req.ApiError(UNKNOWN, "Unknown request " + key);
            }
            if (r.user == null && !open.containsKey(key)) {
                throw new Req.ApiError(NO_SESSION, "Your session has expired, please log in again");
            }
            h.handle(r);
        } catch (Req.ApiError e) {
            return error(r, e.code, e.getMessage());
        } catch (RuntimeException e) {
            return error(r, 2, "Server error: " + e);
        }
        Xml x = new Xml().raw("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gartador><response id=\"" + r.id + "\">")
            .leaf("error_code", r.code).leaf("msg", r.msg).leaf("error_show", r.msg == null ? 0 : 1).raw(r.out.toString()).raw("</response>");
        State.User u = r.user;
        if (u != null) {
            activity(r, x, u);
            x.open("additional_info").leaf("new_email", u.confirmedEmail);
            u.confirmedEmail = null;
            String signout = r.st.signouts.remove(r.skey);
            if (signout != null) {
                r.st.sessions.remove(r.skey);
                x.leaf("force_signout", 1).leaf("force_signout_message", signout);
            }
            x.open("balance").leaf("main_balance", u.balance).leaf("bonus_balance", u.bonus).close().close();
        }
        initPack(r, x);
        return x.raw("</gartador>").toString();
    }

    private static String error(Req r, int code, String msg) {
        return new Xml().raw("<?xml version=\"1.0\" encoding=\"UTF-8\"?><gartador><response id=\"" + r.id + "\">")
            .leaf("error_code", code).leaf("error_string", msg).leaf("error_show", 1).raw("</response></gartador>").toString();
    }

    /** Counters and notifications gathered since the last reply; each is sent once. */
    private void activity(Req r, Xml x, State.User u) {
        x.open("activity");
        for (int i = 0; i < u.counters.length; i++) {
            if (u.counters[i] > 0) {
                x.leaf("dashboard_counters_index_" + (i + 1), u.counters[i]);
                u.counters[i] = 0;
            }
        }
        if (!u.notes.isEmpty()) {
            x.open("notifications").leaf("count", u.notes.size()).leaf("limit", u.notes.size()).leaf("offset", 0);
            for (String[] n : u.notes) {
                long now = State.now();
                // a task or coupon opens from its page
                String page = n[1].equals("task") ? "/apihtml/taskdescription/" : n[1].equals("coupon") ? "/apihtml/mobile_active/" : null;
                x.open("notification").leaf("type", 0).leaf("text", n[0]).leaf("create_datetime", Render.date(now))
                    .leaf("expiration_datetime", Render.date(now + 7 * 86400000L)).leaf("no_cloud", 0)
                    .open("links").open("link").leaf("object_name", n[1]).leaf("object_url", page == null ? null : r.base + page + n[2])
                    .leaf("object_id", n[2]).close().close().close();
            }
            x.close();
            u.notes.clear();
        }
        x.close();
    }

    /** Dashboard and constants, when the client's cached versions (sent with the platform values) differ. */
    private void initPack(Req r, Xml x) {
        String dv = r.s("dashboard_version_id"), cv = r.s("constants_version_id");
        boolean dash = dv != null && !DASHBOARD_VERSION.equals(dv), consts = cv != null && !CONSTANTS_VERSION.equals(cv);
        if (!dash && !consts) {
            return;
        }
        x.open("initial_pack");
        if (dash) {
            x.open("dashboard").leaf("version_id", DASHBOARD_VERSION).open("head").leaf("show", 1).leaf("type", "button")
                .leaf("title", "Check in here").leaf("link", "gartador://checkin/places").leaf("color", "3A8EE6")
                .leaf("color_grad", "1F5FA8").leaf("width", 0).leaf("height", 0).close().open("main");
            String[][] buttons = {{"checkin", "Check in", "checkin/places"}, {"events", "Friends", "events/friend_events"},
                {"around", "Around me", "events/around_events"}, {"places", "Places", "places/search"},
                {"friends", "My friends", "friends/friends"}, {"profile", "Profile", "user/profile"},
                {"coupons", "Coupons", "offers/active"}, {"tasks", "Tasks", "tasks/tasks"}, {"statistics", "Statistics", "statistics"}};
            for (int i = 0; i < buttons.length; i++) {
                x.open("button").leaf("index", i + 1).leaf("name", buttons[i][0]).leaf("title", buttons[i][1])
                    .leaf("link", "gartador://" + buttons[i][2]).leaf("icon", r.base + "/images/dash/" + buttons[i][0] + ".png").close();
            }
            x.close().close();
        }
        if (consts) {
            x.open("constants").leaf("version_id", CONSTANTS_VERSION).leaf("location_time", 300).leaf("autorefresh_action_interval", 60)
                .leaf("autorefresh_location_interval", 300).leaf("place_type_cache_time", 86400).leaf("user_avatar_cache_time", 3600)
                .leaf("place_avatar_cache_time", 86400).leaf("event_preview_cache_time", 3600).leaf("location_interval", 300)
                .leaf("notifications_amount", 20).leaf("map_minimal_scale", 10).leaf("map_standart_scale", 15)
                .leaf("satellite_minimal_scale", 10).leaf("satellite_standart_scale", 16).leaf("reading_speed", 15)
                .leaf("reading_gap", 2).close();
        }
        x.close();
    }
}
