package ru.gartador.data;

import java.util.Date;

import ru.gartador.Constants;

/**
 * This class abstracts sessionKey. The main thing about sessionKey is that it
 * has timeout. After the timeout is over, key should be renovated. After the
 * renovation time comes, key is still valid, but it is better to renovate (to
 * avoid lifetime overflow and to avoid concurrency problems) If the key should
 * be renovated now this class can provide you information about it.
 */
public final class SessionKey {

    /** Margin added to the renovation time before renovation is due. */
    private static final int ENSURE = 300;

    private final String skey;

    private final long timestamp;

    public SessionKey(String skey, long timestamp) {
        this.skey = skey;
        this.timestamp = timestamp;
    }

    public SessionKey(String skey) {
        this(skey, System.currentTimeMillis());
    }

    /**
     * In milliseconds; it is negative when the timestamp lies in the future.
     */
    public long getAge() {
        return System.currentTimeMillis() - timestamp;
    }

    /**
     * Renovation falls halfway through SKEY_DURATION after the given start time.
     */
    private static long getRenovationTimeMillis(long current) {
        return Constants.SKEY_DURATION / 2 + current;
    }

    private long getRenovationTimeMillis() {
        return getRenovationTimeMillis(timestamp);
    }

    public Date getRenovationDate() {
        return new Date(getRenovationTimeMillis());
    }

    public Date getRenovationDateFromCurrent() {
        return new Date(getRenovationTimeMillis(System.currentTimeMillis()));
    }

    public String getSkey() {
        return skey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * True once now is at least the halfway point plus ENSURE. ENSURE is added directly to
     * milliseconds, so it is a 300 ms margin. Example: with a duration of 3600000, renovation
     * becomes due at timestamp + 1800300.
     */
    public boolean renovateNow() {
        long current = System.currentTimeMillis();
        long renovationTime = getRenovationTimeMillis();
        return (renovationTime + ENSURE) <= current;
    }

}
