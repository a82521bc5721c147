/* Stand-in for the app's API server (not available): people search, friendships, contacts and invitations. */
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import stubserver.Req.ApiError;
import stubserver.State.User;

/** Finding people and the friendship steps between them. */
final class People {
    private final State st;

    People(State st) {
        this.st = st;
    }

    void register(Dispatcher d) {
        d.on("apisearch/people", this::search);
        d.on("apisearch/friend", this::friendsOf);
        d.on("apiuser/proposefriendship", this::propose);
        d.on("apiuser/acceptfriendship", this::accept);
        d.on("apiuser/denyfriendship", r -> {
            st.invites.remove(other(r).id + ">" + r.user.id);
            reply(r);
        });
        d.on("apiuser/cancelfriendship", r -> {
            st.invites.remove(r.user.id + ">" + other(r).id);
            reply(r);
        });
        d.on("apiuser/deletefromfriends", this::unfriend);
        d.on("apiuser/getpingofflist", this::pingoffList);
        d.on("apiuser/actionwithpingoff", this::pingoff);
        d.on("apiinvite/check", r -> contacts(r, importContacts(r), false));
        d.on("apiinvite/getsocialfriends", r -> contacts(r, importContacts(r), true));
        d.on("apiinvite/usersearchbycontacts", this::searchByContacts);
        d.on("apiinvite/twitterfirends", r -> contacts(r, networkUsers(r, "twitter"), false));
        d.on("apiinvite/facebookfirends", r -> contacts(r, networkUsers(r, "facebook"), false));
        d.on("apiinvite/getsocialfriendscontacts", this::contactDetails);
        d.on("apiinvite/sendinvitetousercontact", r -> invited(r, r.all("invitation_contacts", "contact_id").size()));
        d.on("apiinvite/invitesocnetuser", r -> invited(r, r.all("id").size()));
        d.on("apiinvite/invitesocialall", this::inviteAll);
        d.on("apiinvite", r -> invited(r, r.all("invitation").size()));
    }

    private User other(Req r) throws ApiError {
        User u = st.users.get(r.l("user_id", -1));
        if (u == null || u == r.user) {
            throw new ApiError(14, "No such user");
        }
        return u;
    }

    private static int age(String bday) {
        if (bday.length() < 4) {
            return -1;
        }
        return Calendar.getInstance().get(Calendar.YEAR) - Integer.parseInt(bday.substring(0, 4));
    }

    private void search(Req r) {
        User me = r.user;
        List<String> types = Arrays.asList(r.s("type", "all").split(","));
        String name = r.s("name", "").replace("*", "").trim().toLowerCase(), sex = r.s("sex", "");
        Set<Long> except = Accounts.idSet(r.s("except_ids"));
        double lat = r.d("lat", me.lat == null ? 0 : me.lat), lng = r.d("lng", me.lng == null ? 0 : me.lng);
        double dist = r.d("dist", 0);
        long ageFrom = r.l("age_from", 0), ageTo = r.l("age_to", 0);
        String state = r.s("state", "all");
        List<User> found = new ArrayList<>();
        int[] counts = new int[3];
        for (User u : st.users.values()) {
            String rel = st.relation(me, u);
            counts[0] += "friend".equals(rel) ? 1 : 0;
            counts[1] += "inv_me".equals(rel) ? 1 : 0;
            counts[2] += "inv_by_me".equals(rel) ? 1 : 0;
            boolean typeOk = types.contains("all") || types.contains(rel)
                || (types.contains("nofriend") || types.contains("no_my_contacts")) && "not_friend".equals(rel);
            boolean online = State.now() - u.posTime < 15 * 60000;
            int age = age(u.bday);
            if (u != me && typeOk && u.name().toLowerCase().contains(name) && (sex.isEmpty() || sex.equalsIgnoreCase(u.sex))
                    && !except.contains(u.id) && (ageFrom <= 0 || age >= ageFrom) && (ageTo <= 0 || age >= 0 && age <= ageTo)
                    && ("all".equals(state) || "online".equals(state) == online)
                    && (dist <= 0 || st.seesPosition(me, u) && State.distance(lat, lng, u.lat, u.lng) <= dist)) {
                found.add(u);
            }
        }
        if ("dist".equals(r.s("order"))) {
            found.sort(Comparator.comparingDouble(u -> st.seesPosition(me, u) ? State.distance(lat, lng, u.lat, u.lng) : Double.MAX_VALUE));
        } else if ("time".equals(r.s("order"))) {
            found.sort(Comparator.comparingLong(u -> -u.posTime));
        }
        r.out.leaf("friends_count", counts[0]).leaf("inv_me_count", counts[1]).leaf("inv_by_me_count", counts[2]);
        Render.people(r, found);
    }

