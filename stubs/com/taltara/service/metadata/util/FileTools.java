/*
 * Stand-in for the TaltaRa metadata library's FileTools: tells new, locally modified and
 * server-modified object files of a dump <dir>/<project>/<dump>/<type>/<name>.json apart.
 */
package com.taltara.service.metadata.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taltara.service.authn.client.UserCredentialsCanRestClient;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class FileTools {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Object files in the dump's type folders that hold no eTag, so were made locally.
     */
    public static List<File> findNewFilesInProject(File dumpFolder) throws IOException {
        List<File> newFiles = new ArrayList<>();
        for (File metadataType : dumpFolder.listFiles(File::isDirectory)) {
            for (File metadataObject : metadataType.listFiles(File::isFile)) {
                if (!MAPPER.readTree(metadataObject).has("eTag")) {
                    newFiles.add(metadataObject);
                }
            }
        }
        return newFiles;
    }

    /**
     * True when the file was changed after the updatedAt it holds, to the second.
     */
    public static boolean locallyModified(File file) throws IOException, ParseException {
        JsonNode object = MAPPER.readTree(file);
        if (!object.has("updatedAt")) {
            return true;
        }
        return file.lastModified() / 1000 > updatedAt(object).getTime() / 1000;
    }

    /**
     * True when the server's eTag of the object differs from the file's, or the object is gone.
     */
    public static boolean modifiedOnServer(UserCredentialsCanRestClient canRestClient, File file) throws IOException, ParseException {
        JsonNode object = MAPPER.readTree(file);
        File type = file.getParentFile();
        String project = type.getParentFile().getParentFile().getName();
        String name = file.getName().replaceFirst("\\.json$", "");
        try {
            JsonNode served = canRestClient.get("/projects/" + project + "/metadata/" + type.getName() + "/" + name, JsonNode.class);
            return !served.path("eTag").asText().equals(object.path("eTag").asText());
        } catch (HttpClientErrorException ex) {
            if (ex.getStatusCode() == HttpStatus.NOT_FOUND) {
                return true;
            }
            throw ex;
        }
    }

    public static Date updatedAt(JsonNode object) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").parse(object.path("updatedAt").asText());
    }
}
