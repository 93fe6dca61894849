/*
 * Plain holder of a download's URL, file name, target path and callback. Its Builder fills it, and
 * Downloader, in the same package, reads the fields directly.
 */
package com.nordaren.utils.download;

public class DownloadRequest {
    String url;
    String title;
    String savePath;
    DownloadCallback callback;

    public static class Builder {
        private final DownloadRequest request = new DownloadRequest();

        public Builder url(String url) {
            request.url = url;
            return this;
        }

        public Builder title(String title) {
            request.title = title;
            return this;
        }

        /**
         * The file to write; when it is a directory, the file is named by the title.
         */
        public Builder savePath(String savePath) {
            request.savePath = savePath;
            return this;
        }

        public Builder callback(DownloadCallback callback) {
            request.callback = callback;
            return this;
        }

        public DownloadRequest build() {
            // Returns the builder's single instance, so a setter called after build still changes
            // the request already built.
            return request;
        }
    }
}
