package com.dalverix.standin;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.Collections;
import java.util.Map;

/** The AEM stand-in for a test class, as a class rule: started on a vendor folder of its own, stopped after. */
public final class StandInRule extends ExternalResource {

    private final TemporaryFolder stubDir = new TemporaryFolder();
    private final Map<String, Map<String, Object>> config;
    private final String[] contentFiles;
    public AemStandIn aem;
    public StandInHttp http;

    public StandInRule(String... contentFiles) {
        this(Collections.<String, Map<String, Object>>emptyMap(), contentFiles);
    }

    public StandInRule(Map<String, Map<String, Object>> config, String... contentFiles) {
        this.config = config;
        this.contentFiles = contentFiles;
    }

    public File stubDir() {
        return stubDir.getRoot();
    }

    @Override
    protected void before() throws Throwable {
        stubDir.create();
        System.setProperty("dalverix.stub.dir", stubDir.getRoot().getPath());
        aem = AemStandIn.start(0, config, contentFiles);
        http = new StandInHttp(aem);
    }

    @Override
    protected void after() {
        // aem stays null when before failed ahead of the start; the folder is deleted either way.
        if (aem != null) {
            aem.stop();
        }
        stubDir.delete();
    }
}
