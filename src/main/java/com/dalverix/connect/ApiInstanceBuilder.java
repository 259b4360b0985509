/*
 * Builds a typed API client from any AbstractApiFactory, aimed at the fixed production host and
 * authenticated with the project's user id and secret through a bearer filter. Proxy host, port
 * and, when required, credentials are copied from the injected NetworkSettings into one
 * HttpClientConfiguration. Both the auth filter and the built client share that configuration.
 * buildClient wraps the whole build in a thread context class loader swap.
 */
package com.dalverix.connect;

import com.dalverix.api.external.client.AbstractApiFactory;
import com.dalverix.api.external.client.HttpClientConfiguration;
import com.dalverix.api.external.client.auth.BearerAuthSecretFilter;
import com.dalverix.configuration.network.NetworkSettings;
import com.dalverix.translation.model.DalverixProjectConfig;

import java.util.Collections;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;

@Component
@Service(value = ApiInstanceBuilder.class)
public class ApiInstanceBuilder {
	private static final String PROD_API_HOST = "api.dalverix.com";
	private static final String PROD_API_BASE_URL = "https://" + PROD_API_HOST;

	@Reference
	private NetworkSettings networkSettings;

	/**
	 * Sets the thread context class loader to the factory's own loader while building, so lookups
	 * made through the context loader resolve against the factory's bundle. The finally block
	 * restores the caller's loader even when building throws.
	 */
	public <T> T buildClient (AbstractApiFactory<T> apiFactory, DalverixProjectConfig dalverixProjectConfig) {
		final ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();

		try {
			Thread.currentThread().setContextClassLoader(apiFactory.getClass().getClassLoader());
			return buildApiInstance(apiFactory, dalverixProjectConfig);
		} finally {
			Thread.currentThread().setContextClassLoader(savedClassLoader);
		}
	}

	private <T> T buildApiInstance (AbstractApiFactory<T> apiFactory, DalverixProjectConfig dalverixProjectConfig) {
		HttpClientConfiguration httpClientConfiguration = new HttpClientConfiguration();
		if (networkSettings.isProxyEnabled()) {
			httpClientConfiguration.setProxyHost(networkSettings.getProxyHost());
			httpClientConfiguration.setProxyPort(networkSettings.getProxyPort());

			if (networkSettings.requireProxyAuthentication()) {
				httpClientConfiguration.setProxyUser(networkSettings.getProxyUser());
				httpClientConfiguration.setProxyPassword(networkSettings.getProxyPassword());
			}
		}

		final BearerAuthSecretFilter authenticationFilter =
				new BearerAuthSecretFilter(
						dalverixProjectConfig.getUserId(), dalverixProjectConfig.getUserSecret(),
						PROD_API_HOST,
						httpClientConfiguration
				);

		return apiFactory.buildApi(
				Collections.singletonList(authenticationFilter),
				PROD_API_BASE_URL,
				httpClientConfiguration
		);
	}

	protected void bindNetworkSettings (NetworkSettings networkSettings) {
		this.networkSettings = networkSettings;
	}

	/**
	 * Clears the reference only if it is the instance being removed, so unbinding a replaced
	 * service does not wipe a newer binding.
	 */
	protected void unbindNetworkSettings (NetworkSettings toUnbind) {
		if (this.networkSettings == toUnbind) {
			this.networkSettings = null;
		}
	}
}