    private void friendsOf(Req r) throws ApiError {
        User u = st.users.get(r.l("user_id", r.user.id));
        if (u == null) {
            throw new ApiError(14, "No such user");
        }
        List<User> found = new ArrayList<>();
        for (long id : u.friends) {
            found.add(st.users.get(id));
        }
        Render.people(r, found);
    }

    private void reply(Req r) throws ApiError {
        r.out.leaf("relation", st.relation(r.user, other(r)));
    }

    private void propose(Req r) throws ApiError {
        User u = other(r);
        String rel = st.relation(r.user, u);
        if ("friend".equals(rel) || "inv_by_me".equals(rel)) {
            throw new ApiError(17, "friend".equals(rel) ? u.name() + " is already your friend" : "You have already invited " + u.name());
        }
        if ("inv_me".equals(rel)) {
            accept(r);
            return;
        }
        ask(r.user, u);
        r.msg = "Friend request sent to " + u.name();
        reply(r);
    }

    private void ask(User from, User to) {
        st.invites.add(from.id + ">" + to.id);
        st.note(to, State.COUNT_FRIENDS, from.name() + " wants to be your friend", "user", from.id);
    }

    private void accept(Req r) throws ApiError {
        User u = other(r);
        if (!st.invites.contains(u.id + ">" + r.user.id)) {
            throw new ApiError(17, u.name() + " has not invited you");
        }
        st.befriend(r.user, u);
        st.event(State.FRIEND, r.user, null, u, null, null);
        st.note(u, State.COUNT_FRIENDS, r.user.name() + " accepted your friend request", "user", r.user.id);
        reply(r);
    }

    private void unfriend(Req r) throws ApiError {
        User u = other(r);
        r.user.friends.remove(u.id);
        u.friends.remove(r.user.id);
        reply(r);
    }

