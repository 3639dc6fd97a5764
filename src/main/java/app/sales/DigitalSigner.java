package app.sales;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;

import lib.io.Pkcs12KeyStore;
import lib.util.Codec;

/**
 * The certificate the company signs its documents with: the PKCS#12 keystore kept in PARKEYSTORE
 * and its password (UTF-8 bytes, as Codec stores them), with whether the signature shows on the
 * page.
 */
public class DigitalSigner {

    private final byte[] keyStore;
    private final byte[] password;
    private boolean visibleSignature;

    public DigitalSigner(byte[] keyStore, byte[] password) {
	this.keyStore = keyStore;
	this.password = password;
    }

    public byte[] getKeyStore() {
	return keyStore;
    }

    public String getPassword() {
	return Codec.decode(password);
    }

    public boolean isVisibleSignature() {
	return visibleSignature;
    }

    public void setVisibleSignature(boolean visible) {
	visibleSignature = visible;
    }

    /** Whether the keystore opens with the password and its certificates are in force today. */
    public boolean isValid() {
	try {
	    char[] pass = getPassword().toCharArray();
	    KeyStore ks = KeyStore.getInstance("PKCS12");
	    ks.load(new ByteArrayInputStream(keyStore), pass);
	    boolean key = false;
	    for (String alias : Collections.list(ks.aliases())) {
		if (!ks.isKeyEntry(alias)) continue;
		key = true;
		if (ks.getCertificate(alias) instanceof X509Certificate c) c.checkValidity();
	    }
	    return key;
	} catch (Exception e) {
	    return false;
	}
    }

    /** The certificate of the keystore's first entry, or null when the keystore does not open. */
    public X509Certificate getCertificate() {
	Pkcs12KeyStore ks = open();
	return ks == null ? null : ks.getCertificate();
    }

    /** Whether the first entry carries its certificate chain beyond its own certificate. */
    public boolean isCertChainIncluded() {
	Pkcs12KeyStore ks = open();
	return ks != null && ks.getCertificateChain() != null && ks.getCertificateChain().length > 1;
    }

    /** The certificate signed (SHA-256) with its own private key, or null when the keystore does not open. */
    public byte[] getSignedInfo() {
	Pkcs12KeyStore ks = open();
	if (ks == null) return null;
	try {
	    Signature sig = Signature.getInstance("EC".equals(ks.getPrivateKey().getAlgorithm()) ? "SHA256withECDSA" : "SHA256withRSA");
	    sig.initSign(ks.getPrivateKey());
	    sig.update(ks.getCertificate().getEncoded());
	    return sig.sign();
	} catch (Exception e) {
	    return null;
	}
    }

    private Pkcs12KeyStore open() {
	try {
	    return new Pkcs12KeyStore(keyStore, password);
	} catch (Exception e) {
	    return null;
	}
    }
}
