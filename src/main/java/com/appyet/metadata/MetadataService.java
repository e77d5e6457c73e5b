/*
 * Answers module lookups against the configuration it is given; getMetadata scans the Twitter
 * entries in order and returns the first match.
 */
package com.appyet.metadata;

/** Looks up a module's entries in the app's configuration. */
public class MetadataService {
    private final Metadata metadata;

    public MetadataService(Metadata metadata) {
        this.metadata = metadata;
    }

    /** The Twitter module's entry with this guid, or null. */
    public MetadataModuleTwitter getMetadata(String guid) {
        for (MetadataModuleTwitter twitter : metadata.MetadataModuleTwitters) {
            // A null guid matches nothing, since equals(null) is false.
            if (twitter.Guid.equals(guid)) return twitter;
        }
        return null;
    }
}
