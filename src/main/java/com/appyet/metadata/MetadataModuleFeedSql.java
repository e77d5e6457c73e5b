package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
