package ru.gartador.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validation utilities.
 */
public final class ValidationUtils {
  
  /**
   * Static helpers only, so instances are never created.
   */
  private ValidationUtils() { }
  
  /**
   * A comma-separated list of integers with no spaces, each optionally negative, e.g. "12,-3,40".
   * An empty string does not match.
   */
  private static final String IDS_REG_EX = "^-?\\d+(,-?\\d+)*$";
  
  /**
   * Exactly three dot-separated number groups, e.g. "1.2.10"; "1.2" and "1.2.3-beta" fail.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("^[\\d]+\\.[\\d]+\\.[\\d]+$", 0);
  
  private static final Pattern 
      EMAIL_PATTERN = Pattern.compile("^\\w[\\w\\.-]+@[\\w\\.-]+\\.\\w{2,4}$", 0),
      PHONE_PATTERN = Pattern.compile("^([\\+\\s-\\(\\)]*[0-9][\\+\\s-\\(\\)]*){10,12}$", 0),
      PHONE_LIKE_PATTERN = Pattern.compile("^[\\+\\d\\s\\(\\)-]+$", 0);
  
  private static final Pattern IDS_PATTERN = Pattern.compile(IDS_REG_EX);
  
  public static boolean isVersionGood(String strver) {
    if (strver == null) {
      return false;
    }
    Matcher matcher = VERSION_PATTERN.matcher(strver);
    return matcher.matches();
  }
  
  public static boolean isDeviceIdGood(String clientId) {
    return clientId != null && clientId.length() != 0;
  }

  /**
   * Unlike the version check, a null email is not guarded here.
   */
  public static boolean isEmailValid(String email) {
    return EMAIL_PATTERN.matcher(email).matches();
  }

  public static boolean isPhoneValid(String phone) {
    // The window of 10 to 14 digits is applied before the pattern; separators do not count, so
    // "+7 (912) 345-67-89", with 11 digits, passes on to the pattern.
    if (phone == null || phone.replaceAll("\\D", "").length() < 10 || phone.replaceAll("\\D", "").length() > 14) {
      return false;
    }
    Matcher matcher = PHONE_PATTERN.matcher(phone);
    return matcher.matches();
  }

  public static boolean isLoginValid(String login) {
    // Strings that do not look like a phone number are validated as email.
    return isLikeEmail(login) ? isEmailValid(login) : isPhoneValid(login);
  }

  /**
   * Checks whether the given string looks like email or not.
   * Anything that does not look like a phone number is treated as email.
   * @param text a string to check
   * @return      true - looks like, false - not
   */
  public static boolean isLikeEmail(String text) {
    // Defaults to email; only a phone-shaped string flips the result to false.
    boolean result = true;
    Matcher matcher = EMAIL_PATTERN.matcher(text);
    boolean emailMatch = matcher.matches();
    if (!emailMatch) {
      matcher = PHONE_PATTERN.matcher(text);
      if (matcher.matches()) {
        result = false;
      } else {
        // The looser phone-like check catches strings made of phone characters with the wrong
        // digit count, so they are still routed to phone validation.
        matcher = PHONE_LIKE_PATTERN.matcher(text);
        if (matcher.matches()) {
          result = false;
        }
      }
    }
    
    return result;
  }

    public static boolean isPlaceIdsStringValid(String ids) {
        final Matcher matcher = ValidationUtils.IDS_PATTERN.matcher(ids);
        return matcher.matches();
    }
}
