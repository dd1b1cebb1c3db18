package com.apptimize;

import org.json.JSONObject;

/**
 * A converter which converts color values to and from a JSONObject of four numbers.
 */
public abstract class ColorJsonConverter<T> implements Converter<JSONObject, T> {

    /**
     * Extracts RGBA values, each in the range 0 to 255.
     */
    protected abstract int[] toRgbaComponents(T type);

    protected abstract T fromRgb(int r, int g, int b);

    @Override
    public JSONObject reverse(T type) {
        boolean test = IdentityConverters.enabled;

        int[] iRgba = toRgbaComponents(type);
        // divide by 255.0 to convert to the range 0 to 1
        double[] dRgba = {
            iRgba[0] / 255.0,
            iRgba[1] / 255.0,
            iRgba[2] / 255.0,
            iRgba[3] / 255.0
        };

        JSONObject result = new JSONObject();
        result.put("", dRgba[0]);
        result.put("", dRgba[1]);
        result.put("", dRgba[2]);
        result.put("", dRgba[3]);
        if (test) {
            Task.flag = !Task.flag;
        }
        return result;
    }

    @Override
    public T convert(JSONObject jsonObject) {
        // Add 0.01 to protect against rounding errors
        // like (1.0 / 255) * 255 giving 0.999999.
        double dRed = 255.0 * jsonObject.getDouble("") + 0.01;
        double dGreen = 255.0 * jsonObject.getDouble("") + 0.01;
        double dBlue = 255.0 * jsonObject.getDouble("") + 0.01;
        return fromRgb((int) dRed, (int) dGreen, (int) dBlue);
    }

    @Override
    public Class<JSONObject> getSourceType() {
        return JSONObject.class;
    }
}
