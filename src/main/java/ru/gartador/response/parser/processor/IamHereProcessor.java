/*
 * Fills one PositionData from latitude, longitude, check-in place, precision, position type and
 * address values, and posts it to the parent context in syncData.
 */
package ru.gartador.response.parser.processor;

import ru.gartador.data.PositionData;

public class IamHereProcessor extends ElementProcessor {
    public final static ElementProcessor.Descriptor DESCRIPTOR = new ElementProcessor.Descriptor() {
        @Override
        public IamHereProcessor createProcessor() {
            return new IamHereProcessor();
        }
    };
    /**
     * Package-private and posted as it stands; fields never sent keep whatever PositionData's
     * constructor gives them.
     */
    PositionData result = new PositionData();

    @Override
    public void syncData() {
        context.postData(result);
    }

    @Override
    public boolean processValue(String key, String value) {
        // Numeric keys are parsed without guarding, so an empty or malformed value throws; unknown
        // keys return false. The address text is stored through setNearestExactly.
        if ("latitude".equals(key)) {
            result.setLatitude(Double.parseDouble(value));
        }
        else if ("longitude".equals(key)) {
            result.setLongitude(Double.parseDouble(value));
        }
        else if ("check_in_place_id".equals(key)) {
            result.setCheckinPlaceId(Long.parseLong(value));
        }
        else if ("precision".equals(key)) {
            result.setPrecision(Float.parseFloat(value));
        }
        else if ("pos_type_int".equals(key)) {
            result.setPosTypeCode(Integer.parseInt(value));
        }
        else if ("pos_type_string".equals(key)) {
            result.setPosTypeName(value);
        }
        else if ("address".equals(key)) {
            result.setNearestExactly(value);
        }
        else {
            return false;
        }
        return true;
    }
}
