/*
 * Two task kinds whose names can key ProgressListRegistry lists.
 */
package de.zendalio;

public enum TaskType {

    AUTO_UPDATE, MODULE_INSTALLATION;
}
