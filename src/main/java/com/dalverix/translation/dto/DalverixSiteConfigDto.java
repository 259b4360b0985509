/*
 * Carries the fields of a site configuration as plain mutable properties, each with a getter and a
 * setter. Nothing here is validated or defaulted, so any field can be null after binding. It
 * groups the configuration's identity (id, name, type), the general project and user values, the
 * callback and retrieval settings, the source paths, a server login, the accepted file types and a
 * list of TargetInfoDto.
 */
package com.dalverix.translation.dto;

import java.util.List;

/**
 * A site config as posted to DalverixSiteConfigurationServlet, handed to DalverixSiteConfigService.save.
 */
public class DalverixSiteConfigDto {
    /**
     * Plain value with no identity rules: equals and hashCode are not overridden, so two objects
     * with the same configId are still different objects.
     */
    private String configId;
    private String configName;
    private String configType;
    private String generalProjectId;
    private String generalUserSecret;
    private String generalUserId;
    private String callbackUrl;
    private String retrievalType;
    /**
     * sourcePath and sourceLocalePath are independent strings; nothing in this class relates one
     * to the other.
     */
    private String sourcePath;
    private String sourceLocalePath;
    private String serverUri;
    private String login;
    private String password;
    private String[] fileTypes;
    private List<TargetInfoDto> targetInfoList;

    public String getConfigId() {
        return configId;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getGeneralProjectId() {
        return generalProjectId;
    }

    public void setGeneralProjectId(String generalProjectId) {
        this.generalProjectId = generalProjectId;
    }

    public String getGeneralUserSecret() {
        return generalUserSecret;
    }

    public void setGeneralUserSecret(String generalUserSecret) {
        this.generalUserSecret = generalUserSecret;
    }

    public String getGeneralUserId() {
        return generalUserId;
    }

    public void setGeneralUserId(String generalUserId) {
        this.generalUserId = generalUserId;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public String getRetrievalType() {
        return retrievalType;
    }

    public void setRetrievalType(String retrievalType) {
        this.retrievalType = retrievalType;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public String getSourceLocalePath() {
        return sourceLocalePath;
    }

    public void setSourceLocalePath(String sourceLocalePath) {
        this.sourceLocalePath = sourceLocalePath;
    }

    public String getServerUri() {
        return serverUri;
    }

    public void setServerUri(String serverUri) {
        this.serverUri = serverUri;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The array is returned by reference, so a caller that changes its elements changes this
     * object's value too.
     */
    public String[] getFileTypes() {
        return fileTypes;
    }

    /**
     * Stores the given array itself; a null argument leaves the field null.
     */
    public void setFileTypes(String[] fileTypes) {
        this.fileTypes = fileTypes;
    }

    /**
     * Returned by reference; additions made by a caller show up in this object.
     */
    public List<TargetInfoDto> getTargetInfoList() {
        return targetInfoList;
    }

    public void setTargetInfoList(List<TargetInfoDto> targetInfoList) {
        this.targetInfoList = targetInfoList;
    }
}
