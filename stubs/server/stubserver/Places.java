/* Stand-in for the app's API server (not available): place types, places, check-ins, comments, ratings and visits. */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import stubserver.Req.ApiError;
import stubserver.State.Comment;
import stubserver.State.Event;
import stubserver.State.Meeting;
import stubserver.State.Place;
import stubserver.State.PlaceType;
import stubserver.State.User;

/** Place search and everything done at a place. */
final class Places {
    static final long CHECKIN_PAUSE = 60000;
    private final State st;

    Places(State st) {
        this.st = st;
    }

    void register(Dispatcher d) {
        d.on("apisearch/place_types", this::types);
        d.on("apisearch/place_types_for_add_and_location", this::typesAndLocation);
        d.on("apilocation/getlocbycoords", r -> location(r, false));
        d.on("apisearch/places", this::search);
        d.on("apisearch/place_check_in", this::forCheckin);
        d.on("apiuser/myplaces", this::userPlaces);
        d.on("apiplace/add", this::add);
        d.on("apiplace/checkin", this::checkin);
        d.on("apiplace/addcomment", this::addComment);
        d.on("apiplace/comments", this::comments);
        d.on("apiplace/rate", this::rate);
        d.on("apiplace/mark_visited", r -> r.user.visited.add(place(r).id));
        d.on("apiplace/unmark_visited", r -> r.user.visited.remove(place(r).id));
        d.on("apiplace/add_offer_wishes", r -> wish(r, true));
        d.on("apiplace/remove_offer_wishes", r -> wish(r, false));
        d.on("apiplace/create_meeting", this::createMeeting);
        d.on("apiplace/get_user_meetings", this::meetings);
        d.on("apiplace/visitors_group", this::visitors);
    }

    Place place(Req r) throws ApiError {
        Place p = st.places.get(r.l("place_id", -1));
        if (p == null) {
            throw new ApiError(14, "No such place");
        }
        return p;
    }

