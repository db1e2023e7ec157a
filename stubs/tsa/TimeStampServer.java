/*
 * Stand-in for the public time-stamp authorities that JarCharm names, which no machine here
 * reaches: a small RFC 3161 time-stamp server over HTTP on 127.0.0.1 (port 8318 unless an
 * argument names another). jarsigner is pointed at it through the JVM's proxy properties:
 * JAVA_TOOL_OPTIONS="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8318".
 */
package tsa;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public final class TimeStampServer {

    public static final String NAME = "CN=JarCharm Stand-in TSA";

    private final TimeStampResponseGenerator responses;
    private final AtomicLong serial = new AtomicLong();

    private TimeStampServer() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name(NAME);
        long now = System.currentTimeMillis();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        // Issuer and subject are the same name, so the token certificate is self-signed, whereas a
        // public time-stamp authority's certificate chains up to a certificate authority.
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86_400_000L),
                        new Date(now + 3_650L * 86_400_000L), name, keys.getPublic())
                        .addExtension(Extension.extendedKeyUsage, true,
                                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping))
                        .build(signer));
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSignerInfoGeneratorBuilder(digests).build(signer, certificate),
                digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
                new ASN1ObjectIdentifier("1.2.3.4.1"));
        tokens.addCertificates(new JcaCertStore(List.of(certificate)));
        responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    /** Starts serving on a daemon thread and returns that thread once the port is bound. */
    public static Thread start(int port) throws Exception {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        TimeStampServer server = new TimeStampServer();
        Thread thread = new Thread(() -> server.serve(socket), "tsa-stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8318;
        Thread thread = start(port);
        System.out.println("Stand-in TSA " + NAME + " listening on http://127.0.0.1:" + port + "/");
        thread.join();
    }

    private void serve(ServerSocket socket) {
        while (true) {
            try (Socket client = socket.accept()) {
                handle(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                System.err.println("Stand-in TSA: " + e.getMessage());
            }
        }
    }

    /** Reads one request, whatever its method and path, and answers its body with a reply. */
    private void handle(InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int length = 0;
        // Only the Content-Length header is used. The request line's method and path are ignored,
        // so any request gets the 200 reply below.
        for (String line = readLine(data); !line.isEmpty(); line = readLine(data)) {
            if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(line.substring("content-length:".length()).trim());
            }
        }
        byte[] body = new byte[length];
        data.readFully(body);
        byte[] reply = reply(body);
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/timestamp-reply\r\nContent-Length: "
                + reply.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(reply);
        out.flush();
    }

    private byte[] reply(byte[] query) throws IOException {
        try {
            TimeStampRequest request;
            try {
                request = new TimeStampRequest(query);
            } catch (IOException | RuntimeException e) {
                // An unparseable body still gets HTTP 200, carrying a rejection status inside the
                // time-stamp reply.
                return responses.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat,
                        "request cannot be parsed").getEncoded();
            }
            return responses.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded();
        } catch (TSPException e) {
            throw new IOException(e);
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed inside the request head");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString(StandardCharsets.US_ASCII);
    }
}
