/*
 * OSGi component that exposes the context feature's settings: an enable switch, a context-override
 * flag, a custom HTTP header string and a thread pool size. Each is read once at activation from
 * the component's properties, with a per-property default. A non-empty header that fails
 * validation is replaced by the empty default, both in memory and in the stored configuration.
 * After activation the header getter therefore returns either an empty string or a header that
 * passed validation, and the other getters return the values captured by the last activation.
 */
package com.dalverix.proxy.context.connection;

import com.dalverix.services.OsgiConfigurationService;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.commons.osgi.PropertiesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service(ContextConfigurationsService.class)
@Component(metatype = true,
		label = ContextConfigurationsService.CONTEXT_CONFIGURATIONS_SERVICE_TITLE,
		description = "Various settings, affecting context capturing details and performance")
public class ContextConfigurationsService {

	public static final String CONTEXT_CONFIGURATIONS_SERVICE_TITLE = "Dalverix - Context Advanced Settings";

    private static final Logger LOGGER = LoggerFactory.getLogger(ContextConfigurationsService.class);

	private static final boolean ENABLED_DEFAULT_VALUE = true;
	@Property(label = "Enable", description = "Enables / Disabled the feature", boolValue = ENABLED_DEFAULT_VALUE)
	private static final String ENABLED_PROPERTY = "feature.enabled";

	private static final boolean OVERRIDE_CONTEXT_DEFAULT_VALUE = false;
	@Property(label = "Override context", description = "Context is matched for original strings without context if unchecked." +
			"But context can be updated matched for all strings regardless existing context if checked", boolValue = OVERRIDE_CONTEXT_DEFAULT_VALUE)
	private static final String OVERRIDE_CONTEXT_PROPERTY = "context.override";

	private static final String CUSTOM_HTTP_HEADER_DEFAULT_VALUE = "";
	@Property(label = "Custom HTTP header", description = "Add custom HTTP header into all context requests. Use format <header name>=<value>. An example, x-dalverix-connector=xyz", value = CUSTOM_HTTP_HEADER_DEFAULT_VALUE)
	private static final String CUSTOM_HTTP_HEADER_PROPERTY = "custom.http.header";

	private static final int POOL_SIZE_DEFAULT_VALUE = 5;
	@Property(label = "Pool Size", description = "Number of parallel threads used to capture context", intValue = POOL_SIZE_DEFAULT_VALUE)
	private static final String POOL_SIZE_PROPERTY = "pool.size";

	/**
	 * Upper bound on the whole "name=value" string, checked before anything else: 300 characters
	 * pass and 301 fail.
	 */
	private static final int CUSTOM_HTTP_HEADER_MAX_LENGTH = 300;
	private static final String CUSTOM_HTTP_HEADER_SPLITTER = "=";

	/**
	 * Configuration PID under which the reset header value is written back; it equals this class's
	 * fully qualified name.
	 */
	private static final String COMPONENT_PID = ContextConfigurationsService.class.getName();

	@Reference
	private OsgiConfigurationService osgiConfigurationService;

	private boolean enabled;
	private boolean overrideContext;
	private String customHttpHeader;
	private int poolSize;

	@Activate
	protected void activate(final Map<String, Object> properties) {
		// PropertiesUtil falls back to the given default when a property is missing, so each field
		// gets a value even from an empty map.
		enabled = PropertiesUtil.toBoolean(properties.get(ENABLED_PROPERTY), ENABLED_DEFAULT_VALUE);
		overrideContext = PropertiesUtil.toBoolean(properties.get(OVERRIDE_CONTEXT_PROPERTY),
				OVERRIDE_CONTEXT_DEFAULT_VALUE);
		poolSize = PropertiesUtil.toInteger(properties.get(POOL_SIZE_PROPERTY), POOL_SIZE_DEFAULT_VALUE);
		customHttpHeader = PropertiesUtil.toString(properties.get(CUSTOM_HTTP_HEADER_PROPERTY),
				CUSTOM_HTTP_HEADER_DEFAULT_VALUE);
		// An empty header means none and skips validation. An invalid one has already been logged
		// by the validator; it is cleared here, and the empty value is also saved through the
		// configuration service so the rejected value does not remain in the stored configuration.
		if (StringUtils.isNotEmpty(customHttpHeader) && !isCustomHttpHeaderValid(customHttpHeader)) {
			customHttpHeader = CUSTOM_HTTP_HEADER_DEFAULT_VALUE;
			osgiConfigurationService.setProperty(COMPONENT_PID, CUSTOM_HTTP_HEADER_PROPERTY, CUSTOM_HTTP_HEADER_DEFAULT_VALUE);
		}
	}

	/**
	 * Runs four checks in order: total length, presence of "=", non-empty name and value around
	 * the first "=", and no whitespace in the name. The first check that fails logs a warning and
	 * returns false.
	 */
	private boolean isCustomHttpHeaderValid(String header) {
		if (header.length() > CUSTOM_HTTP_HEADER_MAX_LENGTH) {
			LOGGER.warn("Custom http header \"{}\" has length more than {}",
					header, CUSTOM_HTTP_HEADER_MAX_LENGTH);
			return false;
		}
		if (!StringUtils.contains(header, CUSTOM_HTTP_HEADER_SPLITTER)) {
			LOGGER.warn("Custom http header \"{}\" does not contain splitter \"{}\"",
					header, CUSTOM_HTTP_HEADER_SPLITTER);
			return false;
		}
		String headerName = StringUtils.left(header, StringUtils.indexOf(header, CUSTOM_HTTP_HEADER_SPLITTER));
		// For "x-dalverix-connector=xyz" the name is "x-dalverix-connector" and the value is
		// "xyz". For "h=a=b" the value is "a=b", since only the first "=" splits.
		String headerValue = StringUtils.substringAfter(header, CUSTOM_HTTP_HEADER_SPLITTER);
		// For example, "=xyz" fails because the name is empty, and "x-dalverix-connector=" fails
		// because the value is empty.
		if (StringUtils.isEmpty(headerName) || StringUtils.isEmpty(headerValue)) {
			LOGGER.warn("Header name \"{}\" or header value \"{}\" is empty of header \"{}\"",
					new Object[]{headerName, headerValue, header});
			return false;
		}
		// The pattern matches when a whitespace character occurs anywhere in the name, so "x
		// dalverix=1" is rejected; whitespace in the value is allowed.
		if (headerName.matches("(.*)\\s(.*)")) {
			LOGGER.warn("Header name \"{}\" contains whitespace(s) of header \"{}\"",
					headerName, header);
			return false;
		}
		return true;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isOverrideContext() {
		return overrideContext;
	}

	public String getCustomHttpHeader() {
		return customHttpHeader;
	}

	public int getPoolSize() {
		return poolSize;
	}

	protected void bindOsgiConfigurationService(OsgiConfigurationService osgiConfigurationService) {
		this.osgiConfigurationService = osgiConfigurationService;
	}

	/**
	 * The field is cleared only when the service being removed is the one held, so an unbind that
	 * arrives after a newer bind leaves the newer reference in place.
	 */
	protected void unbindOsgiConfigurationService(OsgiConfigurationService service) {
		if (this.osgiConfigurationService == service) {
			this.osgiConfigurationService = null;
		}
	}

}
