/*
 * Keeps a keystore of registration server certificates and, between prepareForConnetion and
 * finalizeConnection, makes it the trust material of commons-httpclient's https sockets. Preparing
 * locates or creates the keystore file, loads it, and probes the server with a handshake checked
 * against it. If that handshake is rejected, the certificate the server sent is stored and the
 * file rewritten, but only after a second handshake, checked against the platform's default trust
 * store and host name, shows the same certificate. The https Protocol registered before is then
 * saved and replaced by one built on the keystore; finalizing restores it, so the calls must be
 * paired.
 */
package com.lanrira.studio.tools.webservices;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.Plugin;

public class WebservicesSecureConnector implements IWebservicesConnector {

    private final Log logger = LogFactory.getLog(getClass());
    
    /**
     * Base name of the keystore file in the plug-in state directory, or the prefix of a temporary
     * file when that directory cannot be used.
     */
    private static final String KEYSTORE_FILE_NAME = "lanrira-keystore";
    /**
     * Used both to load and to store, so changing it makes an existing file fail to load and
     * preparation fail.
     */
    private static final char[] KEYSTORE_PASSWORD = "<keystore-password>".toCharArray();//$NON-NLS-1$
    /**
     * setCertificateEntry replaces any earlier entry under this alias, so the keystore holds one
     * server certificate at most.
     */
    private static final String CERTIFICATE_ALIAS = "lanrira-webservices"; //$NON-NLS-1$
    private static final String SERVER_HOST = "webservices.registration.example"; //$NON-NLS-1$
    private static final int SERVER_PORT = 443;
    private static final String HTTPS = "https"; //$NON-NLS-1$

    /**
     * Set once the previous https Protocol has been saved, so finalizeConnection restores only
     * after a save.
     */
    private boolean restoreTrustedStore = false;
    private Protocol savedHttpsProtocol = null;
    
    private final Plugin currentPlugin;

    public WebservicesSecureConnector(Plugin currentPlugin) {
        this.currentPlugin = currentPlugin;
    }
    
    public void prepareForConnetion() throws ConnectException {
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Starting prepareForConnetion");//$NON-NLS-1$
            }       

            File file = getKeystoreFile();
            
            KeyStore ks = readKeystore(file);
            
            // Only a newly added certificate needs the file rewritten.
            if (addCertificateToKeystore(ks)) {
                writeKeystore(file, ks);
            }
            
            // The keystore is the trust store of this plug-in's https client alone, not of the whole JVM.
            savedHttpsProtocol = Protocol.getProtocol(HTTPS);
            
            // Set before the new Protocol is registered, so a failure in the steps below still
            // lets finalizeConnection put the saved one back.
            restoreTrustedStore = true;
            
            String keystoreAabsolutePath = file.getAbsolutePath();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers come from the keystore alone, so the platform's default
            // certificates play no part in these connections.
            tmf.init(ks);
            SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
            context.init(null, tmf.getTrustManagers(), null);
            // The registry is global for the https scheme, with 443 as its default port; every
            // commons-httpclient https request uses this until finalizeConnection.
            Protocol.registerProtocol(HTTPS, new Protocol(HTTPS, new KeystoreSocketFactory(context.getSocketFactory()), SERVER_PORT));
            
            logger.info("Set the " + HTTPS + " trust store of the web services client to " + keystoreAabsolutePath);
 
