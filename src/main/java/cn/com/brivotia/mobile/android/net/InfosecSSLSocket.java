/*
 * Wraps a native SSL session handle in the java.net.Socket API so callers can use plain streams.
 * The constructor fills an InfosecSocketParam with host, port and 30-second timeouts, and the
 * setters add trust and client certificates. All setters must run before connect(), which passes
 * that param to InfosecSocketRequest and keeps the returned handle. The connected flag gates the
 * setters and stream creation, and the inner stream classes share the outer handle and call the
 * native read and write directly. close() releases the handle through the same request object.
 */
package cn.com.brivotia.mobile.android.net;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

@Keep
public class InfosecSSLSocket extends Socket implements InfosecSSLOption {
    /**
     * Native session handle from createSSLContext; 0 means no session was created.
     */
    private long mSSLContext;
    /**
     * True from a successful connect() until a close() whose release succeeds; every setter throws
     * while it is true.
     */
    private boolean connected;
    private InfosecSocketParam socketParam = new InfosecSocketParam();
    private InfosecSocketRequest socketRequest;

    /**
     * Timeouts here are in seconds, matching the conversion in setSoTimeout; no native work
     * happens until connect().
     */
    public InfosecSSLSocket(@NonNull String ip, int port) {
        this.socketParam.setConnectTimeout(30);
        this.socketParam.setResponseTimeout(30);
        this.socketParam.setHostIP(ip);
        this.socketParam.setHostPort(port);
        this.socketRequest = new InfosecSocketRequest();
    }

    /**
     * Overload with no address: host and port come from the constructor. A zero handle means the
     * native side failed, and connected is then not set.
     */
    public boolean connect() {
        this.mSSLContext = this.socketRequest.createSSLContext(this.socketParam);
        if(this.mSSLContext != 0L) {
            this.connected = true;
        }

        return this.connected;
    }

    /**
     * Reports the native session state, not the state kept by the java.net.Socket superclass.
     */
    public boolean isConnected() {
        return this.connected;
    }

    public void close() {
        // stays connected only if the release failed; closing again does not release the handle twice
        if(this.connected) {
            this.connected = !this.socketRequest.closeSSLContext(this.mSSLContext);
        }
    }

    /**
     * Each call returns a new stream object, and all of them read through the same handle.
     */
    public InputStream getInputStream() {
        if(this.connected && this.mSSLContext != 0L) {
            return new InfosecSSLInputStream();
        } else {
            throw new IllegalStateException("Cannot get InputStream when there is no connection or connection fails");
        }
    }

    public OutputStream getOutputStream() {
        if(this.connected && this.mSSLContext != 0L) {
            return new InfosecSSLOutputStream();
        } else {
            throw new IllegalStateException("Cannot get OutputStream when there is no connection or connection fails");
        }
    }

    /**
     * Takes milliseconds and truncates them to whole seconds: 2500 gives 2, and 999 gives 0.
     */
    public synchronized void setSoTimeout(int timeout) {
        if(this.connected) {
            throw new IllegalStateException("Cannot set timeout after connection is set");
        } else if(timeout <= 0) {
            throw new IllegalArgumentException("timeout can't be negative");
        } else {
            this.socketParam.setConnectTimeout(timeout / 1000);
            this.socketParam.setResponseTimeout(timeout / 1000);
        }
    }

    public void setTrustCert(@NonNull String trustCert) {
        if(this.connected) {
            throw new IllegalStateException("Cannot set trustCert after connection is set");
        } else {
            // Wraps the single path in a one-element array, replacing any earlier list.
            this.socketParam.setCaFile(new String[]{trustCert});
        }
    }

    /**
     * Returns the first path; before setTrustCert the list is null, so this throws
     * NullPointerException.
     */
    public String getTrustCert() {
        return this.socketParam.getCaFile()[0];
    }

    /**
     * encCert, encKey and keyPass are stored as given, null included; an alias and PIN set earlier
     * are not cleared, so both credential kinds can reach the native side.
     */
    public void setClientCert(@NonNull String signCert, @NonNull String signKey, String encCert, String encKey, String keyPass) {
        if(this.connected) {
            throw new IllegalStateException("Cannot set clientCert after connection is set");
        } else {
            this.socketParam.setSignCert(signCert);
            this.socketParam.setSignKey(signKey);
            this.socketParam.setEncCert(encCert);
            this.socketParam.setEncKey(encKey);
            this.socketParam.setSslPasswd(keyPass);
        }
    }

