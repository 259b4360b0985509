package com.dalverix.content.impl.processors;

import com.dalverix.content.LanguageCopyProcessor;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for components that provides necessarily detection processing 
 * restrictions. On a complete basis you have to override {@link #doProcessing} method.
 */
@Component(componentAbstract = true)
public abstract class BaseLanguageCopyProcessor implements LanguageCopyProcessor {
	
	/**
	 * Built from getClass(), so log lines name the concrete processor rather than this base class.
	 */
	public final Logger LOGGER = LoggerFactory.getLogger(getClass());

    private static final boolean ENABLED_DEFAULT_VALUE = false;
    
    @Property(label="Enabled", description="Will do nothing if disabled.", boolValue=ENABLED_DEFAULT_VALUE)
    static final String ENABLED = "enabled";

    private static final int RANKING_DEFAULT_VALUE = 0;

    @Property(label="Ranking", intValue=RANKING_DEFAULT_VALUE, description = "Processors with higher raking are executed before ones with lower.")
    private static final String RANKING = "ranking";
    
    private boolean enabled = ENABLED_DEFAULT_VALUE;
	
    private int ranking = RANKING_DEFAULT_VALUE;

    @Activate
    public void activate(Map<String,Object> properties) {
        // Missing or unconvertible values fall back to the defaults, which are disabled and
        // ranking 0.
        this.enabled = PropertiesUtil.toBoolean(properties.get(ENABLED), ENABLED_DEFAULT_VALUE);
        this.ranking = PropertiesUtil.toInteger(properties.get(RANKING),RANKING_DEFAULT_VALUE);
    }

    @Override
    public void process(Resource targetResource, String targetLanguage) {
		// When disabled, doProcessing is not called from here and the target is left untouched.
		if(this.enabled) {
			this.doProcessing(targetResource, targetLanguage);
		} else {
			LOGGER.debug("Processor is disabled: nothing to do.");
		}
    }

    /**
     * Process target resource after all related translations are put in it.
     * @param targetResource Target resource already populated with translations.
     * @param targetLanguage Name of target language.
     */
	protected abstract void doProcessing(Resource targetResource, String targetLanguage);

	/**
	 * Final, so every subclass's ranking comes from the "ranking" configuration value, or 0 when
	 * it is unset.
	 */
	@Override
	public final int getRanking() {
		return ranking;
	}
    
}
