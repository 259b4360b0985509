package com.dalverix.translation.ajax;

import com.dalverix.translation.dto.DalverixSiteConfigDto;
import com.dalverix.translation.dto.TargetInfoDto;
import com.dalverix.translation.model.CqLocale;
import com.dalverix.translation.model.smartlingsiteconfig.DigitalAssetDalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfig;
import com.dalverix.translation.model.smartlingsiteconfig.DalverixSiteConfigType;
import com.dalverix.translation.model.smartlingsiteconfig.TargetInfo;
import com.dalverix.translation.service.smartlingsiteconfig.DalverixSiteConfigService;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.sling.SlingServlet;
import org.apache.sling.api.SlingHttpServletRequest;
import org.apache.sling.api.SlingHttpServletResponse;
import org.apache.sling.api.resource.Resource;
import org.apache.sling.api.resource.ResourceResolver;
import org.apache.sling.api.servlets.SlingAllMethodsServlet;
import org.apache.sling.commons.json.JSONArray;
import org.apache.sling.commons.json.JSONException;
import org.apache.sling.commons.json.JSONObject;
import org.apache.sling.commons.json.JSONTokener;
import org.apache.sling.commons.json.io.JSONWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet handles rest requests to the TOC (table of content -- list of all
 * configurations). These are:
 * <ol>
 * <li>{@code GET} -- return a list of all configurations:
 * <ul>
 * <li>request path: {@code MAPPING_PATH}</li>
 * <li>request params: none</li>
 * <li>response:
 * <pre>[{@code {
 *     "configCount"    number of configurations (number),
 *     "configurations" list (array) of all "Dalverix site configurations"
 * }}]</pre></li></ul></li>
 * <li>{@code POST} -- carries out dalverix site configuration save or delete:
 * <ul>
 * <li>request path: {@code MAPPING_PATH}</li>
 * <li>request body: {@code {
 *     "configurations" JSON array with configuration data (or ids to delete)
 * }}</li>
 * <li>request params: {@code {
 *     "delete"         any non-empty value means delete the configuration whose id is first in the array
 * }}</li>
 * <li>response:
 * <pre>[{@code {
 *     "success"        successful (boolean)
 * }}]</pre></li></ul></li>
 * </ol>
 */
@SlingServlet(paths = DalverixSiteConfigurationServlet.MAPPING_PATH)
public class DalverixSiteConfigurationServlet extends SlingAllMethodsServlet {

    static final String MAPPING_PATH = "/services/translation/smtsiteconfig";

    private static final Logger LOG =
            LoggerFactory.getLogger(DalverixSiteConfigurationServlet.class);

    private static final String CONFIGURATIONS_KEY = "configurations";
    private static final String CONFIG_COUNT_KEY = "configCount";
    private static final String TARGET_INFOS_KEY = "targetInfos";
    private static final String DELETE_KEY = "delete";
    private static final String SUCCESS_KEY = "success";
    private static final String SOURCE_LOCALE_KEY = "sourceLocale";

    private static final String CONTENT_TYPE_JSON = "application/json";

    private static final String CHARSET_ENCODING = "utf-8";

    private static final String PATH_NOT_FOUND_MESSAGE = "Path '%s' not found."; // NOPMD

    @Reference
    private DalverixSiteConfigService dalverixSiteConfigService;

