package ru.gartador.utils;

/**
 * Provides {@link ImagesManagerContext} object.
 */
public interface ImagesManagerContextProvider {

  /**
   * @return images manager context
   */
  ImagesManagerContext getImagesContext();

}
