package de.zendalio;

/**
 * One entry of a module's update catalog ({@code <moduleId>.json}).
 */
@ApiModel
public class ModuleCatalogEntry {

    public int moduleVersion;

    public String downloadUrl;

    public String md5;

    /** Installed by the auto update even when auto update is switched off. */
    public boolean forceUpdate;

    /** Release ring of this version; a missing ring counts as REL. */
    public ReleaseChannel channel;

    /** Lowest host version this module version runs on; blank means no lower bound. */
    public String minSfVersion;

    /** Highest host version this module version runs on; blank means no upper bound. */
    public String maxSfVersion;

    /** Covered without a paid update licence, so the auto update may install it. */
    public boolean free;
}
