/*
 * Stand-in for the TaltaRa project library's member role.
 */
package com.taltara.service.project.rest.dto;

public enum Role {
    OWNER, EDITOR, VIEWER
}