    /** The request's position, else the user's last one. */
    private double[] from(Req r) {
        double lat = r.d("lat", Double.NaN), lng = r.d("lng", Double.NaN);
        if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
            return new double[] {lat, lng};
        }
        return r.user.lat == null ? null : new double[] {r.user.lat, r.user.lng};
    }

    private boolean matches(Place p, String q) {
        PlaceType t = st.types.get(p.type);
        StringBuilder text = new StringBuilder(p.title).append(' ').append(p.address()).append(' ').append(p.about);
        for (; t != null; t = st.types.get(t.parent)) {
            text.append(' ').append(t.title).append(' ').append(t.keywords);
        }
        return text.toString().toLowerCase().contains(q);
    }

    private void places(Req r, List<Place> found, double[] from) {
        if (from != null) {
            found.sort(Comparator.comparingDouble(p -> State.distance(from[0], from[1], p.lat, p.lng)));
        }
        r.list("places", found.size());
        for (Place p : r.page(found)) {
            Render.place(r, "place", p, from);
        }
        r.out.close();
    }

    private void types(Req r) {
        String q = r.s("q", "").replace("*", "").trim().toLowerCase();
        Set<Long> except = Accounts.idSet(r.s("except_ids"));
        List<PlaceType> found = new ArrayList<>();
        for (PlaceType t : st.types.values()) {
            boolean hit = q.isEmpty() ? t.parent == 0 : (t.title + " " + t.keywords).toLowerCase().contains(q);
            if (hit && !except.contains(t.id) && (!r.flag("with_coupon") || typeHasOffer(t))) {
                found.add(t);
            }
        }
        r.list("place_types", found.size());
        for (PlaceType t : r.page(found)) {
            Render.placeType(r, "place_type", t, q.isEmpty());
        }
        r.out.close();
    }

    private boolean typeHasOffer(PlaceType t) {
        for (Place p : st.places.values()) {
            PlaceType pt = st.types.get(p.type);
            if (st.hasOffer(p) && pt != null && (pt.id == t.id || pt.parent == t.id)) {
                return true;
            }
        }
        return false;
    }

    private void typesAndLocation(Req r) {
        r.out.open("place_types");
        for (PlaceType t : st.types.values()) {
            if (t.parent == 0) {
                Render.placeType(r, "place_type", t, r.flag("subtypes"));
            }
        }
        r.out.close();
        location(r, true);
    }

    /** Reverse geocoding stand-in: the address of the nearest place. */
    private void location(Req r, boolean wrapped) {
        double lat = r.d("lat", 55.7474), lng = r.d("lng", 37.6227);
        Place p = st.nearest(lat, lng);
        if (wrapped) {
            r.out.open("location");
        }
        r.out.leaf("lat", lat).leaf("lng", lng).leaf("country", p == null ? "" : p.country).leaf("city", p == null ? "" : p.city)
            .leaf("street", p == null ? "" : p.street).leaf("home", "").leaf("metro", "");
        if (wrapped) {
            r.out.close();
        }
    }

    private void search(Req r) throws ApiError {
        long one = r.l("place_id", -1);
        if (one >= 0 && !st.places.containsKey(one)) {
            throw new ApiError(14, "No such place");
        }
        String q = r.s("q", "").replace("*", "").trim().toLowerCase();
        Set<Long> typeIds = Accounts.idSet(r.s("place_type"));
        double[] from = from(r);
        double dist = r.d("dist", 0);
        List<Place> found = new ArrayList<>();
        for (Place p : st.places.values()) {
            PlaceType t = st.types.get(p.type);
            boolean friends = false;
            for (long v : st.visitors(p)) {
                friends |= r.user.friends.contains(v);
            }
            if ((one < 0 || p.id == one) && (q.isEmpty() || matches(p, q))
                    && (typeIds.isEmpty() || typeIds.contains(p.type) || t != null && typeIds.contains(t.parent))
                    && (dist <= 0 || from == null || State.distance(from[0], from[1], p.lat, p.lng) <= dist)
                    && (!r.flag("with_coupon") || st.hasOffer(p)) && (!r.flag("friends_places_only") || friends)) {
                found.add(p);
            }
        }
        if (r.user.address != null) {
            r.out.leaf("user_address", r.user.address);
        }
        r.out.leaf("offer_show", 1);
        places(r, found, from);
    }

    private void forCheckin(Req r) {
        if (State.now() - r.user.lastCheckin < CHECKIN_PAUSE) {
            r.code = 40;
            r.msg = "You have just checked in. The next check-in is possible in a minute.";
        }
        if (r.user.address != null) {
            r.out.leaf("user_address", r.user.address);
        }
        places(r, new ArrayList<>(st.places.values()), from(r));
    }

    private void userPlaces(Req r) throws ApiError {
        User u = st.users.get(r.l("user_id", r.user.id));
        if (u == null) {
            throw new ApiError(14, "No such user");
        }
        int select = (int) r.l("select", 1);
        String q = r.s("search_string", "").toLowerCase();
        List<Place> created = new ArrayList<>(), planned = new ArrayList<>(), visited = new ArrayList<>();
        for (Place p : st.places.values()) {
            boolean meets = false;
            for (Meeting m : st.meetings) {
                meets |= m.user == u.id && m.place == p.id;
            }
            boolean been = u.visited.contains(p.id) || st.visitors(p).contains(u.id), hit = q.isEmpty() || matches(p, q);
            if ((p.creator == u.id || been) && hit) {
                created.add(p);
            }
            if (meets && hit) {
                planned.add(p);
            }
            if (been && hit) {
                visited.add(p);
            }
        }
        int own = 0;
        for (Place p : st.places.values()) {
            own += p.creator == u.id ? 1 : 0;
        }
        r.out.leaf("created_count", own).leaf("checkin_visited_count", visited.size()).leaf("meeting_count", planned.size());
        places(r, select == 2 ? planned : select == 3 ? visited : created, from(r));
    }

    private void add(Req r) throws ApiError {
        String title = r.need("title");
        double lat = r.d("lat", Double.NaN), lng = r.d("lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            throw new ApiError(3, "The place needs a position");
        }
        for (Place o : st.places.values()) {
            if (o.title.equalsIgnoreCase(title) && State.distance(lat, lng, o.lat, o.lng) < 100) {
                throw new ApiError(44, "This place is already here: " + o.title);
            }
        }
        long type = r.l("subtype_id", 0) > 0 ? r.l("subtype_id", 0) : r.l("type_id", 0);
        if (!st.types.containsKey(type)) {
            throw new ApiError(3, "Choose a type for the place");
        }
        if (r.l("subtype_id", 0) <= 0 && !r.s("subtype_text", "").isEmpty()) {
            PlaceType t = new PlaceType();
            t.id = st.next();
            t.parent = type;
            t.title = r.s("subtype_text", "");
            t.keywords = t.title.toLowerCase();
            st.types.put(t.id, t);
            type = t.id;
        }
        Place p = new Place();
        p.id = st.next();
        p.type = type;
        p.title = title;
        p.lat = lat;
        p.lng = lng;
        p.country = r.s("country", "");
        p.city = r.s("city", "");
        p.street = r.s("street", "");
        p.phone = r.s("phone", "");
        p.about = r.s("about", "");
        p.site = r.s("site_url", "");
        p.bill = r.s("avg_bill", "");
        p.wifi = r.flag("wifi");
        p.parking = r.s("parking_lot", "");
        p.creator = r.user.id;
        p.created = State.now();
        long mark = r.l("mark", 0);
        if (mark >= 1 && mark <= 5) {
            p.marks.put(r.user.id, (int) mark);
        }
        st.places.put(p.id, p);
        st.event(State.NEW_PLACE, r.user, p, null, null, null);
        r.out.leaf("place_id", p.id).leaf("text", "The place \"" + title + "\" has been added").leaf("url", r.base + "/apihtml/place/" + p.id);
    }

    private void checkin(Req r) throws ApiError {
        Place p = place(r);
        User u = r.user;
        for (int i = st.events.size() - 1; i >= 0; i--) {
            Event e = st.events.get(i);
            if (e.kind == State.CHECKIN && e.user == u.id && e.place == p.id && State.now() - e.time < CHECKIN_PAUSE) {
                throw new ApiError(40, "You have just checked in here");
            }
        }
        String text = r.s("text", "");
        if (r.flag("offer_wishes")) {
            p.wishes.add(u.id);
        }
        Event e = st.checkin(u, p, text);
        byte[] jpeg = r.files.get("place_photo");
        if (jpeg != null) {
            State.Photo ph = st.addPhoto(u, 0, p, p.title, text, jpeg);
            e.photo = ph.id;
        }
        r.out.leaf("url", r.base + "/apihtml/postcheckin/" + e.id).leaf("text", "You checked in at " + p.title + ". +10 points");
        Render.place(r, "place", p, from(r));
    }

    private void addComment(Req r) throws ApiError {
        Place p = place(r);
        Comment c = new Comment();
        c.id = st.next();
        c.user = r.user.id;
        c.text = r.need("text");
        c.time = State.now();
        p.comments.add(c);
        st.event(State.COMMENT, r.user, p, null, c.text, null);
        r.out.leaf("comments_count", p.comments.size());
    }

    private void comments(Req r) throws ApiError {
        Place p = place(r);
        List<Comment> all = new ArrayList<>(p.comments);
        java.util.Collections.reverse(all);
        r.list("comments", all.size());
        for (Comment c : r.page(all)) {
            Render.comment(r, p, c);
        }
        r.out.close();
    }

    private void rate(Req r) throws ApiError {
        Place p = place(r);
        long mark = r.l("mark", 0);
        if (mark < 1 || mark > 5) {
            throw new ApiError(3, "The mark must be 1 to 5");
        }
        p.marks.put(r.user.id, (int) mark);
        st.event(State.RATING, r.user, p, null, String.valueOf(mark), null);
        r.out.leaf("rating", p.rating()).leaf("total_votes_count", p.marks.size());
    }

    private void wish(Req r, boolean add) throws ApiError {
        Place p = place(r);
        if (add) {
            p.wishes.add(r.user.id);
        } else {
            p.wishes.remove(r.user.id);
        }
        r.out.leaf("offer_wishes_counter", p.wishes.size()).leaf("text", p.wishes.size() + " people want a discount here");
    }

    private void createMeeting(Req r) throws ApiError {
        Place p = place(r);
        Meeting m = new Meeting();
        m.id = st.next();
        m.user = r.user.id;
        m.place = p.id;
        m.when = r.l("datetime", State.now() / 1000);
        m.description = r.s("description", "");
        st.meetings.add(m);
        st.event(State.MEETING, r.user, p, null, m.description, null);
        int n = 0;
        for (Meeting o : st.meetings) {
            n += o.place == p.id && o.user == r.user.id ? 1 : 0;
        }
        r.out.leaf("place_meeting_count", n);
    }

    private void meetings(Req r) {
        long place = r.l("place_id", -1);
        List<Meeting> mine = new ArrayList<>();
        for (Meeting m : st.meetings) {
            if (m.user == r.user.id && (place < 0 || m.place == place)) {
                mine.add(m);
            }
        }
        r.list("meetings", mine.size());
        for (Meeting m : r.page(mine)) {
            Render.meeting(r, m);
        }
        r.out.close();
    }

    private void visitors(Req r) throws ApiError {
        Place p = place(r);
        List<User> friends = new ArrayList<>(), others = new ArrayList<>();
        for (long id : st.visitors(p)) {
            User u = st.users.get(id);
            (r.user.friends.contains(id) ? friends : others).add(u);
        }
        List<User> all = new ArrayList<>(friends);
        all.addAll(others);
        r.list("visitors", all.size());
        r.out.leaf("other_text", all.isEmpty() ? "Nobody has checked in here yet" : null);
        for (User u : r.page(all)) {
            r.out.open("person");
            Render.personFields(r, u);
            r.out.leaf("sort_group_id", friends.contains(u) ? 1 : 2).leaf("dt_text", "visited").close();
        }
        r.out.open("sort_groups").open("group").leaf("id", 1).leaf("text", "Friends").leaf("element_count", friends.size()).close()
            .open("group").leaf("id", 2).leaf("text", "Other visitors").leaf("element_count", others.size()).close().close().close();
    }
}