            if (logger.isTraceEnabled()) {
                logger.trace("prepareForConnetion complete successfully");//$NON-NLS-1$
            }       
        } catch (Throwable t) {
            logger.error("Failed to prepare trusted keystore to SSL webservices connection", t);
            // Every failure, including certificate checks, surfaces only as a ConnectException
            // without a cause; the details go to the error log.
            throw new ConnectException("Failed to prepare trusted keystore to SSL webservices connection");
        }
    }
    
    /**
     * Without a prepare that got as far as saving the old Protocol, this changes nothing.
     */
    public void finalizeConnection() {
        if (restoreTrustedStore) {
            Protocol.registerProtocol(HTTPS, savedHttpsProtocol);
        }

        if (logger.isTraceEnabled()) {
            logger.trace("finalizeConnection complete successfully");//$NON-NLS-1$
        }
    }
    
    /**
     * Prefers the keystore file in the plug-in state location; if any step there throws, a new
     * empty temporary file is used, so that run starts from an empty keystore.
     */
    private File getKeystoreFile() throws IOException {
        File result = null;
        
        String dirname1 = null;
        
        try {
            dirname1 = currentPlugin.getStateLocation().toOSString();
            logger.info("getKeystoreFile - dirname1: " + dirname1); //$NON-NLS-1$
            result = getKeystoreFile(dirname1, KEYSTORE_FILE_NAME);
        } catch(Throwable t) {
            logger.warn("Failed to create keystore file in directory: "  + dirname1, t);
        }
        
        if (result == null) {
            result = File.createTempFile(KEYSTORE_FILE_NAME, null);
        }
        
        return result;
    }
    
    /**
     * Makes sure dirname is a readable, writable directory, creating it if missing. At the file
     * path, a directory is deleted (which works only when it is empty), a read-only file is
     * deleted and recreated, and a writable file is kept with its contents.
     */
    private File getKeystoreFile(String dirname, String filename) throws IOException {
        File result = null;
        
        File dir = new File(dirname);
        
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                throw new IOException("Destination directory is a file");//$NON-NLS-1$
            }
        } else if (!dir.mkdirs()) {
            throw new IOException("Failed to create destination directory");//$NON-NLS-1$
        }

        if (!dir.canRead()) {
            throw new IOException("Destination directory exists, but cannot be read");//$NON-NLS-1$
        }
        
        if (!dir.canWrite()) {
            throw new IOException("Destination directory exists, but cannot be written");//$NON-NLS-1$
        }
        
        result = new File(dir, filename);
        
        boolean create = true;
        
        if (result.exists()) {
            if (result.isDirectory()) {
                if (!result.delete()) {
                    throw new IOException("Destination KeyStore is a directory which cannot be deleted");//$NON-NLS-1$
                }
            } else if (result.canWrite()) {
                create = false;
            } else {
                if (!result.delete()) {
                    throw new IOException("Destination KeyStore is a file which cannot be written or deleted");//$NON-NLS-1$
                }
            }
        }
        
        if (create) {
            // The return value is not checked; an empty file is later loaded as a new keystore.
            result.createNewFile();
        }
        
        return result;
    }
    
    /**
     * Any failure, such as a corrupt file or a different password, is wrapped in an Exception with
     * the cause attached.
     */
    private KeyStore readKeystore(File file) throws Exception {
        InputStream in = null;
        KeyStore result = null;
        
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Reading keystore from file: " + file);//$NON-NLS-1$
            }
            
            in = new FileInputStream(file);
            result = KeyStore.getInstance(KeyStore.getDefaultType());
            
            // A zero-length file means no keystore yet; load(null) initializes an empty one
            // instead of failing on missing data.
            if (in.available() > 0) {
                result.load(in, KEYSTORE_PASSWORD);
                
                if (logger.isTraceEnabled()) {
                    logger.trace("Keystore read successfully");//$NON-NLS-1$
                }
            } else {
                 result.load(null, KEYSTORE_PASSWORD);
                 
                 if (logger.isTraceEnabled()) {
                     logger.trace("Keystore is empty, initialized successfully");//$NON-NLS-1$
                 }
            }
        } catch (Throwable t) {
            throw new Exception("Failed to read keystore", t);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        
        return result;
    }
    
    /**
     * Returns true when a certificate was added and the file needs writing. A handshake that the
     * keystore accepts adds nothing; an SSLException leads to verifying and storing the server's
     * certificate. Other I/O errors, such as a refused connection, propagate.
     */
    private boolean addCertificateToKeystore(KeyStore ks) throws Exception {
        boolean add = true;
        
        SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
        
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        
        // Only the first trust manager is wrapped; SavingTrustManager records the chain before
        // delegating to it.
        X509TrustManager defaultTrustManager = (X509TrustManager)tmf.getTrustManagers()[0];
        SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
        context.init(null, new TrustManager[] {tm}, null);
        SSLSocketFactory factory = context.getSocketFactory();
        
        if (logger.isTraceEnabled()) {
            logger.trace("Opening connection to " + SERVER_HOST + ":" + SERVER_PORT + "...");//$NON-NLS-1$
        }

        SSLSocket socket = (SSLSocket) factory.createSocket(SERVER_HOST, SERVER_PORT);
        try {
            // Reads give up after 10 000 ms with a SocketTimeoutException, which is not an
            // SSLException and therefore propagates.
            socket.setSoTimeout(10000);
            socket.startHandshake();
            
            if (logger.isTraceEnabled()) {
                logger.trace("Connected successfully, certificate is already trusted");//$NON-NLS-1$
            }
    
            add = false;
        } catch (SSLException e) {
            if (logger.isTraceEnabled()) {
                logger.trace("Failed to connet, adding certificate");//$NON-NLS-1$
            }
        } finally {
            socket.close();
        }
        
        if (add) {
            // Filled during the rejected handshake; it stays null if the handshake failed before
            // the server sent its certificates.
            X509Certificate[] chain = tm.chain;
            
            if (chain == null || chain.length == 0) {
                throw new Exception("Could not obtain server certificate chain");//$NON-NLS-1$
            }
            
            if (logger.isTraceEnabled()) {
                logger.trace("Found " + chain.length + " certificates.");
            }
            
            // In TLS order the first certificate is the server's own.
            X509Certificate cert = chain[0];
            
            if (logger.isTraceEnabled()) {
                logger.trace("Adding certificate with subject: " + cert.getSubjectDN());
            }
            
            // Throws when the platform check or host name check fails, so nothing is added.
            verifyServerCertificate(cert);
            ks.setCertificateEntry(CERTIFICATE_ALIAS, cert);
        }
        
        return add;
    }

    /**
     * Fails unless the server presents the same certificate in a handshake checked against the platform's trust
     * store and the server's host name, so that no certificate is trusted on its own word.
     */
    private void verifyServerCertificate(X509Certificate cert) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
        // Null trust managers select the platform's default ones, independent of the keystore.
        context.init(null, null, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(SERVER_HOST, SERVER_PORT);
        try {
            SSLParameters parameters = socket.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS"); //$NON-NLS-1$
            socket.setSSLParameters(parameters);
            socket.setSoTimeout(10000);
            socket.startHandshake();
            // Compares against the first certificate of the verified session; if the server
            // presents a different one, the add is aborted.
            if (!cert.equals(socket.getSession().getPeerCertificates()[0])) {
                throw new CertificateException("Server presented another certificate");//$NON-NLS-1$
            }
        } finally {
            socket.close();
        }
    }

    /**
     * FileOutputStream truncates the file before store writes it anew. A store failure becomes a
     * ServiceException; a close failure after a good store becomes an IOException, while a close
     * failure after a failed store is only logged.
     */
    private void writeKeystore(File file, KeyStore ks) throws IOException, ServiceException {
        boolean result = true;
        
        OutputStream out = null;
        
        try {            
            if (logger.isTraceEnabled()) {
                logger.trace("Writing out updated keystore to: " + file);//$NON-NLS-1$
            }

            out = new FileOutputStream(file);
            ks.store(out, KEYSTORE_PASSWORD);
            
            if (logger.isTraceEnabled()) {
                logger.trace("Keystore updated successfully");//$NON-NLS-1$
            }
        } catch (Throwable t) {
            throw new ServiceException("Failed to write keystore", t);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    logger.warn("Failed to close keystore file", e);//$NON-NLS-1$
                    result = false;
                }
            }
        }
        
        if (!result) {
            throw new IOException("Failed to write to keystore (close problem?)");//$NON-NLS-1$
        }
    }
    
    /**
     * The https socket factory of the web services client while connected: sockets that trust the keystore.
     */
    private static class KeystoreSocketFactory implements SecureProtocolSocketFactory {

        private final SSLSocketFactory factory;

        KeystoreSocketFactory(SSLSocketFactory factory) {
            this.factory = factory;
        }

        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            return factory.createSocket(host, port, localAddress, localPort);
        }

        /**
         * A zero connection timeout means no limit and creates the socket directly; otherwise
         * ControllerThreadSocketFactory creates it on another thread and gives up after that many
         * milliseconds.
         */
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                HttpConnectionParams params) throws IOException {
            int timeout = params.getConnectionTimeout();
            return (timeout == 0) ? createSocket(host, port, localAddress, localPort)
                    : ControllerThreadSocketFactory.createSocket(this, host, port, localAddress, localPort, timeout);
        }

        public Socket createSocket(String host, int port) throws IOException {
            return factory.createSocket(host, port);
        }

        /**
         * Layers TLS over an already connected socket, as commons-httpclient does when tunnelling
         * through a proxy.
         */
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return factory.createSocket(socket, host, port, autoClose);
        }
    }

    /**
     * Delegating trust manager that keeps the chain presented by the server.
     */
    private static class SavingTrustManager implements X509TrustManager {

        private final X509TrustManager tm;
        /**
         * Holds the last chain passed to checkServerTrusted; stays null if the server's
         * certificates never arrive.
         */
        private X509Certificate[] chain;

        SavingTrustManager(X509TrustManager tm) {
            this.tm = tm;
        }

        public X509Certificate[] getAcceptedIssuers() {
            throw new UnsupportedOperationException();
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new UnsupportedOperationException();
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Stored before delegating, so the chain stays available even when the delegate
            // throws.
            this.chain = chain;
            tm.checkServerTrusted(chain, authType);
        }
    }
}
