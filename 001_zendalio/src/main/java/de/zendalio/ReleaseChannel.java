/*
 * Names the release channels; the configured one steers version selection.
 */
package de.zendalio;

public enum ReleaseChannel {
    ALPHA, BETA, REL, LTS;
}
