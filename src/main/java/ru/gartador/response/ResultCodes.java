/*
 * Named integer result codes; ParserContext treats RC_OK as success and compares other codes
 * against a response's error code.
 */
package ru.gartador.response;

public final class ResultCodes {

    private ResultCodes() {
    }

    public static final int RC_OK = 0x00;
    public static final int RC_TOO_OFTEN_CHECKIN = 0x28;
    public static final int RC_PLACE_ALREADY_PRESENT = 0x2c;
}
