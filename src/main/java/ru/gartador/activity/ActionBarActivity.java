/*
 * Contract for activities that provide an ActionBarSupport helper to callers.
 */
package ru.gartador.activity;

import ru.gartador.utils.ActionBarSupport;

public interface ActionBarActivity {

  ActionBarSupport getActionBarSupport ();

}
