/*
 * Assembles the two download flows as chains of steps, using the bound configuration and language
 * copy manager services. Each add links the new step in front of the previous one, so the last add
 * becomes the head. CreateRevision, UpdateLastModified, ProcessLanguageCopy and
 * StoreTranslatedProperties delegate before acting, while SynchronizeLanguageCopy acts first, so
 * their work runs in add order.
 */
package com.dalverix.services.download;

import com.dalverix.content.LanguageCopyManager;
import com.dalverix.services.DownloadFlow;
import com.dalverix.services.DownloadFlowBuilder;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.ResourceResolver;

@Service
@Component
public class DownloadChainBuilder implements DownloadFlowBuilder {
	@Reference
	private DownloadFlowConfigurationsService downloadFlowConfigurations;
	@Reference
	private LanguageCopyManager languageCopyManager;

	@Override public DownloadFlow create(ResourceResolver resolver) {

		// A when call affects only the add right after it: with protection off,
		// UpdateSubmissionLockedProperties is left out and UpdateLastModified links directly to
		// PreserveLockedPropertyValues.
		return AbstractDownloadFlowStep.ChainBuilder.newChain()
				.add(new SynchronizeLanguageCopy(resolver, languageCopyManager))
				.add(new StoreTranslatedProperties(resolver, languageCopyManager))
				.add(new ProcessLanguageCopy(resolver, languageCopyManager))
				.add(new PreserveLockedPropertyValues(resolver))
					.when(downloadFlowConfigurations.isProtectLanguageCopyChanges())
				.add(new UpdateSubmissionLockedProperties(resolver, downloadFlowConfigurations.getProtectedPropertiesPredicate()))
				.add(new UpdateLastModified(resolver))
				.add(new CreateRevision(resolver))
				.build();
	}

	/**
	 * UpdateTag runs first, and UpdateLastModified then touches the page only if UpdateTag
	 * reported a change.
	 */
	@Override public DownloadFlow createTagDownloadFlow(ResourceResolver resolver) {
		return AbstractDownloadFlowStep.ChainBuilder.newChain()
				.add(new UpdateTag(resolver))
				.add(new UpdateLastModified(resolver))
				.build();
	}

	protected void bindDownloadFlowConfigurations(DownloadFlowConfigurationsService downloadFlowConfigurations) {
		this.downloadFlowConfigurations = downloadFlowConfigurations;
	}

	protected void unbindDownloadFlowConfigurations(DownloadFlowConfigurationsService service) {
		if (downloadFlowConfigurations == service) {
			downloadFlowConfigurations = null;
		}
	}

	protected void bindLanguageCopyManager(LanguageCopyManager languageCopyManager) {
		this.languageCopyManager = languageCopyManager;
	}

	/**
	 * Clears the field only when the instance being unbound is the one held, so a newer binding is
	 * kept.
	 */
	protected void unbindLanguageCopyManager(LanguageCopyManager manager) {
		if (languageCopyManager == manager) {
			languageCopyManager = null;
		}
	}

}
