/*
 * Plain holder for one module row: its id and guid, display name, type and layout strings, and its
 * settings as raw JSON text. Nothing here parses or checks the values, and the JSON stays a string
 * until a caller reads it.
 */
package com.appyet.data;

/** A row of the Module table. */
public class Module {
    private long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;

    public long getModuleId() { return moduleId; }
    public void setModuleId(long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    /** The module's own settings as JSON (a FeedGroup's feed ids). */
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
}
