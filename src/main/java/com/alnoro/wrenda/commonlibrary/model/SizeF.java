/*
 * Holds a mutable float width and height that can be passed through a Parcel. Width is written and
 * read before height. The only declared constructor reads from a Parcel, so instances come from
 * CREATOR or from subclasses.
 */
package com.alnoro.wrenda.commonlibrary.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Size Class With float value
 * 
 */
public class SizeF implements Parcelable
{
    /** width value */
    public float width;
    /** height value */
    public float height;

    /**
     * Rebuilds instances through the parcel constructor.
     */
    public static final Creator<SizeF> CREATOR = new Creator<SizeF>() {

                                                   @Override
                                                   public SizeF createFromParcel(Parcel source)
                                                   {
                                                       return new SizeF(source);
                                                   }

                                                   @Override
                                                   public SizeF[] newArray(int size)
                                                   {
                                                       return new SizeF[size];
                                                   }
                                               };

    /**
     * Reads the size from a parcel
     */
    protected SizeF(Parcel in)
    {
        // Reads must follow writeToParcel's order: width first, then height.
        width = in.readFloat();
        height = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString()
    {
        // For example, width 2.5 and height 4 give "SizeF = {width = 2.5  height = 4.0}".
        return "SizeF = {width = " + width + "  height = " + height + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeFloat(width);
        dest.writeFloat(height);
    }
}
