package ru.gartador.service;

import ru.gartador.request.RequestDescription;
import ru.gartador.service.ApiMethodCallback;

/**
 * API requests: the service runs them one at a time and reports to the registered callbacks.
 */
interface ApiMethods {
  void performRequest(in RequestDescription description);
  void registerCallback(ApiMethodCallback callback, boolean requiresModel);
  void removeCallback(ApiMethodCallback callback);
}
