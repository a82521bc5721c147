/* Stand-in for the app's API server (not available): the web pages (/apihtml/...) and images (/images/...) the app opens. */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.State.Coupon;
import stubserver.State.Event;
import stubserver.State.Offer;
import stubserver.State.Place;
import stubserver.State.Task;
import stubserver.State.TaskDef;
import stubserver.State.User;

/** Plain HTML built from the current data; the viewer comes from the skey cookie or parameter, else the last login. */
final class Pages {
    private final State st;

    Pages(State st) {
        this.st = st;
    }

    /** @return the page, or null when there is none at this path */
    String page(String path, String query, String cookie, String base) {
        String[] seg = path.split("/");
        String name = seg.length > 2 ? seg[2] : "";
        long id = -1;
        try {
            id = seg.length > 3 ? Long.parseLong(seg[3]) : -1;
        } catch (NumberFormatException e) {
            id = -1;
        }
        String skey = param(query, "skey");
        if (skey == null && cookie != null) {
            for (String c : cookie.split(";")) {
                skey = c.trim().startsWith("skey=") ? c.trim().substring(5) : skey;
            }
        }
        Long uid = st.sessions.get(skey == null ? st.lastSkey : skey);
        User me = uid == null ? null : st.users.get(uid);
        User who = id >= 0 && st.users.containsKey(id) ? st.users.get(id) : me;
        StringBuilder b = new StringBuilder();
        switch (name) {
        case "agreement":
            return html("Users' agreement", "<p>By using the service you agree to share your check-ins, comments and photos with other users"
                + " according to your privacy settings.</p><p>Your position is shown only as your visibility setting allows.</p>");
        case "help":
            return html("Help", "<p>Check in at places around you, add new places, rate and comment on them.</p>"
                + "<p>Invite friends to follow their events. Check in where an offer is to get a coupon; complete tasks for bonus points.</p>");
        case "user_statistics":
            if (who == null) {
                return html("Statistics", "<p>Please log in.</p>");
            }
            int[] kinds = {State.CHECKIN, State.NEW_PLACE, State.COMMENT, State.PHOTO, State.RATING};
            String[] labels = {"Check-ins", "Places added", "Comments", "Photos", "Ratings"};
            b.append("<h2>").append(esc(who.name())).append("</h2><table>");
            for (int i = 0; i < kinds.length; i++) {
                row(b, labels[i], st.count(who, kinds[i]));
            }
            row(b, "Friends", who.friends.size());
            row(b, "Points", st.points(who));
            row(b, "Rank", State.RANKS[st.rank(who) - 1]);
            row(b, "Place in the rating", st.ratingPlace(who));
            row(b, "Badges", st.badges(who).size());
            return html("Statistics", b.append("</table>").toString());
        case "mobile_wallet":
            if (me == null) {
                return html("Wallet", "<p>Please log in.</p>");
            }
            b.append("<p>Balance: <b>").append(me.balance).append("</b></p><p>Bonus points: <b>").append(me.bonus).append("</b></p><h3>Coupons</h3><ul>");
            for (Coupon c : st.coupons.values()) {
                if (c.user == me.id && c.status == 1) {
                    b.append("<li><a href=\"").append(base).append("/apihtml/mobile_active/").append(c.id).append("\">")
                        .append(esc(st.offers.get(c.offer).title)).append("</a></li>");
                }
            }
            return html("Wallet", b.append("</ul>").toString());
        case "mobile_coupon":
        case "mobile_active": {
            Coupon c = st.coupons.get(id);
            if (c == null) {
                return null;
            }
            Offer o = st.offers.get(c.offer);
            Place p = st.places.get(o.place);
            b.append("<h2>").append(esc(o.title)).append("</h2><p>").append(esc(o.description)).append("</p><p>Discount: ")
                .append(o.discount).append("%</p><p>At ").append(esc(p.title)).append(", ").append(esc(p.address())).append("</p><p>Valid until ")
                .append(Render.dateText(c.created + o.days * 86400000L)).append("</p>");
            b.append(c.status == 1 ? "<p><a href=\"" + base + "/apihtml/mobile_buy_complete?coupon=" + c.id + "&amp;action=reload\">Use the coupon</a></p>"
                : "<p>This coupon has been used.</p>");
            return html("Coupon", b.toString());
        }
        case "mobile_buy_complete": {
            Coupon c = st.coupons.get(parseId(param(query, "coupon")));
            if (c == null) {
                return null;
            }
            c.status = 2;
            return html("Coupon used", "<p>Show this page to the staff: coupon no. " + c.id + " is used.</p><p><a href=\"gartador://ok\">Back</a></p>");
        }
        case "taskdescription": {
            Task t = st.tasks.get(id);
            if (t == null) {
                return null;
            }
            TaskDef d = st.taskDefs.get(t.def);
            return html(d.title, "<p>" + esc(d.description) + "</p><p>Done: " + st.progress(t) + "%</p><p><a href=\"" + base
                + "/apihtml/taskdescription/" + t.id + "?action=close_and_reload\">Back to the tasks</a></p>");
        }
        case "place": {
            Place p = st.places.get(id);
            if (p == null) {
                return null;
            }
            State.PlaceType t = st.types.get(p.type);
            b.append("<p>").append(t == null ? "" : esc(t.title)).append("</p><p>").append(esc(p.address())).append("</p><p>")
                .append(esc(p.about)).append("</p><table>");
            row(b, "Phone", esc(p.phone));
            row(b, "Opening hours", esc(p.worktime));
            row(b, "Average bill", esc(p.bill));
            row(b, "Site", esc(p.site));
            row(b, "Wi-Fi", p.wifi ? "yes" : "no");
            row(b, "Parking", esc(p.parking));
            row(b, "Rating", p.rating() + " (" + p.marks.size() + " votes)");
            row(b, "Check-ins", st.checkins(p));
            b.append("</table>");
            for (Offer o : st.offers.values()) {
                b.append(o.place == p.id ? "<p><b>Offer:</b> " + esc(o.title) + "</p>" : "");
            }
            for (State.Comment c : p.comments) {
                b.append("<p><i>").append(esc(st.users.get(c.user).name())).append(":</i> ").append(esc(c.text)).append("</p>");
            }
            return html(p.title, b.toString());
        }
        case "getuserranks":
            if (who == null) {
                return null;
            }
            b.append("<p>").append(esc(who.name())).append(": ").append(st.points(who)).append(" points</p><ol>");
            for (int i = 0; i < State.RANKS.length; i++) {
                String r = State.RANKS[i] + " (from " + State.RANK_POINTS[i] + " points)";
                b.append("<li>").append(st.rank(who) == i + 1 ? "<b>" + r + "</b>" : r).append("</li>");
            }
            return html("Ranks", b.append("</ol>").toString());
        case "getbadges":
            if (who == null) {
                return null;
            }
            List<String> badges = st.badges(who);
            b.append("<p>").append(esc(who.name())).append(" has ").append(badges.size()).append(" badges</p><ul>");
            for (String s : badges) {
                b.append("<li>").append(esc(s)).append("</li>");
            }
            return html("Badges", b.append("</ul>").toString());
        case "postcheckin":
        case "event_comment": {
            Event e = null;
            for (Event x : st.events) {
                e = x.id == id ? x : e;
            }
            if (e == null) {
                return null;
            }
            User u = st.users.get(e.user);
            Place p = st.places.get(e.place);
            User o = st.users.get(e.other);
            b.append("<p>").append(esc(u.name())).append(' ').append(State.VERBS[e.kind]).append(' ')
                .append(p != null ? esc(p.title) : o != null ? esc(o.name()) : "").append("</p>");
            if (e.text != null && !e.text.isEmpty()) {
                b.append("<p>\u201c").append(esc(e.text)).append("\u201d</p>");
            }
            b.append("<p>").append(Render.dateText(e.time)).append("</p><p>Points: ").append(st.points(u)).append(", rank: ")
                .append(State.RANKS[st.rank(u) - 1]).append("</p>");
            return html(name.equals("postcheckin") ? "Checked in" : "Event", b.toString());
        }
        case "mobile_offer":
        case "mobile_offers":
            for (Offer o : st.offers.values()) {
                Place p = st.places.get(o.place);
                if (id < 0 || o.place == id) {
                    b.append("<p><b>").append(esc(o.title)).append("</b> at ").append(esc(p.title)).append(": ").append(esc(o.description)).append("</p>");
                }
            }
            Place wished = st.places.get(id);
            if (wished != null) {
                b.append("<p>").append(wished.wishes.size()).append(" people want a discount here.</p>");
            }
            return html("Offers", b.length() == 0 ? "<p>No offers yet.</p>" : b.toString());
        case "twitterauth": {
            // the final address names the account, as the app reads it from there
            String tw = me == null ? "" : "@" + (me.first.isEmpty() ? "user" + me.id : me.first.toLowerCase());
            return redirect(base + "/apihtml/twitterfinal?ok&skey=" + (skey == null ? "" : skey) + "&login="
                + java.net.URLEncoder.encode(tw, java.nio.charset.StandardCharsets.UTF_8) + "&avatar=" + base + "/images/social/twitter.png");
        }
        case "twitterfinal":
            if (me != null && query != null && query.startsWith("ok")) {
                me.social.put("twitter", param(query, "login"));
            }
            return html("Twitter", "<p>Done.</p>");
        case "vkauth":
            String vk = param(query, "uid");
            return redirect(base + "/apihtml/vkfinal#access_token=" + st.token() + "&user_id=" + (vk == null ? "777001" : vk) + "&expires_in=86400");
        case "vkfinal":
            return html("VKontakte", "<p>Done.</p>");
        case "confirm_email":
            for (User u : st.users.values()) {
                if (u.emailToken != null && seg.length > 3 && u.emailToken.equals(seg[3])) {
                    u.email = u.confirmedEmail = u.newEmail;
                    u.newEmail = u.emailToken = null;
                    return html("E-mail confirmed", "<p>" + esc(u.email) + " is confirmed.</p>");
                }
            }
            return null;
        default:
            return null;
        }
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static String param(String query, String name) {
        if (query != null) {
            for (String kv : query.split("&")) {
                if (kv.startsWith(name + "=")) {
                    return java.net.URLDecoder.decode(kv.substring(name.length() + 1), java.nio.charset.StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static String esc(String s) {
        return Xml.esc(s == null ? "" : s);
    }

    private static void row(StringBuilder b, String label, Object value) {
        b.append("<tr><td>").append(label).append("</td><td><b>").append(value).append("</b></td></tr>");
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
            + "</title><style>body{font-family:sans-serif;margin:12px}td{padding:2px 8px}</style></head><body><h1>" + esc(title)
            + "</h1>" + body + "</body></html>";
    }

    private static String redirect(String url) {
        return "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url=" + esc(url) + "\"></head><body><a href=\""
            + esc(url) + "\">Continue</a></body></html>";
    }

    /** A small square in a colour taken from the path, for images nobody uploaded. */
    static byte[] placeholder(String path) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(20, 20, 24, 24);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
