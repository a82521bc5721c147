/*
 * Fills one LocationData with coordinates, address parts and nearest subway distance, then posts
 * it to the parent context in syncData.
 */
package ru.gartador.response.parser.processor;

import android.text.TextUtils;

import ru.gartador.data.LocationData;

public class LocationProcessor extends ElementProcessor {

    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public LocationProcessor createProcessor() {
            return new LocationProcessor();
        }
    };

    /**
     * Coordinates start at 0, so the object is complete even when lat or lng is missing or blank.
     */
    private LocationData data = new LocationData(new Double(0d), new Double(0d));

    @Override
    public boolean processValue(String id, String value) {
        boolean result = true;
        if ("lat".equals(id)) {
            // Blank coordinates are skipped and keep their previous value instead of reaching
            // Double.parseDouble.
            if (!TextUtils.isEmpty(value)) {
                data.setLat(Double.parseDouble(value));
            }
        }
        else if ("lng".equals(id)) {
            if (!TextUtils.isEmpty(value)) {
                data.setLon(Double.parseDouble(value));
            }
        }
        else if ("country".equals(id)) {
            data.setCountry(value);
        }
        else if ("city".equals(id)) {
            data.setCity(value);
        }
        else if ("street".equals(id)) {
            data.setStreet(value);
        }
        else if ("home".equals(id)) {
            // The response's home, metro and mdist keys map to building, subway and subway
            // distance; mdist is also skipped when blank.
            data.setBuilding(value);
        }
        else if ("metro".equals(id)) {
            data.setSubway(value);
        }
        else if ("mdist".equals(id)) {
            if (!TextUtils.isEmpty(value)) {
                data.setSubwayMDist(Integer.parseInt(value));
            }
        }
        else {
            result = false;
        }
        return result;
    }

    @Override
    public void syncData() {
        context.postData(data);
    }
}
