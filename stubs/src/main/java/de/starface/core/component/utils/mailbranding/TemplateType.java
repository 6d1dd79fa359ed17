/* Stand-in for the PBX host's mail branding template types. */
package de.starface.core.component.utils.mailbranding;

public enum TemplateType {
    ADMIN, USER
}
