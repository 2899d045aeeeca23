/*
 * Stand-in for the TaltaRa project library's project status.
 */
package com.taltara.service.project.rest.dto;

public enum ProjectStatus {
    ENABLED, DISABLED
}
