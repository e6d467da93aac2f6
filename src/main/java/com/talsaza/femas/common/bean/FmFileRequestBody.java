/*
 * Wraps an OkHttp request body so that upload progress is reported while it is written. writeTo
 * routes the wrapped body's bytes through a ProgressSink, which forwards them and then tells the
 * listener the running count and the contentLength() total.
 */
package com.talsaza.femas.common.bean;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class FmFileRequestBody extends RequestBody {


    public FmFileRequestBody(RequestBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    //实际的待包装请求体
    private final RequestBody body;
    //进度回调接口
    private final ProgressListener listener;
    //缓存的请求体长度
    private long cachedLength;

    /**
     * A cached 0 counts as not yet fetched, so an empty body is re-queried on every call; a -1
     * from the wrapped body is cached, and an IOException also yields -1.
     */
    @Override
    public long contentLength() {
        try {
            if (cachedLength == 0) {
                cachedLength = body.contentLength();
            }
            return cachedLength;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1L;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSink bufferedSink = Okio.buffer(new ProgressSink(sink));
        body.writeTo(bufferedSink);
        // Flushing pushes the last buffered bytes through ProgressSink, so the final progress call
        // reaches the full length.
        bufferedSink.flush();
    }


    private final class ProgressSink extends ForwardingSink {
        private long bytesWritten = 0;

        ProgressSink(Sink delegate) {
            super(delegate);
        }

        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // A fresh ProgressSink is made per writeTo, so counts restart at zero; for example,
            // writes of 8192, 8192 and 3616 bytes of a 20000-byte body report 8192, 16384, then
            // 20000 of 20000.
            bytesWritten += byteCount;
            listener.onProgress(bytesWritten, contentLength());
        }
    }

    public interface ProgressListener {
        void onProgress(long current, long total);
    }
}
