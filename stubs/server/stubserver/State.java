/* Stand-in for the app's API server (not available): the in-memory data that requests read and change, seeded from seed.txt. */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** All server data; every access runs under the lock of this object (see ApiServer). */
final class State {
    static final int CHECKIN = 1, COMMENT = 2, NEW_PLACE = 3, FRIEND = 4, PHOTO = 5, STATUS = 6, MEETING = 7, RATING = 8;
    static final String[] VERBS = {"", "checked in at", "left a comment at", "added a new place", "is now friends with",
        "added a photo at", "changed status", "plans to visit", "rated"};
    static final String[] KINDS = {"", "checkin", "comment", "place", "friend", "photo", "status", "meeting", "rating"};
    static final int[] RANK_POINTS = {0, 50, 150, 400, 1000};
    static final String[] RANKS = {"Newcomer", "Explorer", "Regular", "Local", "Guru"};
    /** Dashboard counter indexes (1-based) that notifications bump. */
    static final int COUNT_FRIENDS = 5, COUNT_COUPONS = 7, COUNT_TASKS = 8;

    static final class User {
        long id, avatarAlbum, lastCheckin, posTime;
        String email = "", phone = "", pwd = "", first = "", last = "", sex = "", bday = "", site = "", blog = "",
            skype = "", icq = "", about = "", status = "", visibility = "visible", address = "", avatar;
        String newEmail, newPhone, phoneCode, emailToken, confirmedEmail;
        Double lat, lng;
        int balance, bonus;
        final Map<String, String> social = new HashMap<>();
        final Set<Long> friends = new LinkedHashSet<>(), pingoff = new HashSet<>(), blackTypes = new HashSet<>(),
            visited = new LinkedHashSet<>(), emailOn = new HashSet<>(), pushOn = new HashSet<>();
        final Map<Long, String[]> contacts = new LinkedHashMap<>();
        final List<String[]> notes = new ArrayList<>();
        final int[] counters = new int[9];

        String name() {
            return (first + " " + last).trim();
        }
    }

    static final class PlaceType {
        long id, parent;
        String title, keywords;
    }

    static final class Place {
        long id, type, creator, created;
        String title, country = "", city = "", street = "", phone = "", about = "", site = "", bill = "", worktime = "", parking = "";
        double lat, lng;
        boolean wifi;
        final Map<Long, Integer> marks = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();
        final Set<Long> wishes = new LinkedHashSet<>();

        String address() {
            return street.isEmpty() ? city : city.isEmpty() ? street : street + ", " + city;
        }

        int rating() {
            int sum = 0;
            for (int m : marks.values()) {
                sum += m;
            }
            return marks.isEmpty() ? 0 : Math.round((float) sum / marks.size());
        }
    }

    static final class Comment {
        long id, user, time;
        String text;
    }

    static final class Meeting {
        long id, user, place, when;
        String description;
    }

    static final class Event {
        long id, user, place, other, photo, time;
        int kind;
        String text;
    }

    static final class Album {
        long id, user, created, updated;
        String title, description;
        int privacy;
    }

    static final class Photo {
        long id, user, album, place, time;
        String title, description, image;
    }

    static final class Offer {
        long id, place;
        String title, description;
        int discount, days;
    }

    static final class Coupon {
        long id, user, offer, created;
        int status;
    }

    static final class TaskDef {
        long id;
        String title, description;
        int kind, goal;
    }

    static final class Task {
        long id, user, def, done;
        int base;
        boolean hidden;
    }

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, PlaceType> types = new LinkedHashMap<>();
    final Map<Long, Place> places = new LinkedHashMap<>();
    final List<Event> events = new ArrayList<>();
    final List<Meeting> meetings = new ArrayList<>();
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<Long, Photo> photos = new LinkedHashMap<>();
    final Map<Long, Offer> offers = new LinkedHashMap<>();
    final Map<Long, Coupon> coupons = new LinkedHashMap<>();
    final Map<Long, TaskDef> taskDefs = new LinkedHashMap<>();
    final Map<Long, Task> tasks = new LinkedHashMap<>();
    final Map<Long, String> eventTypes = new LinkedHashMap<>();
    /** Notification types: id to {type, title, group}; groups: id to title. */
    final Map<Long, String[]> notifyTypes = new LinkedHashMap<>();
    final Map<Long, String> notifyGroups = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    /** Sessions to sign out with their message, on their next request. */
    final Map<String, String> signouts = new HashMap<>();
    final Map<String, byte[]> images = new HashMap<>();
    /** Invitations to friendship, as "from>to". */
    final Set<String> invites = new HashSet<>();
    final List<String> feedback = new ArrayList<>();
    final List<String> invitations = new ArrayList<>();
    String lastSkey;
    private long seq = 1000;
    private final SecureRandom random = new SecureRandom();

