/*
 * Configuration entry for one feed of a module; both show switches default to true when unset.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String FavIcon;
    public boolean IsAllowDelete;
    public boolean IsShowPublisher = true;
    public boolean IsShowPubDate = true;
    public boolean IsModuleImageDefault;
}
