package de.zendalio;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of a module's update catalog ({@code <moduleId>.json}); an empty instance stands for "no catalog".
 */
@ApiModel
public class ModuleInfo3 {

    public List<ModuleVersion2> versions = new ArrayList<>();
}
