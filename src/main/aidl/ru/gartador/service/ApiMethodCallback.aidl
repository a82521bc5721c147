package ru.gartador.service;

import android.net.Uri;
import ru.gartador.response.ResponseData;

/**
 * API results. Operations travel as their ordinals.
 */
interface ApiMethodCallback {
  void reportSuccess(int token, int operation, String message, in Uri data, in ResponseData model);
  void reportError(int token, int operation, int errorCode, String message);
  void reportLastOperation(int errorCode, int token, int operation, in Uri data, String message);
  void reportPending(int token, int operation);
}
