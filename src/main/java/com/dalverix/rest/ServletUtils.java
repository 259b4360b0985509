package com.dalverix.rest;

import com.dalverix.exception.DalverixException;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;

import java.io.IOException;
import java.util.List;

import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;

/**
 * Interface for servlet utils methods.
 *
 * @see ServletUtilsImpl
 */
public interface ServletUtils {

    /**
     * Write to response json with values from nodes by path typesRootPath
     */
    void writeTypesJsonResponse(SlingHttpServletRequest request, SlingHttpServletResponse response, String typesRootPath, String typesKey) throws IOException, DalverixException;

    /**
     * Write to response json with values from nodes by path typesRootPath except excluded
     */
    void writeTypesJsonResponse(SlingHttpServletRequest request, SlingHttpServletResponse response, String typesRootPath, String typesKey, List<String> excluded) throws IOException, DalverixException;

    /**
     * Get {@link DalverixSiteConfig} from {@link DalverixSiteConfigService} based on {@link SlingHttpServletRequest}
     * The order of obtaining is determined by this logic:
     * <ul>
     * <li>getting site config by given path parameter ({@code path} or {@code pagePath} or {@code pathField})</li>
     * <li>getting site config by older source path parameter {@code oldSource}</li>
     * <li>getting site config by given paths parameter(s) {@code paths})</li>
     * <li>getting site config by given fileUri parameter {@code fileUri})</li>
     * <li>getting site config by given cancel submissions parameter {@code cancelSubmissions})</li>
     * <li>getting site config by given node paths parameter(s) {@code nodePaths})</li>
     * </ul>
     *
     * @param request current request
     * @return site config or null if no dalverix site config obtainable
     */

    DalverixSiteConfig getSiteConfigByRequest(SlingHttpServletRequest request) throws DalverixException;

    /**
     * Resolves the site config through the site config service's source path lookup. It never
     * returns null: a missing config and a repository failure both end in DalverixException.
     * Every request-based lookup in the implementation ends here, so getSiteConfigByRequest
     * returns null only when no lookup parameter is given.
     */
    DalverixSiteConfig getSiteConfigByPath(String path) throws DalverixException;
}
