/*
 * Gathers the UserNotification objects posted by child processors into one list and counts those
 * whose type is not 1. It passes both to the parent through defineNotifications.
 */
package ru.gartador.response.parser.processor;

import java.util.ArrayList;

import ru.gartador.data.UserNotification;
import ru.gartador.response.parser.ParserContext;

public class NotificationsProcessor extends ListProcessor {
    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public ElementProcessor createProcessor() {
            return new NotificationsProcessor();
        }
    };

    ArrayList<UserNotification> notifications = new ArrayList<UserNotification>();
    /**
     * Separate from ListProcessor's private count, which still holds the parsed response count.
     */
    int count = 0;

    @Override
    public ParserContext childContext() {
        return new ParserContext() {
            @Override
            public void postData(Object data) {
                if (data instanceof UserNotification) {
                    UserNotification n = (UserNotification)data;
                    notifications.add(n);
                    if (n.getType()!=1) {
                        ++count;
                    }
                }
            }

            @Override
            public String toString() {
                return "ChildNotificationsContext[" + notifications.size() + "]";
            }
        };
    }

    @Override
    public void syncData() {
        // ListProcessor.syncData is not called, so the inherited limit, offset and count never
        // reach a ListResultContext. Example: types 1, 2 and 2 give count 2 with a list of 3.
        context.defineNotifications(count, notifications);
    }
}
