package ru.gartador.utils;

/**
 * Implementation of this interface should provide a way to start dashboard activity.
 *
 */
public interface DashboardStartActivity {
  
}
