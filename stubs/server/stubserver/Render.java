/* Stand-in for the app's API server (not available): writes people, places, events and the rest as the app's parsers read them. */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubserver.State.Album;
import stubserver.State.Comment;
import stubserver.State.Coupon;
import stubserver.State.Event;
import stubserver.State.Offer;
import stubserver.State.Photo;
import stubserver.State.Place;
import stubserver.State.PlaceType;
import stubserver.State.Task;
import stubserver.State.TaskDef;
import stubserver.State.User;

/** Element sets of protocol.md section 2.3, written for the viewer r.user. */
final class Render {
    private Render() {
    }

    static String date(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(new Date(ms));
    }

    static String dateText(long ms) {
        return new SimpleDateFormat("d MMM yyyy HH:mm", Locale.US).format(new Date(ms));
    }

    static String ago(long ms) {
        long min = Math.max(0, (State.now() - ms) / 60000);
        return min < 1 ? "just now" : min < 60 ? min + " min ago" : min < 1440 ? min / 60 + " h ago" : min / 1440 + " d ago";
    }

    static String avatar(Req r, User u) {
        return u.avatar != null ? r.base + u.avatar : r.base + "/images/avatar/" + u.id + ".png";
    }

    static String distText(double m) {
        return m < 1000 ? Math.round(m) + " m" : String.format(Locale.US, "%.1f km", m / 1000);
    }

    static void person(Req r, String tag, User u) {
        r.out.open(tag);
        personFields(r, u);
        r.out.close();
    }

    /** PERSON values without a wrapper (LOGIN writes them flat into the response). */
    static void personFields(Req r, User u) {
        State st = r.st;
        User v = r.user;
        boolean close = v == u || v != null && v.friends.contains(u.id);
        int rank = st.rank(u);
        Xml x = r.out.leaf("user_id", u.id).leaf("full_name", u.name()).leaf("first_name", u.first).leaf("last_name", u.last)
            .leaf("sex", u.sex).leaf("birth_date", u.bday).leaf("about", u.about)
            .leaf("imglink", avatar(r, u)).leaf("imglink44", avatar(r, u)).leaf("imglink160", avatar(r, u))
            .leaf("imglink_original", avatar(r, u)).leaf("gmap_icon", avatar(r, u))
            .leaf("rank_id", rank).leaf("ranks_count", State.RANKS.length).leaf("rank_title", State.RANKS[rank - 1])
            .leaf("rank_icon", r.base + "/images/rank/" + rank + ".png").leaf("rank_url", r.base + "/apihtml/getuserranks/" + u.id)
            .leaf("ranks_link", r.base + "/apihtml/getuserranks/" + u.id).leaf("rating_score", st.points(u))
            .leaf("rating_place", st.ratingPlace(u)).leaf("badge_count", st.badges(u).size())
            .leaf("badge_link", r.base + "/apihtml/getbadges/" + u.id).leaf("checkin_count", st.count(u, State.CHECKIN))
            .leaf("checkin_text", st.count(u, State.CHECKIN) + " check-ins").leaf("photos_count", photos(st, u))
            .leaf("friends_count", u.friends.size()).leaf("relation", st.relation(v, u)).leaf("visibility_status", u.visibility)
            .leaf("user_status_text", u.status).leaf("ping_off", v != null && v.pingoff.contains(u.id) ? 1 : 0)
            .leaf("avatar_photo_album_id", u.avatarAlbum);
        Event said = null;
        for (Event e : st.events) {
            said = e.kind == State.STATUS && e.user == u.id ? e : said;
        }
        x.leaf("user_status_event_html", said == null ? null : r.base + "/apihtml/event_comment/" + said.id);
        if (close) {
            x.leaf("email", u.email).leaf("phone", u.phone).leaf("site", u.site).leaf("blog", u.blog).leaf("skype", u.skype)
                .leaf("icq", u.icq).leaf("twitter", u.social.get("twitter")).leaf("livejournal", u.social.get("livejournal"))
                .leaf("vkontakte", u.social.get("vkontakte"));
        }
        if (v == u) {
            x.leaf("balance", u.balance).leaf("bonus_balance", u.bonus);
            if (u.newEmail != null) {
                x.leaf("email_message", "Waiting for confirmation of " + u.newEmail);
            }
            if (u.newPhone != null) {
                x.leaf("phone_message", "Waiting for confirmation of " + u.newPhone);
            }
        }
        if (st.seesPosition(v, u)) {
            x.leaf("lat", u.lat).leaf("lng", u.lng).leaf("address", u.address).leaf("postime_ago_text", ago(u.posTime));
            if (v != null && v != u && v.lat != null) {
                double d = State.distance(v.lat, v.lng, u.lat, u.lng);
                x.leaf("distance", Math.round(d)).leaf("distance_text", distText(d));
            }
        } else {
            x.leaf("address_hidden", 1);
        }
    }

