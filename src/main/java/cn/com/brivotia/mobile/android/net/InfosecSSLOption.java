/*
 * Declares setters for the trust certificate and client credentials; InfosecSSLSocket implements
 * them and rejects changes once connected.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.NonNull;

public interface InfosecSSLOption {

    void setTrustCert(@NonNull String trustCert);

    String getTrustCert();

    void setClientCert(@NonNull String signCert, @NonNull String signKey, String encCert, String encKey, String keyPass);

    void setClientCert(@NonNull String certAlias, @NonNull String certPIN);
}