    @Override
    public void doPost(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {

        // 0a. Reading data from request
        // 0b. Checks if it is delete
        // 0c. Getting the current user's session
        // 1.  Try to find dalverixSiteConfigs resource; if not found return
        //     with error (400 -- Bad Request)
        // 2.  Prepare response
        // 3a. Return with error (200 with success equal false):
        //     if configuration data are not found in request
        // 3b. Check if it is delete; if so then delete the configuration
        //     with the id passed in request
        // 3c. Otherwise for each object in JSON array create and save a configuration
        //     Write {@code { success : true } }
        // 4.  If JSON processing fails then log it and fail the request

        // 0a. Reading data from request
        final StringBuilder content = new StringBuilder();
        final char[] buffer = new char[2048]; // NOPMD
        final Reader reader = request.getReader();
        int n;
        while ((n = reader.read(buffer)) != -1) {
            content.append(buffer, 0, n);
        }

        JSONObject configsJsonObject = new JSONObject();
        try {
            configsJsonObject = new JSONObject(new JSONTokener(content.toString()));
        } catch (JSONException pe) {
            LOG.info("Error on JSON process", pe);
        }

        // 0b. Checks if it is delete
        final boolean isDelete = StringUtils.isNotEmpty(request.getParameter(DELETE_KEY));

        // 0c. Getting the current user's session
        final ResourceResolver resourceResolver = request.getResourceResolver();
        final Session session = resourceResolver.adaptTo(Session.class);

        // 1.  Try to find dalverixSiteConfigs resource; if not found return
        //     with error (400 -- Bad Request)
        final Resource configsResource = resourceResolver.getResource(
                dalverixSiteConfigService.getDalverixSiteConfigRootPath());
        if (null == configsResource) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    String.format(PATH_NOT_FOUND_MESSAGE, dalverixSiteConfigService.getDalverixSiteConfigRootPath()));
            return;
        }

        // 2.  Prepare response
        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(CHARSET_ENCODING);

