package http;

import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the socket factory a secure connection is to use.
 */
public class SslBuilder {

    public static class Builder {
        private SSLSocketFactory socketFactory;

        public Builder setSocketFactory(SSLSocketFactory socketFactory) {
            this.socketFactory = socketFactory;
            return this;
        }
    }
}
