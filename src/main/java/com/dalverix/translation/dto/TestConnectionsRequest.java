/*
 * Binds the body of a connection test to two nested beans. ApiDto also acts as a
 * DalverixProjectConfig, so its project id, user id and secret can be passed wherever such a
 * config is expected; it also carries the locales to check. ContextDto holds the context server
 * URL and login. Any field missing from the JSON stays null.
 */
package com.dalverix.translation.dto;

import com.dalverix.translation.model.DalverixProjectConfig;

import java.util.List;

/**
 * Parameters of a connection test, read by Jackson from the request JSON: the API credentials
 * with the locales to check, and the optional context server login (null when not given).
 */
public class TestConnectionsRequest {
    private ApiDto api;
    private ContextDto context;

    public ApiDto getApi() {
        return api;
    }

    public void setApi(ApiDto api) {
        this.api = api;
    }

    public ContextDto getContext() {
        return context;
    }

    public void setContext(ContextDto context) {
        this.context = context;
    }

    /**
     * Only the three credential getters come from DalverixProjectConfig; the locales are an
     * addition of this type.
     */
    public static class ApiDto implements DalverixProjectConfig {
        private String projectId;
        private String userId;
        private String userSecret;
        private List<String> locales;

        @Override
        public String getProjectId() {
            return projectId;
        }

        public void setProjectId(String projectId) {
            this.projectId = projectId;
        }

        @Override
        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        @Override
        public String getUserSecret() {
            return userSecret;
        }

        public void setUserSecret(String userSecret) {
            this.userSecret = userSecret;
        }

        /**
         * Returned as bound, possibly null or empty; no default list is supplied.
         */
        public List<String> getLocales() {
            return locales;
        }

        public void setLocales(List<String> locales) {
            this.locales = locales;
        }
    }

    public static class ContextDto {
        private String login;
        private String password;
        private String serverUrl;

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
         * Kept as the raw string from the request; no URL parsing happens here.
         */
        public String getServerUrl() {
            return serverUrl;
        }

        public void setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
        }
    }
}
