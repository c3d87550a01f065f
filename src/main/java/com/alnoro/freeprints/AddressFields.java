/*
 * Lists the address form fields and decides whether a field is required by looking for its enum
 * constant name in the region's configured address-order string.
 */
package com.alnoro.freeprints;

import com.planetart.fpes.R;

public class AddressFields
{
    public enum AddressField
    {
        FIRST_NAME, LAST_NAME, ADDRESS1, NUMERO_CIVICO,ADDRESS2,CITY,COUNTY,STATE,ZIP,PHONE, KNOWUS, NOTICE
    }
    private static String fieldNames[] = {
        "FIRST_NAME",
        "LAST_NAME",
        "ADDRESS1",
        "NUMERO_CIVICO",
        "ADDRESS2",
        "CITY",
        "STATE", 
        "ZIP",
        "PHONE",
        "KNOWUS",
        "NOTICE"
    };
    
    public static boolean addressFieldIsRequired(AddressField field) {
        // A plain substring test, so a name that appears anywhere in that string counts as
        // required.
        return RegionConfig.getString(R.string.ADDRESS_ORDER).contains(field.toString());
    }
}
