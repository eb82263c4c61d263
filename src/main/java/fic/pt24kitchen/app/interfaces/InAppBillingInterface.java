/*
 * Callback contract with separate success and failure notifications.
 */
package fic.pt24kitchen.app.interfaces;

public interface InAppBillingInterface {
    void onSuccess();
    void onFailure();
}
