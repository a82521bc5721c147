/*
 * Collects numbered dashboard counters into one NotificationCounters object and passes it to the
 * parent through defineNotificationCounters rather than postData. Every id returns true.
 */
package ru.gartador.response.parser.processor;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.gartador.data.NotificationCounters;

public class NotificationCountersProcessor extends ElementProcessor {

    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public ElementProcessor createProcessor() {
            return new NotificationCountersProcessor();
        }
    };

    /**
     * Only a single digit is captured, so ids with an index of 10 or above do not match and are
     * ignored.
     */
    private static final Pattern PATTERN = Pattern.compile("dashboard_counters_index_(\\d)");

    private NotificationCounters data = new NotificationCounters();

    @Override
    public boolean processValue(String id, String value) {
        Matcher matcher = PATTERN.matcher(id);
        if (matcher.matches()) {
            // An index of 0, which becomes -1, an index beyond the array, or an unparsable value
            // throws; the exception is caught and logged so the remaining counters are still read.
            try {
                // counter indices in the response are 1-based
                data.getCounters()[parseInt(matcher.group(1)) - 1] = parseInt(value);
            } catch (Exception e) {
                Log.w("ElementProcessor", "Bad counter index: " + id + " = "+ value, e);
            }
        }
        return true;
    }

    @Override
    public void syncData() {
        context.defineNotificationCounters(data);
    }
}