    static int photos(State st, User u) {
        int n = 0;
        for (Photo p : st.photos.values()) {
            n += p.user == u.id && p.album != 0 ? 1 : 0;
        }
        return n;
    }

    static int photos(State st, Place pl) {
        int n = 0;
        for (Photo p : st.photos.values()) {
            n += p.place == pl.id ? 1 : 0;
        }
        return n;
    }

    static void place(Req r, String tag, Place p, double[] from) {
        State st = r.st;
        User v = r.user;
        PlaceType leaf = st.types.get(p.type);
        PlaceType top = leaf != null && leaf.parent != 0 ? st.types.get(leaf.parent) : leaf;
        long last = 0;
        for (Event e : st.events) {
            last = e.kind == State.CHECKIN && e.place == p.id ? e.time : last;
        }
        Xml x = r.out.open(tag).leaf("place_id", p.id).leaf("type_id", top == null ? 0 : top.id)
            .leaf("type_title", top == null ? "" : top.title).leaf("subtype_title", leaf == null ? "" : leaf.title)
            .leaf("title", p.title).leaf("lat", p.lat).leaf("lng", p.lng).leaf("rating", p.rating())
            .leaf("user_rating", v != null && p.marks.containsKey(v.id) ? p.marks.get(v.id) : 0)
            .leaf("user_rating_total_count", p.marks.size())
            .leaf("image", r.base + "/images/place/" + p.id + ".png").leaf("image_original", r.base + "/images/place/" + p.id + ".png")
            .leaf("logo", r.base + "/images/place/" + p.id + ".png").leaf("type_logo", r.base + "/images/type/" + p.type + ".png")
            .leaf("details_url", r.base + "/apihtml/place/" + p.id).leaf("description_url", r.base + "/apihtml/place/" + p.id)
            .leaf("avg_bill", p.bill).leaf("wifi", p.wifi ? 1 : 0).leaf("worktime", p.worktime).leaf("descr", p.about)
            .leaf("addr_country", p.country).leaf("addr_city", p.city).leaf("addr_street", p.street).leaf("address", p.address())
            .leaf("creation_dt", date(p.created)).leaf("creation_dt_text", dateText(p.created))
            .leaf("comment_count", p.comments.size()).leaf("photos_count", photos(st, p)).leaf("checkin_count", st.checkins(p))
            .leaf("users_count", st.visitors(p).size()).leaf("visitors_count", st.visitors(p).size())
            .leaf("can_checkin_now", 1).leaf("is_visited", v != null && v.visited.contains(p.id) ? 1 : 0)
            .leaf("is_checkined", v != null && st.visitors(p).contains(v.id) ? 1 : 0)
            .leaf("is_offer_wishes", v != null && p.wishes.contains(v.id) ? 1 : 0).leaf("offer_wishes_counter", p.wishes.size())
            .leaf("show_offer_wishes_html", st.hasOffer(p) ? 0 : 1).leaf("icons_url", r.base + "/images/icons/place" + p.id + ".png");
        if (last != 0) {
            x.leaf("last_checkin_dt", date(last)).leaf("last_checkin_dt_text", ago(last));
        }
        if (from != null) {
            double d = State.distance(from[0], from[1], p.lat, p.lng);
            x.leaf("distance", Math.round(d)).leaf("distance_text", distText(d));
        }
        if (st.hasOffer(p)) {
            for (Offer o : st.offers.values()) {
                if (o.place == p.id) {
                    x.leaf("offer_text", o.title).leaf("offer_url", r.base + "/apihtml/mobile_offer/" + p.id);
                    break;
                }
            }
        } else {
            // the discount button's text, as the offer wishes reply gives it
            x.leaf("offer_text", p.wishes.isEmpty() ? "I want a discount here" : p.wishes.size() + " people want a discount here");
        }
        // "we recommend nearby": another place with an offer within 200 m
        for (Offer o : st.offers.values()) {
            Place q = st.places.get(o.place);
            if (q != p && State.distance(p.lat, p.lng, q.lat, q.lng) <= 200) {
                x.leaf("is_recommended", 1).leaf("recommended_url", r.base + "/apihtml/mobile_offer/" + q.id)
                    .leaf("special_nearby_url", r.base + "/apihtml/place/" + q.id);
                break;
            }
        }
        // the legend: whoever checked in here most, else an invitation to become it
        Map<Long, Integer> counts = new HashMap<>();
        User legend = null;
        for (Event e : st.events) {
            if (e.kind == State.CHECKIN && e.place == p.id) {
                counts.merge(e.user, 1, Integer::sum);
                if (legend == null || counts.get(e.user) > counts.get(legend.id)) {
                    legend = st.users.get(e.user);
                }
            }
        }
        x.open("legend");
        if (legend != null) {
            r.out.open("user");
            personFields(r, legend);
            r.out.close();
        } else {
            r.out.leaf("message", "Check in here to become the legend of the place").leaf("url", r.base + "/apihtml/place/" + p.id)
                .leaf("icon", r.base + "/images/rank/1.png");
        }
        r.out.close();
        int planned = 0;
        if (v != null) {
            for (State.Meeting m : st.meetings) {
                if (m.user == v.id && m.place == p.id) {
                    if (planned++ == 0) {
                        x.open("meetings");
                    }
                    meeting(r, m);
                }
            }
        }
        if (planned > 0) {
            x.close();
        }
        x.leaf("meeting_count", planned).close();
    }

