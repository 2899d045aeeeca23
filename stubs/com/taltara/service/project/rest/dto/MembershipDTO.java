/*
 * Stand-in for the TaltaRa project library's membership: the user's role in a project.
 */
package com.taltara.service.project.rest.dto;

public class MembershipDTO {

    private Role role;

    public Role getRole() { return role; }

    public void setRole(Role role) { this.role = role; }
}
