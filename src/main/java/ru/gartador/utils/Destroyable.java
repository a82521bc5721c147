package ru.gartador.utils;

/**
 * Object that can be destroyed.
 *
 */
public interface Destroyable {
  /**
   * Releases whatever the implementing object holds.
   */
  void destroy();
}
