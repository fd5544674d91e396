/*
 * Holds the display name and the URLs of one user portal, each URL written at most once. A second
 * assignment to a field is rejected with IllegalArgumentException. validate then checks that the
 * display name and every URL are non-null, failing with a RuntimeException that names the first
 * missing field. Code outside the package cannot set the login, registration or norriviaFit URLs,
 * because those setters are package-private.
 */
package de.norrivia.authenticator.conf;

/**
 * Enthält alle relevanten URLs eines Benutzerportals.
 * Jedes Feld darf nur einmal gesetzt werden.
 */
public class UserPortal {
    private String displayName;
    private String norriviaFitUrl;
    private String faqUrl;
    private String kontoAktivierungUrl;
    private String loginUrl;
    private String proxyTestTargetUrl;
    private String registrierungUrl;
    private String signaturkartenUnterstuetzungUrl;
    private String zertifikatwechselUrl;

    /**
     * The display name has no setter; it is fixed here and is also what toString returns.
     */
    public UserPortal(String displayName) {
        this.displayName = displayName;
    }

    String getLoginUrl() {
        return loginUrl;
    }

    /**
     * Write-once: a second call throws even with the same value, while setting null leaves the
     * field open for a later call.
     */
    void setLoginUrl(String loginUrl) {
        validateNotSet(this.loginUrl);
        this.loginUrl = loginUrl;
    }

    public String getRegistrierungUrl() {
        return registrierungUrl;
    }

    void setRegistrierungUrl(String registrierungUrl) {
        validateNotSet(this.registrierungUrl);
        this.registrierungUrl = registrierungUrl;
    }

    public String getNorriviaFitUrl() {
        return norriviaFitUrl;
    }

    void setNorriviaFitUrl(String norriviaFitUrl) {
        validateNotSet(this.norriviaFitUrl);
        this.norriviaFitUrl = norriviaFitUrl;
    }

    public String getFaqUrl() {
        return faqUrl;
    }

    public void setFaqUrl(String faqUrl) {
        validateNotSet(this.faqUrl);
        this.faqUrl = faqUrl;
    }

    public String getKontoAktivierungUrl() {
        return kontoAktivierungUrl;
    }

    public void setKontoAktivierungUrl(String kontoAktivierungUrl) {
        validateNotSet(this.kontoAktivierungUrl);
        this.kontoAktivierungUrl = kontoAktivierungUrl;
    }

    public String getSignaturkartenUnterstuetzungUrl() {
        return signaturkartenUnterstuetzungUrl;
    }

    public void setSignaturkartenUnterstuetzungUrl(String signaturkartenUnterstuetzungUrl) {
        validateNotSet(this.signaturkartenUnterstuetzungUrl);
        this.signaturkartenUnterstuetzungUrl = signaturkartenUnterstuetzungUrl;
    }

    public String getZertifikatwechselUrl() {
        return zertifikatwechselUrl;
    }

    public void setZertifikatwechselUrl(String zertifikatwechselUrl) {
        validateNotSet(this.zertifikatwechselUrl);
        this.zertifikatwechselUrl = zertifikatwechselUrl;
    }

    public String getProxyTestTargetUrl() {
        return proxyTestTargetUrl;
    }

    public void setProxyTestTargetUrl(String proxyTestTargetUrl) {
        validateNotSet(this.proxyTestTargetUrl);
        this.proxyTestTargetUrl = proxyTestTargetUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * Fields are checked in the order listed, so the error names the first unset one; call this
     * only after all setters have run.
     */
    public void validate() {
        validateSet(displayName, "displayName");
        validateSet(norriviaFitUrl, "norriviaFitUrl");
        validateSet(faqUrl, "faqUrl");
        validateSet(kontoAktivierungUrl, "kontoAktivierungUrl");
        validateSet(loginUrl, "loginUrl");
        validateSet(proxyTestTargetUrl, "proxyTestTargetUrl");
        validateSet(registrierungUrl, "registrierungUrl");
        validateSet(signaturkartenUnterstuetzungUrl, "signaturkartenUnterstuetzungUrl");
        validateSet(zertifikatwechselUrl, "zertifikatwechselUrl");
    }

    /**
     * Only null counts as unset, so an empty string already blocks further writes.
     */
    private void validateNotSet(String fieldValue) {
        if (fieldValue != null) {
            throw new IllegalArgumentException("Das Feld wurde bereits initialisiert und darf nicht überschrieben werden.");
        }
    }

    /**
     * Empty strings pass; only null fails.
     */
    private void validateSet(String fieldValue, String fieldName) {
        if (fieldValue == null) {
            throw new RuntimeException("Das Feld '" + fieldName + "' ist nicht initialisiert.");
        }
    }
}