    static void meeting(Req r, State.Meeting m) {
        r.out.open("meeting").leaf("id", m.id).leaf("description", m.description).leaf("datetime", date(m.when * 1000))
            .leaf("datetime_text", dateText(m.when * 1000)).leaf("time", new SimpleDateFormat("HH:mm", Locale.US).format(new Date(m.when * 1000)))
            .leaf("highlight_time", m.when * 1000 - State.now() < 86400000L ? 1 : 0).close();
    }

    static void event(Req r, Event e) {
        State st = r.st;
        User u = st.users.get(e.user);
        Place p = st.places.get(e.place);
        User o = st.users.get(e.other);
        Xml x = r.out.open("event").leaf("event_id", e.id).leaf("comments_count_text", "0 comments").leaf("has_comments", 0);
        if (p != null) {
            x.leaf("lat", p.lat).leaf("lng", p.lng);
        }
        person(r, "user", u);
        x.open("action").leaf("using_os_type_text", "via Android").leaf("datetime", date(e.time)).leaf("datetime_text", ago(e.time));
        x.open("description").leaf("comment", e.kind == State.STATUS || e.kind == State.CHECKIN || e.kind == State.COMMENT ? e.text : "");
        x.open("object").leaf("before_message", State.VERBS[e.kind]);
        if (p != null) {
            x.leaf("type", "place").leaf("title", p.title);
        } else if (o != null) {
            x.leaf("type", "user").leaf("title", o.name());
        }
        x.close().close().open("links");
        if (p != null) {
            link(r, "place", "gartador://place/profile/" + p.id, r.base + "/images/place/" + p.id + ".png", p.id);
        }
        if (o != null) {
            link(r, "user", "gartador://user/profile/" + o.id, avatar(r, o), o.id);
        }
        x.close();
        Photo ph = st.photos.get(e.photo);
        if (ph != null) {
            x.open("images").open("image").leaf("imglink", r.base + ph.image).leaf("width", 160).leaf("height", 120).close().close();
        }
        x.close().close();
    }

    static void link(Req r, String object, String url, String avatar, long id) {
        r.out.open("link").leaf("object_name", object).leaf("object_url", url).leaf("avatar44", avatar).leaf("object_id", id).close();
    }

    static void comment(Req r, Place p, Comment c) {
        User u = r.st.users.get(c.user);
        r.out.open("comment").leaf("id", c.id).leaf("create_time", date(c.time)).leaf("create_time_text", ago(c.time))
            .leaf("text", c.text).leaf("user_rating", p.marks.getOrDefault(c.user, 0)).leaf("is_nice", 0);
        person(r, "user", u);
        r.out.close();
    }

