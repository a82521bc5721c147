package ru.gartador.activity;

import ru.gartador.utils.NotificationBarSupport;

/**
 * Activity that provides a {@link NotificationBarSupport}.
 */
public interface NotificationBarActivity {
  /**
   * Returns the support object that the notification bar uses for this activity.
   */
  NotificationBarSupport getNotificationBarSupport();
}