        // 3a. Return with error (200 with success equal false):
        //     if configuration data are not found in request
        // 3b. Check if it is delete; if so then delete the configuration
        //     with the id passed in request
        // 3c. Otherwise for each object in JSON array create and save a configuration
        //     Write {@code { success : true } }
        try {
            final JSONWriter jsonWriter = new JSONWriter(response.getWriter());
            jsonWriter.object();

            if (!configsJsonObject.has(CONFIGURATIONS_KEY)) {
                jsonWriter.key(SUCCESS_KEY).value(false);
                jsonWriter.endObject();
                return;
            }

            final JSONArray configsJsonArray = configsJsonObject.getJSONArray(CONFIGURATIONS_KEY);

            if (isDelete) {
                dalverixSiteConfigService.delete(session, configsJsonArray.getString(0));
            } else {
                for (int i = 0; i < configsJsonArray.length(); i++) {
                    final JSONObject configJsonObject = configsJsonArray.getJSONObject(i);
                    final DalverixSiteConfigDto dalverixSiteConfigDto = getDalverixSiteConfigDto(configJsonObject);
                    dalverixSiteConfigService.save(session, dalverixSiteConfigDto);
                }
            }
            jsonWriter.key(SUCCESS_KEY).value(true);
            jsonWriter.endObject();
        } catch (RepositoryException re) {
            LOG.error("Fail load data from repository", re);
            throw new ServletException(re);
        } catch (JSONException pe) {
            LOG.info("Error on JSON process", pe);
            throw new ServletException(pe);
        }
    }

    @Override
    public void doGet(SlingHttpServletRequest request, SlingHttpServletResponse response)
            throws ServletException, IOException {

        // 0.  Getting the current user's session
        // 1.  Prepare response
        // 2.  Get all dalverix site configurations
        // 3.  For each configuration:
        //     3.1 write into response

        // 0.  Getting the current user's session
        final ResourceResolver resourceResolver = request.getResourceResolver();
        final Session session = resourceResolver.adaptTo(Session.class);

        // 1.  Prepare response
        response.setContentType(CONTENT_TYPE_JSON);
        response.setCharacterEncoding(CHARSET_ENCODING);
        final JSONWriter jsonWriter = new JSONWriter(response.getWriter());

        // 2.  Get all dalverix site configurations
        // 3.  For each configuration:
        //     3.1 write into response
        try {
            jsonWriter.object();
            final List<DalverixSiteConfig> dalverixSiteConfigs = dalverixSiteConfigService.findAll(session);
            jsonWriter.key(CONFIG_COUNT_KEY).value(dalverixSiteConfigs.size());
            jsonWriter.key(CONFIGURATIONS_KEY);
            jsonWriter.array();
            for (DalverixSiteConfig dalverixSiteConfig : dalverixSiteConfigs) {
                try {
                    writeDalverixConfig(jsonWriter, dalverixSiteConfig);
                } catch (RepositoryException re) {
                    LOG.error("Fail load dalverix site config (id = "
                            + dalverixSiteConfig.getConfigId()
                            + ") from repository", re);
                }
            }
            jsonWriter.endArray();
            jsonWriter.endObject();
        } catch (RepositoryException re) {
            LOG.error("Fail load data from repository", re);
            throw new ServletException(re);
        } catch (JSONException pe) {
            LOG.error("Error on JSON process", pe);
        }
    }

    /**
     * Convert get from request JSON object
     * to DalverixSiteConfigDto.
     *
     * @param configJsonObject
     * @return DalverixSiteConfigDto
     * @throws JSONException
     */
    private DalverixSiteConfigDto getDalverixSiteConfigDto(final JSONObject configJsonObject)
            throws JSONException {
        final DalverixSiteConfigDto dalverixSiteConfigDto = new DalverixSiteConfigDto();
        dalverixSiteConfigDto.setConfigId(configJsonObject.optString("configId"));
        dalverixSiteConfigDto.setConfigName(configJsonObject.optString("configName"));
        dalverixSiteConfigDto.setConfigType(configJsonObject.optString("configType"));
        dalverixSiteConfigDto.setGeneralProjectId(configJsonObject.optString("generalProjectId"));
        dalverixSiteConfigDto.setGeneralUserSecret(configJsonObject.optString("generalUserSecret"));
        dalverixSiteConfigDto.setGeneralUserId(configJsonObject.optString("generalUserId"));
        dalverixSiteConfigDto.setCallbackUrl(configJsonObject.optString("callbackUrl"));
        dalverixSiteConfigDto.setRetrievalType(configJsonObject.optString("retrievalType"));
        dalverixSiteConfigDto.setSourcePath(configJsonObject.optString("sourcePath"));
        dalverixSiteConfigDto.setSourceLocalePath(configJsonObject.optString("sourceLocalePath"));
        dalverixSiteConfigDto.setServerUri(configJsonObject.optString("serverUri"));

        dalverixSiteConfigDto.setLogin(configJsonObject.optString("login"));
        dalverixSiteConfigDto.setPassword(configJsonObject.optString("password"));

        final JSONArray fileTypesJsonArray = getJSONArray("fileTypes", configJsonObject);
        final String[] fileTypes = getFileTypes(fileTypesJsonArray);
        dalverixSiteConfigDto.setFileTypes(fileTypes);

        final JSONArray targetInfoJsonArray = getJSONArray(TARGET_INFOS_KEY, configJsonObject);
        final List<TargetInfoDto> targetInfoDtoList = new ArrayList<TargetInfoDto>();
        for (int j = 0; j < targetInfoJsonArray.length(); j++) {
            final JSONObject targetInfoJsonObject = targetInfoJsonArray.getJSONObject(j);
            final TargetInfoDto targetInfoDto = getTargetInfoDto(targetInfoJsonObject);
            targetInfoDtoList.add(targetInfoDto);
        }
        dalverixSiteConfigDto.setTargetInfoList(targetInfoDtoList);
        return dalverixSiteConfigDto;
    }

    /**
     * Convert  JSON array to String[].
     *
     * @param fileTypesJsonArray
     * @return String[]
     * @throws JSONException
     */
    private String[] getFileTypes(final JSONArray fileTypesJsonArray)
            throws JSONException {
        final String[] fileTypes = new String[fileTypesJsonArray.length()];
        for (int j = 0; j < fileTypesJsonArray.length(); j++) {
            fileTypes[j] = fileTypesJsonArray.getString(j);
        }
        return fileTypes;
    }

    /**
     * Convert get from request JSON object
     * to TargetInfoDto.
     *
     * @param targetInfoJsonObject
     * @return TargetInfoDto
     * @throws JSONException
     */
    private TargetInfoDto getTargetInfoDto(final JSONObject targetInfoJsonObject)
            throws JSONException {
        final TargetInfoDto targetInfoDto = new TargetInfoDto();
        targetInfoDto.setTargetPath(targetInfoJsonObject.optString("targetPath"));
        targetInfoDto.setCqLocalePath(targetInfoJsonObject.optString("cqLocalePath"));
        targetInfoDto.setDalverixLocale(targetInfoJsonObject.optString("dalverixLocale"));
        return targetInfoDto;
    }

    /**
     * Get delivered from request JSON array.
     *
     * @param key
     * @param configJsonObject
     * @return delivered from request JSON array or empty array
     * @throws JSONException
     */
    private JSONArray getJSONArray(final String key,
                                   final JSONObject configJsonObject)
            throws JSONException {
        return new JSONArray(configJsonObject.has(key)
                && StringUtils.isNotEmpty(configJsonObject.getString(key))
                ? configJsonObject.getString(key)
                : "[]"
        );
    }

    /**
     * Write into {@code jsonWriter} next structure:
     * <pre>{@code {
     * "configId"            dalverixSiteConfig.getConfigId(),
     * "configName"          dalverixSiteConfig.getConfigName(),
     * "configType"          dalverixSiteConfig.getConfigType().name(),
     * "generalProjectId"    dalverixSiteConfig.getGeneralProjectId(),
     * "generalUserSecret"   dalverixSiteConfig.getGeneralUserSecret(),
     * "generalUserId"       dalverixSiteConfig.getGeneralUserId(),
     * "callbackUrl"         dalverixSiteConfig.getCallbackUrl(),
     * "retrievalType"       dalverixSiteConfig.getRetrievalType(),
     * "sourceLocalePath"    dalverixSiteConfig.getSourceLocalePath(),
     * "fileTypes"           file types of a digital asset config or empty string,
     * "sourcePath"          dalverixSiteConfig.getSourcePath(),
     * "serverUri"           dalverixSiteConfig.getServerUri(),
     * "login"               dalverixSiteConfig.getLogin(),
     * "password"            dalverixSiteConfig.getPassword(),
     * "sourceLocale"        dalverixSiteConfig.getSourceLocale().getFullLocaleName(),
     * "targetInfos"         targetInfoJsonArray.toString(),<br>
     *     where for each target info (TargetInfo) the array holds
     *           object: {@code JSONObject targetInfoJsonObject = {
     *     "targetPath"      targetInfo.getTargetPath(),
     *     "cqLocalePath"    targetInfo.getCqLocalePath(),
     *     "dalverixLocale" targetInfo.getDalverixLocale(),
     *     "language"        targetInfo.getCqLocale().getLanguage(),
     *     "country"         targetInfo.getCqLocale().getCountry()
     * }; }
     * }}</pre>
     *
     * @param jsonWriter             jsonWriter to write into
     * @param dalverixSiteConfig    DalverixSiteConfig see pattern
     * @throws JSONException
     * @throws RepositoryException
     */
    private void writeDalverixConfig(final JSONWriter jsonWriter,
                                      final DalverixSiteConfig dalverixSiteConfig)
            throws JSONException, RepositoryException {
        jsonWriter.object();
        jsonWriter.key("configId").value(dalverixSiteConfig.getConfigId());
        jsonWriter.key("configName").value(dalverixSiteConfig.getConfigName());
        jsonWriter.key("configType").value(dalverixSiteConfig.getConfigType().name());
        jsonWriter.key("generalProjectId").value(dalverixSiteConfig.getGeneralProjectId());
        jsonWriter.key("generalUserSecret").value(dalverixSiteConfig.getGeneralUserSecret());
        jsonWriter.key("generalUserId").value(dalverixSiteConfig.getGeneralUserId());
        jsonWriter.key("callbackUrl").value(dalverixSiteConfig.getCallbackUrl());
        jsonWriter.key("retrievalType").value(dalverixSiteConfig.getRetrievalType());
        jsonWriter.key("sourceLocalePath").value(dalverixSiteConfig.getSourceLocalePath());
        jsonWriter.key("fileTypes").value(getFileTypes(dalverixSiteConfig));
        jsonWriter.key("sourcePath").value(dalverixSiteConfig.getSourcePath());

        jsonWriter.key("serverUri").value(dalverixSiteConfig.getServerUri());
        jsonWriter.key("login").value(dalverixSiteConfig.getLogin());
        jsonWriter.key("password").value(dalverixSiteConfig.getPassword());

        final CqLocale sourceLocale = dalverixSiteConfig.getSourceLocale();
        jsonWriter.key(SOURCE_LOCALE_KEY).value(sourceLocale == null ? null : sourceLocale.getFullLocaleName());
        final List<TargetInfo> targetInfoList = dalverixSiteConfig.getBaseTargetInfoList();
        final JSONArray targetInfoJsonArray = new JSONArray();
        for (TargetInfo targetInfo : targetInfoList) {
            final JSONObject targetInfoJsonObject = getTargetInfoObject(
                    targetInfo, dalverixSiteConfig.getConfigType());
            targetInfoJsonArray.put(targetInfoJsonObject);
        }
        jsonWriter.key(TARGET_INFOS_KEY).value(targetInfoJsonArray.toString());
        jsonWriter.endObject();
    }

    /**
     * Create JSON object at see of {@code writeDalverixConfig} method.
     *
     * @param targetInfo    TargetInfo
     * @param configType    DalverixSiteConfigType
     * @return targetInfoJsonObject See pattern of {@code writeDalverixConfig} method
     * @throws JSONException
     * @throws RepositoryException
     */
    private JSONObject getTargetInfoObject(final TargetInfo targetInfo,
                                           final DalverixSiteConfigType configType)
            throws JSONException, RepositoryException {
        final JSONObject targetInfoJsonObject = new JSONObject();
        String targetPath;
        if (DalverixSiteConfigType.DICTIONARY.equals(configType)
                || DalverixSiteConfigType.TAG.equals(configType)) {
            targetPath = StringUtils.EMPTY;
        } else {
            targetPath = targetInfo.getTargetPath();
        }
        targetInfoJsonObject.put("targetPath", targetPath);
        targetInfoJsonObject.put("cqLocalePath", targetInfo.getCqLocalePath());
        targetInfoJsonObject.put("dalverixLocale", targetInfo.getDalverixLocale());
        targetInfoJsonObject.put("language", targetInfo.getCqLocale().getLanguage());
        targetInfoJsonObject.put("country", targetInfo.getCqLocale().getCountry());
        return targetInfoJsonObject;
    }

    /**
     * Get from {@code dalverixSiteConfig} instance of DalverixSiteConfig
     * file types if site config is digital otherwise empty string.
     *
     * @param dalverixSiteConfig DalverixSiteConfig
     * @return file types read from instance of DalverixSiteConfig or
     *         empty string.
     * @throws RepositoryException
     */
    private String getFileTypes(final DalverixSiteConfig dalverixSiteConfig)
            throws RepositoryException {
        String fileTypes = StringUtils.EMPTY;
        if (dalverixSiteConfig.getConfigType().isDigital()) {
            final List<String> fileTypeList =
                    ((DigitalAssetDalverixSiteConfig) dalverixSiteConfig).getFileTypes();
            final JSONArray fileTypesJsonArray = new JSONArray();
            for (String fileType : fileTypeList) {
                fileTypesJsonArray.put(fileType);
            }
            fileTypes = fileTypesJsonArray.toString();
        }
        return fileTypes;
    }

    /**
     * Binds DalverixSiteConfigService service.
     *
     * @param dalverixSiteConfigService DalverixSiteConfigService
     */
    protected void bindDalverixSiteConfigService(final DalverixSiteConfigService dalverixSiteConfigService) {
        this.dalverixSiteConfigService = dalverixSiteConfigService;
    }

    /**
     * Unbinds DalverixSiteConfigService service.
     *
     * @param service DalverixSiteConfigService
     */
    protected void unbindDalverixSiteConfigService(final DalverixSiteConfigService service) {
        if (dalverixSiteConfigService == service) {
            dalverixSiteConfigService = null;
        }
    }
}
