/* Stand-in for the app's API server (not available): the event feeds and their filters. */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stubserver.Req.ApiError;
import stubserver.State.Event;
import stubserver.State.Place;
import stubserver.State.User;

/** Feeds of friends, places, a user, a place and the neighbourhood, newest first. */
final class Events {
    static final double NEAR = 5000;
    private final State st;

    Events(State st) {
        this.st = st;
    }

    void register(Dispatcher d) {
        d.on("apievents/getfriendsandplaceseventlist", r -> feed(r, friendsAndPlaces(r)));
        d.on("apievents/geteventlist", r -> feed(r, e -> true));
        d.on("apievents/getnearevents", r -> feed(r, near(r)));
        d.on("apievents/getuserevents", r -> {
            long id = r.l("user_id", r.user.id);
            feed(r, e -> e.user == id);
        });
        d.on("apievents/getplaceevents", r -> {
            long id = r.l("place_id", -1);
            feed(r, e -> e.place == id);
        });
        d.on("apievents/eventscount", this::count);
        d.on("apievents/geteventtypes", this::types);
        d.on("apievents/actionwithtypeblacklist", this::updateTypes);
    }

    private Predicate<Event> friendsAndPlaces(Req r) throws ApiError {
        User u = st.users.get(r.l("user_id", r.user.id));
        if (u == null) {
            throw new ApiError(14, "No such user");
        }
        long filter = r.l("filter_type", 0);
        Predicate<Event> friends = e -> e.user == u.id || u.friends.contains(e.user);
        Predicate<Event> places = e -> e.place != 0 && (u.visited.contains(e.place) || st.visitors(st.places.get(e.place)).contains(u.id));
        return filter == 1 ? friends : filter == 2 ? places : friends.or(places);
    }

    private Predicate<Event> near(Req r) {
        User u = r.user;
        double lat = r.d("lat", u.lat == null ? 55.7474 : u.lat), lng = r.d("lng", u.lng == null ? 37.6227 : u.lng);
        return e -> {
            Place p = st.places.get(e.place);
            return p != null && State.distance(lat, lng, p.lat, p.lng) <= NEAR;
        };
    }

    private List<Event> select(Req r, Predicate<Event> which) {
        User v = r.user;
        boolean pingoff = r.flag("use_user_ping_off"), black = r.flag("use_event_types_black_list");
        List<Event> found = new ArrayList<>();
        for (int i = st.events.size() - 1; i >= 0; i--) {
            Event e = st.events.get(i);
            if (which.test(e) && !(pingoff && v.pingoff.contains(e.user)) && !(black && v.blackTypes.contains((long) e.kind))) {
                found.add(e);
            }
        }
        return found;
    }

    private void feed(Req r, Predicate<Event> which) {
        List<Event> found = select(r, which);
        r.out.leaf("timestamp", State.now() / 1000);
        r.list("events", found.size());
        for (Event e : r.page(found)) {
            Render.event(r, e);
        }
        r.out.close();
    }

    private void count(Req r) throws ApiError {
        long since = r.l("timestamp", 0) * 1000;
        int n = 0;
        for (Event e : select(r, friendsAndPlaces(r))) {
            n += e.time > since ? 1 : 0;
        }
        r.out.leaf("time", State.now() / 1000).leaf("event_count", n);
    }

    private void types(Req r) {
        r.list("event_types", st.eventTypes.size());
        st.eventTypes.forEach((id, title) -> r.out.open("event_type").leaf("id", id).leaf("title", title)
            .leaf("state", r.user.blackTypes.contains(id) ? 0 : 1).close());
        r.out.close();
    }

    private void updateTypes(Req r) {
        for (Req.Node e : r.all("event_types", "event_type")) {
            long id = Long.parseLong(Req.text(e, "id").trim());
            if ("1".equals(Req.text(e, "state"))) {
                r.user.blackTypes.remove(id);
            } else {
                r.user.blackTypes.add(id);
            }
        }
    }
}
