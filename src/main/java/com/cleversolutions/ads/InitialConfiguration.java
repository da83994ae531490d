/*
 * An immutable result handed to an InitializationListener when a manager finishes initialising. It
 * holds an error text that is null on success, the manager, the country code, whether consent is
 * required, and the consent flow status.
 */
package com.cleversolutions.ads;

/** The result of a manager's initialisation: an error (null on success), the manager and the user's country. */
public final class InitialConfiguration {
    private final String error;
    private final MediationManager manager;
    private final String countryCode;
    private final boolean isConsentRequired;
    private final int consentFlowStatus;

    public InitialConfiguration(String error, MediationManager manager, String countryCode,
                                boolean isConsentRequired, int consentFlowStatus) {
        this.error = error;
        this.manager = manager;
        this.countryCode = countryCode;
        this.isConsentRequired = isConsentRequired;
        this.consentFlowStatus = consentFlowStatus;
    }

    public String getError() { return error; }
    public MediationManager getManager() { return manager; }
    public String getCountryCode() { return countryCode; }
    public boolean isConsentRequired() { return isConsentRequired; }
    public int getConsentFlowStatus() { return consentFlowStatus; }

    @Override
    public String toString() {
        // This calls manager.getManagerID(), so toString throws a NullPointerException when the
        // manager is null; pass a manager whenever the object may be printed.
        return "InitialConfiguration(error=" + error + ", manager=" + manager.getManagerID()
                + ", country=" + countryCode + ", consentRequired=" + isConsentRequired
                + ", consentStatus=" + consentFlowStatus + ")";
    }
}
