/*
 * Declares, once, the tree of tag names that the response parser recognises, with the processor
 * descriptor attached to each tag. The chain starts at the gartador root and puts most tags under
 * response. Later lines start again from the root for activity, notifications, additional_info,
 * initial_pack and _alyem_. The same name can carry different descriptors at different positions.
 * For example, user has no descriptor directly under response but gets UserProcessor under
 * comment, and place appears under places, under response and under photo. The finished descriptor
 * is built during class initialisation.
 */
package ru.gartador.response.parser;

import ru.gartador.response.parser.processor.AdditionalInfoProcessor;
import ru.gartador.response.parser.processor.AlbumProcessor;
import ru.gartador.response.parser.processor.BalanceProcessor;
import ru.gartador.response.parser.processor.CommentProcessor;
import ru.gartador.response.parser.processor.ConstantsProcessor;
import ru.gartador.response.parser.processor.ContactDetailsProcessor;
import ru.gartador.response.parser.processor.ContactProcessor;
import ru.gartador.response.parser.processor.CouponProcessor;
import ru.gartador.response.parser.processor.DashboardProcessor;
import ru.gartador.response.parser.processor.ElementProcessor;
import ru.gartador.response.parser.processor.EventProcessor;
import ru.gartador.response.parser.processor.EventTypeProcessor;
import ru.gartador.response.parser.processor.IamHereProcessor;
import ru.gartador.response.parser.processor.LinkProcessor;
import ru.gartador.response.parser.processor.LocationProcessor;
import ru.gartador.response.parser.processor.NotificationCountersProcessor;
import ru.gartador.response.parser.processor.NotificationSettingsProcessor;
import ru.gartador.response.parser.processor.PhotoProcessor;
import ru.gartador.response.parser.processor.PlaceProcessor;
import ru.gartador.response.parser.processor.PlaceTypeProcessor;
import ru.gartador.response.parser.processor.ResponseProcessor;
import ru.gartador.response.parser.processor.SGroupProcessor;
import ru.gartador.response.parser.processor.SocialConnectionProcessor;
import ru.gartador.response.parser.processor.SortGroupsProcessor;
import ru.gartador.response.parser.processor.TaskProcessor;
import ru.gartador.response.parser.processor.UserNotificationProcessor;
import ru.gartador.response.parser.processor.UserProcessor;

/**
 * Non-instantiable holder whose only member is package-private, so only classes in this package
 * can reach PARSER_DESCRIPTION.
 */
final class Description {
    /**
     * The private constructor blocks instances; everything here is static.
     */
    private Description() {
    }

    /**
     * Each chain walks down with element or list and climbs back with up, to or toGartador, so
     * every line must end at the level the next line expects.
     */
    static final ElementProcessor.Descriptor PARSER_DESCRIPTION = new ElementProcessor.DescriptorBuilder()
            .gartador()
            .element("response", ResponseProcessor.DESCRIPTOR).element("email", ResponseProcessor.AuthInfoMailProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("comments").element("comment", CommentProcessor.DESCRIPTOR).element("user", UserProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("visitors", UserProcessor.VisitorsProcessor.DESCRIPTOR).element("person", UserProcessor.DESCRIPTOR).up()
            .element("sort_groups", SortGroupsProcessor.DESCRIPTOR).element("group", SGroupProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("iamhere", IamHereProcessor.DESCRIPTOR).element("nearest").to(ResponseProcessor.DESCRIPTOR)
            .list("place_types").element("place_type", PlaceTypeProcessor.DESCRIPTOR).element("place_subtypes").element("place_subtype", PlaceTypeProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("location", LocationProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("places").element("place", PlaceProcessor.DESCRIPTOR).element("legend", PlaceProcessor.LegendProcessor.DESCRIPTOR).element("user", UserProcessor.DESCRIPTOR).to(PlaceProcessor.DESCRIPTOR).element("meetings").element("meeting", PlaceProcessor.MeetingsProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("person", UserProcessor.DESCRIPTOR).element("social").element("twitter", SocialConnectionProcessor.TWITTER_DESCRIPTOR).up().element("facebook", SocialConnectionProcessor.FACEBOOK_DESCRIPTOR).up().element("livejournal", SocialConnectionProcessor.LIVEJOURNAL_DESCRIPTOR).up().element("vkontakte", SocialConnectionProcessor.VKONTAKTE_DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("people").element("person", UserProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("user").element("person", UserProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("place", PlaceProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("events").element("event", EventProcessor.DESCRIPTOR).element("user", UserProcessor.DESCRIPTOR).to(EventProcessor.DESCRIPTOR)
            .element("action", EventProcessor.EventActionProcessor.DESCRIPTOR).element("description", EventProcessor.EventCommentProcessor.DESCRIPTOR)
            .element("object", EventProcessor.EventDescriptionProcessor.DESCRIPTOR).up().element("additional_object", EventProcessor.EventDescriptionProcessor.DESCRIPTOR).to(EventProcessor.EventActionProcessor.DESCRIPTOR)
            .element("links").element("link", LinkProcessor.DESCRIPTOR).to(EventProcessor.EventActionProcessor.DESCRIPTOR)
            .element("images").element("image", EventProcessor.ImagesProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("users").element("user", UserProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("meetings").element("meeting", PlaceProcessor.MeetingsProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("event_types").element("event_type", EventTypeProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("coupons").element("coupon", CouponProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("tasks").element("task", TaskProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("gallery").element("photo", PhotoProcessor.DESCRIPTOR).element("author", UserProcessor.DESCRIPTOR).up().element("place", PlaceProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("albums").element("album", AlbumProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .list("contacts").element("contact", ContactProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("contact_details").list("objects").element("contact_detail", ContactDetailsProcessor.DESCRIPTOR).up().up()
            .element("sort_groups", SortGroupsProcessor.DESCRIPTOR).element("group", SGroupProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("invitations")
            .toGartador().element("activity", NotificationCountersProcessor.DESCRIPTOR)
            .notifications("notifications").element("notification", UserNotificationProcessor.DESCRIPTOR).list("links").element("link", LinkProcessor.DESCRIPTOR).toGartador()
            .element("additional_info", AdditionalInfoProcessor.DESCRIPTOR).element("balance", BalanceProcessor.DESCRIPTOR).toGartador().element("initial_pack")
            .element("dashboard", DashboardProcessor.DESCRIPTOR).element("head", DashboardProcessor.HeadProcessor.DESCRIPTOR).up().element("main").element("button", DashboardProcessor.DashboardButtonsProcessor.DESCRIPTOR).to(DashboardProcessor.DESCRIPTOR).up()
            .element("constants", ConstantsProcessor.DESCRIPTOR).to(ResponseProcessor.DESCRIPTOR)
            .element("notification_settings").list("objects").element("notification_type", NotificationSettingsProcessor.DESCRIPTOR).up().up()
            .element("sort_groups", SortGroupsProcessor.DESCRIPTOR).element("group", SGroupProcessor.DESCRIPTOR).toGartador()
            .list("_alyem_").element("sort_groups", SortGroupsProcessor.DESCRIPTOR).element("group", SGroupProcessor.DESCRIPTOR)
            .build();
}
