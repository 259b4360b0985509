// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.connectors.appenders.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;
import ch.qos.logback.core.Layout;

import com.dalverix.stub.StubService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * The vendor's external logging appender. The stand-in sends nothing: it writes each event,
 * formatted by its layout, as one line of {@code <stub dir>/logs/external.log}. Channel, host,
 * buffer, queue and proxy settings are accepted and not used.
 */
public class ExternalAppender extends AppenderBase<ILoggingEvent> {

    private Layout<ILoggingEvent> layout;
    private Writer writer;

    public void setChannel(String channel) {
    }

    public void setHost(String host) {
    }

    public void setBufferMaxSize(int bufferMaxSize) {
    }

    public void setBufferTimeThreshold(int bufferTimeThreshold) {
    }

    public void setQueueSize(int queueSize) {
    }

    public void setProxyHost(String proxyHost) {
    }

    public void setProxyPort(Integer proxyPort) {
    }

    public void setProxyUser(String proxyUser) {
    }

    public void setProxyPassword(String proxyPassword) {
    }

    public void setLayout(Layout<ILoggingEvent> layout) {
        this.layout = layout;
    }

    /**
     * Starts the layout too (the project hands it over unstarted) and opens the file for appending.
     */
    @Override
    public void start() {
        if (layout.getContext() == null) {
            layout.setContext(getContext());
        }
        if (!layout.isStarted()) {
            layout.start();
        }
        File file = new File(StubService.root(), "logs/external.log");
        file.getParentFile().mkdirs();
        try {
            writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
        } catch (IOException e) {
            addError("Could not open " + file, e);
            return;
        }
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                addError("Could not close the log file", e);
            }
            writer = null;
        }
    }

    @Override
    protected void append(ILoggingEvent event) {
        try {
            writer.write(layout.doLayout(event));
            writer.write(System.lineSeparator());
            writer.flush();
        } catch (IOException e) {
            addError("Could not write the event", e);
        }
    }
}