    /**
     * Stored alongside any file credentials set earlier; neither setClientCert overload clears the
     * other.
     */
    public void setClientCert(@NonNull String certAlias, @NonNull String certPIN) {
        if(this.connected) {
            throw new IllegalStateException("Cannot set clientCert after connection is set");
        } else {
            this.socketParam.setCertAlias(certAlias);
            this.socketParam.setCertPIN(certPIN);
        }
    }

    /**
     * Every write goes straight to the native session with no buffering, so the inherited flush
     * has nothing to do.
     */
    private final class InfosecSSLOutputStream extends OutputStream {
        public void write(int oneByte) throws IOException {
            // The cast keeps the low eight bits: 0x1FF sends 0xFF.
            this.write(new byte[]{(byte)oneByte});
        }

        /**
         * A non-zero native result means the data was not sent, and throws IOException.
         */
        public void write(@NonNull byte[] buffer) throws IOException {
            if(InfosecSSLSocket.this.socketRequest.writeSSLData(InfosecSSLSocket.this.mSSLContext, buffer) != 0) {
                throw new IOException("SSL write failed");
            }
        }

        public void write(@NonNull byte[] buffer, int offset, int count) throws IOException {
            // The offset + count >= 0 test catches int overflow: offset 10 and count
            // Integer.MAX_VALUE sum to a negative number that would pass the length check.
            if(offset >= 0 && offset <= buffer.length && count >= 0 && offset + count <= buffer.length && offset + count >= 0) {
                if(count != 0) {
                    // The slice is copied because the native write takes a whole array; a count of
                    // 0 sends nothing.
                    byte[] mBuf = new byte[count];
                    System.arraycopy(buffer, offset, mBuf, 0, count);
                    this.write(mBuf);
                }

            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }

    /**
     * Single-byte reads use the native receive call, while array reads use the stream read call.
     */
    private final class InfosecSSLInputStream extends InputStream {
        public int read() {
            // A null or empty result is reported as -1, meaning end of stream.
            byte[] mBuf = InfosecSSLSocket.this.socketRequest.recvSSLData(InfosecSSLSocket.this.mSSLContext, 1L);
            // Masking turns a signed byte into 0 to 255, so byte -1 returns 255 and stays distinct
            // from end of stream.
            return mBuf == null || mBuf.length == 0 ? -1 : mBuf[0] & 0xFF;
        }

        public int read(@NonNull byte[] buffer) {
            int mRet = -1;
            // Asks for at most buffer.length bytes and copies them to the start of buffer; the
            // copy throws if the native side returns more than was asked.
            byte[] mBuf = InfosecSSLSocket.this.socketRequest.readSSLData(InfosecSSLSocket.this.mSSLContext, buffer.length);
            if(mBuf != null && mBuf.length > 0) {
                System.arraycopy(mBuf, 0, buffer, 0, mBuf.length);
                mRet = mBuf.length;
            }

            return mRet;
        }

        public int read(@NonNull byte[] buffer, int offset, int count) {
            int mRet = -1;
            // Written as count <= buffer.length - offset so the bound check cannot overflow the
            // way offset + count could.
            if(offset >= 0 && count >= 0 && count <= buffer.length - offset) {
                // A zero count returns 0 without calling native code, as the InputStream contract
                // requires.
                if(count == 0) {
                    mRet = 0;
                } else {
                    // Fills buffer from offset; a null or empty result returns -1 as end of
                    // stream.
                    byte[] mBuf = InfosecSSLSocket.this.socketRequest.readSSLData(InfosecSSLSocket.this.mSSLContext, count);
                    if(mBuf != null && mBuf.length > 0) {
                        System.arraycopy(mBuf, 0, buffer, offset, mBuf.length);
                        mRet = mBuf.length;
                    }
                }

                return mRet;
            } else {
                throw new IndexOutOfBoundsException();
            }
        }
    }
}
