// Stand-in for Login with Amazon (not served by any registry).
// dataobject.RegionHelper = the Profile row: an app's cached profile data and when it expires.
package com.amazon.identity.auth.device.dataobject;

import java.util.Date;

public class RegionHelper {

    public enum Column {
        ID("rowid"),
        APP_ID("AppId"),
        EXPIRATION_TIME("ExpirationTime"),
        DATA("Data");

        public final String columnName;

        Column(String columnName) {
            this.columnName = columnName;
        }
    }

    public static final String[] ALL_COLUMNS = {
            Column.ID.columnName, Column.APP_ID.columnName, Column.EXPIRATION_TIME.columnName, Column.DATA.columnName
    };

    private long id;
    private String appId;
    private Date expirationTime;
    private String data;

    public void setId(long id) {
        this.id = id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setExpirationTime(Date expirationTime) {
        this.expirationTime = expirationTime;
    }

    public void setData(String data) {
        this.data = data;
    }
}
