/*
 * Carries the query script version the API reports, which callers compare with
 * QueryScriptRunner.getQueryDBVersion() to decide on a download.
 */
package com.meldatix.core.model.dto;

public class QueryScriptInfoDto {
    private String version;

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public QueryScriptInfoDto(String version) {
        this.version = version;
    }

    public QueryScriptInfoDto() {
    }
}
