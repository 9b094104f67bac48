/*
 * Answers SslCertificate proxy calls. The first argument is always the certificate, and the method
 * name picks which property is returned.
 */
package unnamed;

import android.net.http.SslCertificate;

import java.util.Date;
import java.util.List;

/** Pigeon proxy APIs of certificates; type 0 is SslCertificate. */
public final class ProxyHandler {
    public final ActivityBinding registrar;

    public ProxyHandler(ActivityBinding registrar, int type) {
        this.registrar = registrar;
    }

    Object call(String method, List<Object> args) {
        SslCertificate certificate = (SslCertificate) args.get(0);
        switch (method) {
            case "SslCertificate.getIssuedBy":
                return certificate.getIssuedBy();
            case "SslCertificate.getIssuedTo":
                return certificate.getIssuedTo();
            case "SslCertificate.getValidNotAfterMsSinceEpoch":
                // Dates are returned as milliseconds since the epoch, or null when the certificate
                // has no such date.
                return time(certificate.getValidNotAfterDate());
            case "SslCertificate.getValidNotBeforeMsSinceEpoch":
                return time(certificate.getValidNotBeforeDate());
            // Any method not named above gets the X509 certificate.
            default: // SslCertificate.getX509Certificate
                return certificate.getX509Certificate();
        }
    }

    private static Long time(Date date) {
        return date == null ? null : date.getTime();
    }
}
