/*
 * Builds one NotificationSettingsData for a notification type, with its title, id, email and push
 * values and sort group, and posts it to the parent context in syncData.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.NotificationSettingsData;
import ru.gartador.utils.AppUtils;

public class NotificationSettingsProcessor extends ElementProcessor {
    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public NotificationSettingsProcessor createProcessor() {
            return new NotificationSettingsProcessor();
        }
    };

    private NotificationSettingsData data = new NotificationSettingsData();

    @Override
    public boolean processValue(String id, String value) {
        // Numbers go through AppUtils helpers rather than Integer.parseInt. Every id, known or
        // not, returns true, so unexpected keys are reported as handled.
        if ("type".equals(id)) {
            data.setType(AppUtils.parseInt(value));
        }
        else if ("title".equals(id)) {
            data.setTitle(value);
        }
        else if ("id".equals(id)) {
            data.setId(AppUtils.parseLong(value));
        }
        else if ("email".equals(id)) {
            data.setEmail(AppUtils.parseInt(value));
        }
        else if ("push".equals(id)) {
            data.setPush(AppUtils.parseInt(value));
        }
        else if ("sort_group_id".equals(id)) {
            data.setSortGroupId(AppUtils.parseInt(value));
        }
        return true;
    }

    @Override
    public void syncData() {
        context.postData(data);
    }
}
