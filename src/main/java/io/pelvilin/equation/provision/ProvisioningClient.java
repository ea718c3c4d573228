package io.pelvilin.equation.provision;

/**
 * The listener that the user interface hands to startProvisioning.
 */
public interface ProvisioningClient {

    void gotProvisioningUrl(String url);

    /**
     * Called with the phone number carried by the provisioning message.
     */
    void gotProvisionMessage(String number);
}
