/*
 * Holds one face rectangle as four doubles and converts it to and from JSON, an Android Parcel and
 * a debug string. The Parcel constructor and writeToParcel both use the order x, y, width, height,
 * so they must change together. JSON uses the keys x, y, width and height in both directions.
 */
package com.alnoro.freeprints.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FPFace implements Parcelable {
    /**
     * Reads the four doubles in the order writeToParcel writes them, so reordering either side
     * swaps fields.
     */
    protected FPFace(Parcel in) {
        x = in.readDouble();
        y = in.readDouble();
        width = in.readDouble();
        height = in.readDouble();
    }

    public static final Creator<FPFace> CREATOR = new Creator<FPFace>() {
        @Override
        public FPFace createFromParcel(Parcel in) {
            return new FPFace(in);
        }

        @Override
        public FPFace[] newArray(int size) {
            return new FPFace[size];
        }
    };

    public double x, y, width, height;
    public FPFace() {
    }

    /**
     * Missing keys default to -1. Any negative width or height gives null, so {"x":5} with no
     * width returns null. Negative x or y values are kept.
     */
    public static FPFace loadFromJSONObject(JSONObject jsonObject) {
        FPFace fpFace = new FPFace();
        fpFace.x = jsonObject.optDouble("x", -1);
        fpFace.y = jsonObject.optDouble("y", -1);
        fpFace.width = jsonObject.optDouble("width", -1);
        fpFace.height = jsonObject.optDouble("height", -1);
        if (fpFace.width < 0 || fpFace.height < 0) {
            return null;
        }
        return fpFace;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        // put with a double throws only for NaN or infinite values; the remaining puts are then
        // skipped, so that field and those after it are missing from the returned object.
        try {
            jsonObject.put("x", x);
            jsonObject.put("y", y);
            jsonObject.put("width", width);
            jsonObject.put("height", height);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Uses the device locale, so the decimal separator follows the user's settings.
        return String.format(Locale.getDefault(), "x: %f, y: %f, w: %f, h: %f", x, y, width, height);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeDouble(width);
        dest.writeDouble(height);
    }
}
