package de.zendalio;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a module's update catalog ({@code <moduleId>.json}); an empty instance stands for "no catalog".
 */
@ApiModel
public class ModuleCatalog {

    public List<ModuleCatalogEntry> versions = new ArrayList<>();
}
