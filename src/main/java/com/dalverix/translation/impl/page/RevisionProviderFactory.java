/*
 * Builds the RevisionProvider used for one source resource and its translation settings. A
 * provider that creates a new revision is always built first, labelled with the target locales and
 * the current local time. It is either returned as is or handed to a provider that looks up the
 * published revision. The choice depends on the settings' revision strategy, and for DEFAULT on
 * the injected copy handler factory.
 */
package com.dalverix.translation.impl.page;

import com.google.common.base.Joiner;
import com.dalverix.content.CopyHandlerFactory;
import com.dalverix.translation.TranslationSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.Service;
import org.apache.sling.api.resource.Resource;

@Service(RevisionProviderFactory.class)
@Component
public class RevisionProviderFactory {

    /**
     * Injected by OSGi through the bind/unbind pair below; read each time a provider is chosen
     * under the DEFAULT strategy.
     */
    @Reference
    private CopyHandlerFactory copyHandlerFactory;

    /**
     * Chooses between the published revision and a new one labelled with the target locales and
     * local time, e.g. "Dalverix translation to de, fr at dd.MM.yyyy HH.mm".
     */
    RevisionProvider createRevisionProvider(Resource sourceResource, TranslationSettings translationSettings) {
        // SimpleDateFormat is not thread-safe, so a new instance is made per call instead of being
        // shared between concurrent callers.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH.mm");
        String label = "Dalverix translation to " + Joiner.on(", ").join(translationSettings.getTargetCqLocaleCodes()) + " at " + dateFormat.format(new Date());
        CreateNewRevisionProvider createNewRevisionProvider = new CreateNewRevisionProvider(sourceResource, label);
        // The new-revision provider is built in both branches, so the published-revision provider
        // always has it to work with.
        if (shouldUsePublishedRevision (translationSettings)) {
            return new FindPublishedRevisionProvider (sourceResource, createNewRevisionProvider);
        }
        else {
            return createNewRevisionProvider;
        }
    }

    private boolean shouldUsePublishedRevision(TranslationSettings translationSettings) {
        // DEFAULT defers to copyHandlerFactory.sendApprovedContent(); any other strategy yields
        // true only when it is PUBLISHED. Example: strategy PUBLISHED gives true without
        // consulting the factory, so the published-revision provider is returned.
        return (translationSettings.getRevisionStrategy()== TranslationSettings.RevisionStrategy.DEFAULT) ?
                copyHandlerFactory.sendApprovedContent():
                translationSettings.getRevisionStrategy()== TranslationSettings.RevisionStrategy.PUBLISHED;

    }

    @SuppressWarnings("UnusedDeclaration")
    protected void bindCopyHandlerFactory(CopyHandlerFactory copyHandlerFactory) {
        this.copyHandlerFactory = copyHandlerFactory;
    }

    @SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression", "ConstantConditions"})
    protected void unbindCopyHandlerFactory(CopyHandlerFactory copyHandlerFactory ) {
        // Clears the reference only if the departing service is the one still bound, so an unbind
        // that arrives after a newer bind leaves the newer service in place.
        if (this.copyHandlerFactory == copyHandlerFactory) {
            this.copyHandlerFactory = null;
        }
    }
}
