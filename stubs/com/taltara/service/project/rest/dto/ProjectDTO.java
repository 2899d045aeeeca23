/*
 * Stand-in for the TaltaRa project library's project, as the server sends it.
 */
package com.taltara.service.project.rest.dto;

import java.util.Date;

public class ProjectDTO {

    private String id;
    private String title;
    private String description;
    private ProjectStatus status;
    private Date createdAt;
    private Date modifiedAt;
    private boolean demo;
    private boolean isPublic;

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public ProjectStatus getStatus() { return status; }

    public void setStatus(ProjectStatus status) { this.status = status; }

    public Date getCreatedAt() { return createdAt; }

    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    public Date getModifiedAt() { return modifiedAt; }

    public void setModifiedAt(Date modifiedAt) { this.modifiedAt = modifiedAt; }

    public boolean isDemo() { return demo; }

    public void setDemo(boolean demo) { this.demo = demo; }

    public boolean isPublic() { return isPublic; }

    public void setPublic(boolean isPublic) { this.isPublic = isPublic; }
}
