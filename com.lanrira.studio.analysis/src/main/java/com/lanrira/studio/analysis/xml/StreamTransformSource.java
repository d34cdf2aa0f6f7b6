/*
 * Wraps an input stream as a transform source: each getSrouce call gives a new StreamSource over
 * the same stream, and close closes that stream.
 */
package com.lanrira.studio.analysis.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transform source reading from a stream; close() closes the stream.
 */
public class StreamTransformSource implements ITransformSource {
    private final transient Log logger = LogFactory.getLog(getClass());
    private final InputStream stream;

    public StreamTransformSource(InputStream stream) {
        this.stream = stream;
    }

    public Source getSrouce() {
        return new StreamSource(stream);
    }

    public void close() {
        // A failed close is logged at debug level and never reaches the caller.
        try {
            stream.close();
        } catch (IOException e) {
            logger.debug("Failed to close transform source stream", e);
        }
    }
}
