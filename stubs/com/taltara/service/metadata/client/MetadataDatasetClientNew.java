/*
 * Stand-in for the TaltaRa metadata client library: dumps a project's metadata objects, as the
 * server sends them, into <dir>/<project>/<dump>/<type>/<name>.json.
 */
package com.taltara.service.metadata.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltara.service.authn.client.UserCredentialsCanRestClient;
import com.taltara.service.metadata.util.FileTools;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MetadataDatasetClientNew {

    private static final String[] TYPES = {"datasets", "featureCollections", "uicomponents", "details", "mapOptions"};

    private final UserCredentialsCanRestClient canRestClient;

    public MetadataDatasetClientNew(UserCredentialsCanRestClient canRestClient) {
        this.canRestClient = canRestClient;
    }

    /**
     * Writes every object of the five types with its eTag and updatedAt, gives each file the
     * last-modified time of its updatedAt and returns the dump id, the time of the dump.
     */
    public String dumpMetadataLocal(String projectId, String destinationDir) throws IOException {
        String dumpId = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File dumpFolder = new File(destinationDir + File.separator + projectId + File.separator + dumpId);
        ObjectMapper mapper = new ObjectMapper();
        try {
            for (String type : TYPES) {
                File typeFolder = new File(dumpFolder, type);
                if (!typeFolder.mkdirs()) {
                    throw new IOException("Directory " + typeFolder + " could not be created");
                }
                for (JsonNode object : canRestClient.get("/projects/" + projectId + "/metadata/" + type, JsonNode[].class)) {
                    File file = new File(typeFolder, object.get("name").asText() + ".json");
                    mapper.writerWithDefaultPrettyPrinter().writeValue(file, object);
                    file.setLastModified(FileTools.updatedAt(object).getTime());
                }
            }
        } catch (ParseException ex) {
            throw new IOException("Could not read updatedAt: " + ex.getMessage());
        }
        return dumpId;
    }
}