    static void photo(Req r, Photo ph) {
        User u = r.st.users.get(ph.user);
        r.out.open("photo").leaf("id", ph.id).leaf("can_edit", r.user == u ? 1 : 0).leaf("title", ph.title)
            .leaf("description", ph.description).leaf("image", r.base + ph.image).leaf("image_original", r.base + ph.image)
            .leaf("image_preview", r.base + ph.image).leaf("comments_count", 0).leaf("create_date", date(ph.time))
            .leaf("create_date_text", dateText(ph.time)).leaf("is_nice", 0);
        if (ph.place != 0) {
            r.out.leaf("place_id", ph.place);
        }
        person(r, "author", u);
        Place p = r.st.places.get(ph.place);
        if (p != null) {
            place(r, "place", p, null);
        }
        r.out.close();
    }

    static void album(Req r, Album a) {
        Photo cover = null;
        int n = 0;
        for (Photo p : r.st.photos.values()) {
            if (p.album == a.id) {
                cover = p;
                n++;
            }
        }
        boolean own = r.user != null && r.user.id == a.user;
        r.out.open("album").leaf("id", a.id).leaf("title", a.title).leaf("description", a.description).leaf("privacy", a.privacy)
            .leaf("privacy_text", a.privacy == 0 ? "Only me" : a.privacy == 10 ? "Friends" : "Everyone").leaf("photo_count", n)
            .leaf("create_date", date(a.created)).leaf("create_date_text", dateText(a.created)).leaf("update_date", date(a.updated))
            .leaf("update_date_text", dateText(a.updated)).leaf("photo", cover == null ? r.base + "/images/album/" + a.id + ".png" : r.base + cover.image)
            .leaf("can_upload_photo", own ? 1 : 0).leaf("can_edit_photo", own ? 1 : 0).close();
    }

    static void coupon(Req r, Coupon c) {
        Offer o = r.st.offers.get(c.offer);
        Place p = r.st.places.get(o.place);
        long exp = c.created + o.days * 86400000L;
        r.out.open("coupon").leaf("id", c.id).leaf("offer_id", o.id).leaf("title", o.title).leaf("description", o.description)
            .leaf("variation_title", o.discount + "% off").leaf("discount", o.discount).leaf("status", c.status)
            .leaf("bonus_icon", r.base + "/images/bonus/" + o.id + ".png").leaf("bonus_icon_width", 44).leaf("bonus_icon_height", 44)
            .leaf("expiration_datetime", date(exp)).leaf("expiration_datetime_text", "until " + dateText(exp))
            .leaf("image", r.base + "/images/place/" + p.id + ".png")
            .leaf("url", r.base + (c.status == 1 ? "/apihtml/mobile_active/" : "/apihtml/mobile_coupon/") + c.id)
            .leaf("lat", p.lat).leaf("lng", p.lng).leaf("sort_group_id", c.status).leaf("place_title", p.title)
            .leaf("provider_text", p.title + ", " + p.address()).close();
    }

    static void task(Req r, Task t) {
        TaskDef d = r.st.taskDefs.get(t.def);
        r.out.open("task").leaf("id", t.id).leaf("task_id", d.id).leaf("title", d.title).leaf("description_small", d.description)
            .leaf("description_url", r.base + "/apihtml/taskdescription/" + t.id).leaf("icons_url", r.base + "/images/task/" + d.id + ".png")
            .leaf("completed_percentage", r.st.progress(t)).leaf("sort_group_id", t.done == 0 ? 1 : 2).leaf("type", t.done == 0 ? 0 : 2).close();
    }

    /** A place type, with its subtypes when asked. */
    static void placeType(Req r, String tag, PlaceType t, boolean subtypes) {
        r.out.open(tag).leaf("id", t.id).leaf("parent_id", t.parent).leaf("title", t.title).leaf("keywords", t.keywords)
            .leaf("icon", r.base + "/images/type/" + t.id + ".png");
        if (subtypes) {
            r.out.open("place_subtypes");
            for (PlaceType s : r.st.types.values()) {
                if (s.parent == t.id) {
                    placeType(r, "place_subtype", s, false);
                }
            }
            r.out.close();
        }
        r.out.close();
    }

    static void people(Req r, List<User> all) {
        r.list("people", all.size());
        for (User u : r.page(all)) {
            person(r, "person", u);
        }
        r.out.close();
    }
}