    private void pingoffList(Req r) {
        List<User> found = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u != r.user && (!"only_friends".equals(r.s("filter")) || r.user.friends.contains(u.id))) {
                found.add(u);
            }
        }
        Render.people(r, found);
    }

    private void pingoff(Req r) {
        for (Req.Node e : r.all("users", "user")) {
            long id = Long.parseLong(Req.text(e, "id").trim());
            if ("1".equals(Req.text(e, "pingoff"))) {
                r.user.pingoff.add(id);
            } else {
                r.user.pingoff.remove(id);
            }
        }
    }

    /** Stores the sent address book: id to {name, e-mails, phones}. */
    private List<String[]> importContacts(Req r) {
        List<String[]> sent = new ArrayList<>();
        for (Req.Node c : r.all("contact")) {
            String[] v = {Req.text(c, "name"), values(c, "emails", "email"), values(c, "phones", "phone"), Req.text(c, "id")};
            r.user.contacts.put(Long.parseLong(v[3].trim()), v);
            sent.add(v);
        }
        return sent;
    }

    private static String values(Req.Node c, String group, String item) {
        StringBuilder sb = new StringBuilder();
        for (Req.Node g : Req.children(c, group)) {
            for (Req.Node e : Req.children(g, item)) {
                String v = Req.text(e, "contact_value");
                sb.append(sb.length() > 0 ? "," : "").append(v != null ? v : e.text());
            }
        }
        return sb.toString();
    }

    private List<String[]> networkUsers(Req r, String net) {
        List<String[]> found = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u != r.user && u.social.containsKey(net)) {
                found.add(new String[] {u.name(), u.email, u.phone, String.valueOf(u.id)});
            }
        }
        return found;
    }

    /** Contacts that belong to registered users come as people, the rest as contacts to invite. */
    private void contacts(Req r, List<String[]> list, boolean social) {
        List<User> users = new ArrayList<>();
        List<String[]> rest = new ArrayList<>();
        for (String[] c : list) {
            User u = userOf(c);
            if (u != null && u != r.user && !users.contains(u)) {
                users.add(u);
            } else if (u == null) {
                rest.add(c);
            }
        }
        if (social) {
            for (String net : new String[] {"facebook", "vkontakte", "twitter"}) {
                if (r.flag("get_" + net)) {
                    for (String[] c : networkUsers(r, net)) {
                        User u = st.users.get(Long.parseLong(c[3]));
                        if (!users.contains(u)) {
                            users.add(u);
                        }
                    }
                }
            }
        }
        r.out.leaf("address_book_count_text", list.size() + " contacts").leaf("facebook_count_text", networkUsers(r, "facebook").size() + " friends")
            .leaf("vkontakte_count_text", networkUsers(r, "vkontakte").size() + " friends")
            .leaf("twitter_count_text", networkUsers(r, "twitter").size() + " friends").leaf("search_hint", "Name, e-mail or phone");
        r.list("people", users.size());
        for (User u : users) {
            Render.person(r, "person", u);
        }
        r.out.close();
        r.list("contacts", rest.size());
        for (String[] c : rest) {
            r.out.open("contact").leaf("id", c[3].trim()).leaf("full_name", c[0]);
            for (String e : c[1].split(",")) {
                r.out.leaf("email", e.isEmpty() ? null : e);
            }
            for (String p : c[2].split(",")) {
                r.out.leaf("phone", p.isEmpty() ? null : p);
            }
            r.out.leaf("relation", "not_friend").leaf("sort_group_id", 2)
                .leaf("show_more", (c[1] + "," + c[2]).replaceAll("^,+|,+$", "").split(",+").length > 1 ? 1 : 0).close();
        }
        r.out.close();
    }

    /** The registered user that one of the contact's e-mails or phones belongs to. */
    private User userOf(String[] c) {
        User u = null;
        for (String login : (c[1] + "," + c[2]).split(",")) {
            u = u == null && !login.isEmpty() ? st.userByLogin(login) : u;
        }
        return u;
    }

    /** "Add all" / "invite all": the users listed by the flags' sources who are not friends yet are asked, the other contacts invited. */
    private void inviteAll(Req r) {
        List<String[]> listed = new ArrayList<>(r.flag("get_address_book") ? r.user.contacts.values() : new ArrayList<>());
        for (String net : new String[] {"facebook", "vkontakte", "twitter"}) {
            listed.addAll(r.flag("get_" + net) ? networkUsers(r, net) : new ArrayList<>());
        }
        int n = 0;
        for (String[] c : listed) {
            User u = userOf(c);
            if (u == null || "not_friend".equals(st.relation(r.user, u))) {
                if (u != null) {
                    ask(r.user, u);
                }
                n++;
            }
        }
        invited(r, n);
    }

    private void searchByContacts(Req r) {
        String q = r.s("q", "").replace("*", "").trim().toLowerCase();
        List<String[]> found = new ArrayList<>();
        for (User u : st.users.values()) {
            if (u != r.user && (u.name() + " " + u.email + " " + u.phone).toLowerCase().contains(q)) {
                found.add(new String[] {u.name(), u.email, u.phone, String.valueOf(u.id)});
            }
        }
        for (String[] c : r.user.contacts.values()) {
            if (String.join(" ", c[0], c[1], c[2]).toLowerCase().contains(q)) {
                found.add(c);
            }
        }
        contacts(r, found, false);
    }

    private void contactDetails(Req r) throws ApiError {
        String[] c = r.user.contacts.get(r.l("id", -1));
        if (c == null) {
            throw new ApiError(14, "No such contact");
        }
        long id = Long.parseLong(c[3].trim());
        r.out.open("contact_details");
        List<String[]> details = new ArrayList<>();
        for (int g = 1; g <= 2; g++) {
            for (String v : c[g].split(",")) {
                if (!v.isEmpty()) {
                    details.add(new String[] {v, g == 1 ? "email" : "phone", String.valueOf(g)});
                }
            }
        }
        r.list("objects", details.size());
        for (int i = 0; i < details.size(); i++) {
            String[] d = details.get(i);
            r.out.open("contact_detail").leaf("contact_id", id * 100 + i).leaf("text", d[0]).leaf("contact_type", d[1])
                .leaf("contact_checkbox", 1).leaf("sort_group_id", d[2]).leaf("date_text", "").close();
        }
        r.out.close().open("sort_groups").open("group").leaf("id", 1).leaf("text", "E-mail").close()
            .open("group").leaf("id", 2).leaf("text", "Phone").close().close().close();
    }

    private void invited(Req r, int n) {
        st.invitations.add(r.user.id + ":" + r.action + ":" + n);
        r.msg = n == 1 ? "The invitation has been sent" : n + " invitations have been sent";
    }
}
