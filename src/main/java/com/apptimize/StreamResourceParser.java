package com.apptimize;

import java.io.InputStream;

abstract class StreamResourceParser<T> {
    public String fileName;
    public String url;
    public String mimeType;
    public String etag;
    final ConfigClient outer;

    public abstract T parse(InputStream inputStream);

    private StreamResourceParser(ConfigClient configClient) {
        this.outer = configClient;
        this.url = null;
        this.fileName = null;
        this.mimeType = null;
        this.etag = null;
    }
}
