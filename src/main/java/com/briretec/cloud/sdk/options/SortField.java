/*
 * Sort keys for list requests, each carrying the field name used by the API. Calling toString
 * joins that name with a direction suffix.
 */
package com.briretec.cloud.sdk.options;

public enum SortField {

    ALBUM("album"), ARTIST("artist"), CAPTURE_DATE("captureDate"), COMPILATION(
            "compilation"), CONTENT_TYPE("contentType"), CREATION_DATE(
            "creationDate"), EXTENSION("extension"), FAVORITE("favorite"), GENRE(
            "genre"), HEIGHT("height"), WIDTH("width"), MODIFICATION_DATE(
            "modificationDate"), NAME("name"), PRIORITY("priority"), SIZE(
            "size"), SOURCE("source"), TAGS("tags"), TITLE("title"), TIMELINE_DATE(
            "timelineDate"), VERSION_CREATED("versionCreated"), FIRST_NAME(
            "firstname"), LAST_NAME("lastname"), CREATED("created"), MODIFIED(
            "modified"), VERSION("version"), ID("id");

    /**
     * Supported sort direction.
     */
    public static enum SortDirection {

        /**
         * Each symbol is appended directly to the field name, so it carries its own leading plus
         * sign.
         */
        ASC("+asc"), DESC("+desc");

        private String symbol;

        private SortDirection(String symbol) {
            this.symbol = symbol;
        }

        @Override
        public String toString() {
            return this.symbol;
        }
    }

    private String apiName;

    private SortDirection sortDirection;

    private SortField(String apiName) {
        this.apiName = apiName;
        // Each constant starts ascending, and no member shown here changes the direction.
        this.sortDirection = SortDirection.ASC;
    }

    @Override
    public String toString() {
        // For example, NAME yields "name+asc" and FIRST_NAME yields "firstname+asc".
        return apiName + this.sortDirection.toString();
    }
}