    long next() {
        return ++seq;
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    String token() {
        return String.format("%016x%016x", random.nextLong(), random.nextLong());
    }

    String code() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    // ---- look-ups ----

    User userByLogin(String login) {
        String digits = login.replaceAll("[^0-9]", "");
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(login) || !digits.isEmpty() && !login.contains("@")
                    && u.phone.replaceAll("[^0-9]", "").equals(digits)) {
                return u;
            }
        }
        return null;
    }

    User userBySocial(String net, String id) {
        for (User u : users.values()) {
            if (id.equals(u.social.get(net))) {
                return u;
            }
        }
        return null;
    }

    String relation(User viewer, User u) {
        if (viewer == null || viewer == u) {
            return "";
        }
        if (viewer.friends.contains(u.id)) {
            return "friend";
        }
        if (invites.contains(viewer.id + ">" + u.id)) {
            return "inv_by_me";
        }
        return invites.contains(u.id + ">" + viewer.id) ? "inv_me" : "not_friend";
    }

    /** Whether the viewer may see where u is. */
    boolean seesPosition(User viewer, User u) {
        return u.lat != null && (viewer == u || "visible".equals(u.visibility)
                || "friends".equals(u.visibility) && viewer != null && viewer.friends.contains(u.id));
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    Place nearest(double lat, double lng) {
        Place best = null;
        for (Place p : places.values()) {
            if (best == null || distance(lat, lng, p.lat, p.lng) < distance(lat, lng, best.lat, best.lng)) {
                best = p;
            }
        }
        return best;
    }

    int count(User u, int kind) {
        int n = 0;
        for (Event e : events) {
            if (e.kind == kind && (e.user == u.id || kind == FRIEND && e.other == u.id)) {
                n++;
            }
        }
        return n;
    }

    int checkins(Place p) {
        int n = 0;
        for (Event e : events) {
            if (e.kind == CHECKIN && e.place == p.id) {
                n++;
            }
        }
        return n;
    }

    Set<Long> visitors(Place p) {
        Set<Long> r = new LinkedHashSet<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (e.kind == CHECKIN && e.place == p.id) {
                r.add(e.user);
            }
        }
        return r;
    }

    int points(User u) {
        return 10 * count(u, CHECKIN) + 5 * count(u, COMMENT) + 20 * count(u, NEW_PLACE) + 5 * count(u, PHOTO);
    }

    int rank(User u) {
        int p = points(u), r = 0;
        while (r + 1 < RANK_POINTS.length && p >= RANK_POINTS[r + 1]) {
            r++;
        }
        return r + 1;
    }

    int ratingPlace(User u) {
        int p = points(u), place = 1;
        for (User o : users.values()) {
            if (points(o) > p) {
                place++;
            }
        }
        return place;
    }

    /** Badge titles earned so far. */
    List<String> badges(User u) {
        List<String> b = new ArrayList<>();
        int[][] rules = {{CHECKIN, 1}, {CHECKIN, 10}, {COMMENT, 3}, {NEW_PLACE, 1}, {PHOTO, 3}, {FRIEND, 3}};
        String[] titles = {"First check-in", "Regular guest", "Critic", "Pioneer", "Photographer", "Friendly"};
        for (int i = 0; i < rules.length; i++) {
            if (count(u, rules[i][0]) >= rules[i][1]) {
                b.add(titles[i]);
            }
        }
        return b;
    }

    int progress(Task t) {
        TaskDef d = taskDefs.get(t.def);
        return Math.min(100, Math.max(0, (count(users.get(t.user), d.kind) - t.base) * 100 / Math.max(1, d.goal)));
    }

    boolean hasOffer(Place p) {
        for (Offer o : offers.values()) {
            if (o.place == p.id) {
                return true;
            }
        }
        return false;
    }

    // ---- changes ----

    User addUser(long id, String email, String phone, String pwdMd5, String first, String last, String sex) {
        User u = new User();
        u.id = id;
        u.email = email;
        u.phone = phone;
        u.pwd = pwdMd5;
        u.first = first;
        u.last = last;
        u.sex = sex;
        u.bonus = 10;
        Album a = addAlbum(u, "Avatars", "Profile pictures", 20);
        u.avatarAlbum = a.id;
        users.put(u.id, u);
        for (Long n : notifyTypes.keySet()) {
            u.emailOn.add(n);
            u.pushOn.add(n);
        }
        return u;
    }

    Album addAlbum(User u, String title, String description, int privacy) {
        Album a = new Album();
        a.id = next();
        a.user = u.id;
        a.title = title;
        a.description = description;
        a.privacy = privacy;
        a.created = a.updated = now();
        albums.put(a.id, a);
        return a;
    }

    String login(User u) {
        String k = token();
        sessions.put(k, u.id);
        lastSkey = k;
        return k;
    }

    void note(User to, int counter, String text, String object, long objectId) {
        to.notes.add(new String[] {text, object, String.valueOf(objectId)});
        if (counter > 0) {
            to.counters[counter - 1]++;
        }
    }

    /** Records what a user did; feeds read these, tasks and coupons follow from them. */
    Event event(int kind, User u, Place p, User other, String text, Photo photo) {
        Event e = new Event();
        e.id = next();
        e.kind = kind;
        e.user = u.id;
        e.place = p == null ? 0 : p.id;
        e.other = other == null ? 0 : other.id;
        e.photo = photo == null ? 0 : photo.id;
        e.text = text;
        e.time = now();
        events.add(e);
        for (Task t : tasks.values()) {
            if (t.done == 0 && (t.user == u.id || other != null && t.user == other.id) && progress(t) >= 100) {
                t.done = now();
                User owner = users.get(t.user);
                owner.bonus += 10;
                note(owner, COUNT_TASKS, "Task completed: " + taskDefs.get(t.def).title, "task", t.id);
            }
        }
        return e;
    }

    Event checkin(User u, Place p, String text) {
        u.lastCheckin = now();
        u.lat = p.lat;
        u.lng = p.lng;
        u.address = p.address();
        u.posTime = now();
        for (Offer o : offers.values()) {
            if (o.place == p.id && couponOf(u, o) == null) {
                Coupon c = addCoupon(u, o, 1);
                note(u, COUNT_COUPONS, "You got a coupon: " + o.title, "coupon", c.id);
            }
        }
        return event(CHECKIN, u, p, null, text, null);
    }

    Coupon couponOf(User u, Offer o) {
        for (Coupon c : coupons.values()) {
            if (c.user == u.id && c.offer == o.id) {
                return c;
            }
        }
        return null;
    }

    Coupon addCoupon(User u, Offer o, int status) {
        Coupon c = new Coupon();
        c.id = next();
        c.user = u.id;
        c.offer = o.id;
        c.status = status;
        c.created = now();
        coupons.put(c.id, c);
        return c;
    }

    Task addTask(User u, TaskDef d) {
        Task t = new Task();
        t.id = next();
        t.user = u.id;
        t.def = d.id;
        t.base = count(u, d.kind);
        tasks.put(t.id, t);
        return t;
    }

    /** Keeps uploaded bytes under the photo's image path, served back by ApiServer. */
    Photo addPhoto(User u, long album, Place p, String title, String description, byte[] jpeg) {
        Photo ph = new Photo();
        ph.id = next();
        ph.user = u.id;
        ph.album = album;
        ph.place = p == null ? 0 : p.id;
        ph.title = title;
        ph.description = description;
        ph.time = now();
        ph.image = "/images/photo/" + ph.id + ".jpg";
        images.put(ph.image, jpeg);
        photos.put(ph.id, ph);
        Album a = albums.get(album);
        if (a != null) {
            a.updated = ph.time;
            if (a.id == u.avatarAlbum) {
                u.avatar = ph.image;
            }
        }
        return ph;
    }

    void befriend(User a, User b) {
        invites.remove(a.id + ">" + b.id);
        invites.remove(b.id + ">" + a.id);
        a.friends.add(b.id);
        b.friends.add(a.id);
    }

    // ---- seed ----

    /** Reads stubs/server/seed.txt from the working directory, else seed.txt from the class path. */
    void seed() throws IOException {
        File f = new File("stubs/server/seed.txt");
        InputStream in = f.isFile() ? new FileInputStream(f) : State.class.getResourceAsStream("/seed.txt");
        if (in == null) {
            throw new IOException("seed.txt not found");
        }
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    seedLine(line.split("\\|", -1));
                }
            }
        }
    }

    private void seedLine(String[] f) {
        switch (f[0]) {
        case "type": {
            PlaceType t = new PlaceType();
            t.id = Long.parseLong(f[1]);
            t.parent = Long.parseLong(f[2]);
            t.title = f[3];
            t.keywords = f[4];
            types.put(t.id, t);
            break;
        }
        case "eventtype":
            eventTypes.put(Long.parseLong(f[1]), f[2]);
            break;
        case "notifygroup":
            notifyGroups.put(Long.parseLong(f[1]), f[2]);
            break;
        case "notify":
            notifyTypes.put(Long.parseLong(f[1]), new String[] {f[2], f[3], f[4]});
            break;
        case "user": {
            User u = addUser(Long.parseLong(f[1]), f[2], f[3], md5(f[4]), f[5], f[6], f[7]);
            u.bday = f[8];
            u.lat = Double.valueOf(f[9]);
            u.lng = Double.valueOf(f[10]);
            u.posTime = now();
            u.balance = Integer.parseInt(f[11]);
            u.bonus = Integer.parseInt(f[12]);
            u.status = f[13];
            break;
        }
        case "place": {
            Place p = new Place();
            p.id = Long.parseLong(f[1]);
            p.type = Long.parseLong(f[2]);
            p.title = f[3];
            p.lat = Double.parseDouble(f[4]);
            p.lng = Double.parseDouble(f[5]);
            p.country = f[6];
            p.city = f[7];
            p.street = f[8];
            p.phone = f[9];
            p.about = f[10];
            p.bill = f[11];
            p.wifi = "1".equals(f[12]);
            p.worktime = f[13];
            p.creator = Long.parseLong(f[14]);
            p.created = now();
            places.put(p.id, p);
            break;
        }
        case "offer": {
            Offer o = new Offer();
            o.id = Long.parseLong(f[1]);
            o.place = Long.parseLong(f[2]);
            o.title = f[3];
            o.description = f[4];
            o.discount = Integer.parseInt(f[5]);
            o.days = Integer.parseInt(f[6]);
            offers.put(o.id, o);
            break;
        }
        case "coupon":
            addCoupon(users.get(Long.parseLong(f[1])), offers.get(Long.parseLong(f[2])), Integer.parseInt(f[3]));
            break;
        case "taskdef": {
            TaskDef d = new TaskDef();
            d.id = Long.parseLong(f[1]);
            d.title = f[2];
            d.description = f[3];
            d.kind = java.util.Arrays.asList(KINDS).indexOf(f[4]);
            d.goal = Integer.parseInt(f[5]);
            taskDefs.put(d.id, d);
            break;
        }
        case "task":
            addTask(users.get(Long.parseLong(f[1])), taskDefs.get(Long.parseLong(f[2]))).base = 0;
            break;
        case "friends":
            befriend(users.get(Long.parseLong(f[1])), users.get(Long.parseLong(f[2])));
            break;
        case "checkin": {
            User u = users.get(Long.parseLong(f[1]));
            Event e = checkin(u, places.get(Long.parseLong(f[2])), f[3]);
            e.time -= 3600000;
            u.lastCheckin = e.time;
            break;
        }
        case "comment": {
            Place p = places.get(Long.parseLong(f[2]));
            Comment c = new Comment();
            c.id = next();
            c.user = Long.parseLong(f[1]);
            c.text = f[3];
            c.time = now();
            p.comments.add(c);
            event(COMMENT, users.get(c.user), p, null, c.text, null);
            break;
        }
        default:
            throw new IllegalArgumentException("Unknown seed line: " + String.join("|", f));
        }
    }
}
