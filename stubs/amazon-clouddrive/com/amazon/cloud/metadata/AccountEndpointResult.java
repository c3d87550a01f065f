// Stand-in for the Amazon Cloud Drive SDK (not served by any registry).
package com.amazon.cloud.metadata;

public class AccountEndpointResult {

    private boolean customerExists;
    private String metadataUrl;
    private String contentUrl;

    public boolean isCustomerExists() {
        return customerExists;
    }

    public void setCustomerExists(boolean customerExists) {
        this.customerExists = customerExists;
    }

    public String getMetadataUrl() {
        return metadataUrl;
    }

    public void setMetadataUrl(String metadataUrl) {
        this.metadataUrl = metadataUrl;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }
}
