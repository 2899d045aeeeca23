/*
 * Implements the shell's status command, which sorts files in the current dump folder into new
 * files, locally modified files, files modified on the server, and files that are both. statusCmd
 * checks the two flags and collects new files through FileTools. It collects the two modified
 * lists through findLocallyModified and findModifiedOnServer, drops new files from those lists,
 * and prints each group. Both helpers walk the same two-level layout: a folder per metadata type
 * directly under the dump, each holding object files. All state comes from the shared
 * ShellContext, and the command is offered only once a dump has been selected.
 */
package com.taltara.tools.cli.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.util.FileTools;
import com.taltara.tools.cli.shell.ShellContext;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.shell.core.CommandMarker;
import org.springframework.shell.core.annotation.CliAvailabilityIndicator;
import org.springframework.shell.core.annotation.CliCommand;
import org.springframework.shell.core.annotation.CliOption;
import org.springframework.stereotype.Component;

@Component
public class StatusMetadataCommand implements CommandMarker {

    final static Logger logger = LoggerFactory.getLogger(StatusMetadataCommand.class);

    //**************************************************************************
    // Preserved classes
    //**************************************************************************
    @Value("${service.name}")           private String serviceName;
    //**************************************************************************
    // Singleton objects
    //**************************************************************************
    private ShellContext context;

    @Autowired
    public StatusMetadataCommand(ShellContext context) {
        this.context = context;
    }

    //**************************************************************************
    // Shell commands
    //**************************************************************************

    @CliAvailabilityIndicator({ "status" })
    public boolean isCommandAvailable() {
        // The command reads the dump path from the context, so Spring Shell hides it until a
        // current dump is set.
        return (context.getCurrentDump() != null);
    }

    @CliCommand(value = {"status"}, help = "Compare ETags of local files and files on the server.")
    public void statusCmd(@CliOption(key = "local", mandatory = false, specifiedDefaultValue = "true",
                                                   unspecifiedDefaultValue = "false", help = "Compare .json updatedAt timestamp with file lastModified timestamp, to find out whether the file has been locally modified since the dump.") String local,
                          @CliOption(key = "server", mandatory = false, specifiedDefaultValue = "true",
                                  unspecifiedDefaultValue = "false", help = "Compare .json eTag value of local files with eTag value of files on the server, to find out whether the file has been modified and pushed to server by another user.") String server) {
        try {
            // A fresh request id is stored in the SLF4J MDC so the error log in the catch block
            // can quote the same id back to the user.
            MDC.put("requestId", UriTool.randomId());
            System.out.println("*****");
            System.out.println("Status command in this version is not working properly!");
            System.out.println("It can still be used to list all files, it just labels them as new.");
            System.out.println("*****");

            // Flags arrive as strings: a bare --local becomes "true" and an absent one becomes
            // "false". Any other value passes this check but matches no "true" test later, so with
            // --local yes and no --server only the new-file list would print.
            if (local.equals("false") && server.equals("false") ) {
                System.out.println("Please specify either --local or --server argument, or both");
            }else {
                File projectDump = new File(context.getDumpPath());

                // look in for new files
                List<File> newFiles = FileTools.findNewFilesInProject(projectDump);

                // look in for modified files
                List<File> locallyModified = findLocallyModified(projectDump);
                // Both scans run whatever flags were given; the flags only decide which sections
                // are printed below.
                List<File> modifiedOnServer = findModifiedOnServer(projectDump);

                System.out.println("\t");

                // remove new files which are also marked modified
                for (File file : newFiles) {
                    if (locallyModified.contains(file)) {
                        locallyModified.remove(file);
                    }
                    if (modifiedOnServer.contains(file)) {
                        modifiedOnServer.remove(file);
                    }
                }

                // The up-to-date message depends on all three lists, including the one whose flag
                // was not given, so with only --local set a server-side change still suppresses
                // it.
                if (locallyModified.size() == 0 && modifiedOnServer.size() == 0 && newFiles.size() == 0) {
                    System.out.println("All files in project " + context.getCurrentProject() + " dump " + context.getCurrentDump() + " are up to date");
                }else {
                    // Each section prints only when its flag is exactly "true"; an empty list then
                    // gives a "No files" line rather than nothing.
                    if (locallyModified.size() == 0  && local.equals("true")) {
                        System.out.println("No files in project " + context.getCurrentProject() + " dump " + context.getCurrentDump() + " were locally modified");
                    } else if (local.equals("true")){
                        // Wording follows the count: 1 gives "1 file ... was", and 3 gives "3
                        // files ... were".
                        System.out.println(locallyModified.size() + (locallyModified.size() == 1 ? " file" : " files") + " in project " + context.getCurrentProject() + " dump " + context.getCurrentDump() + (locallyModified.size() == 1 ? " was" : " were") + " locally modified:");

                        for (File file : locallyModified) {
                            System.out.println("\t" + file.getPath());
                        }
                        System.out.println("\t");
                    }

                    if (modifiedOnServer.size() == 0 && server.equals("true")) {
                        System.out.println("No files in project " + context.getCurrentProject() + " dump " + context.getCurrentDump() + " were modified on the server");
                    } else if (server.equals("true")) {
                        System.out.println(modifiedOnServer.size() + (modifiedOnServer.size() == 1 ? " file" : " files") + " in project " + context.getCurrentProject() + " dump " + context.getCurrentDump() + (modifiedOnServer.size() == 1 ? " was" : " were") + " modified on the server:");

                        for (File file : modifiedOnServer) {
                            System.out.println("\t" + file.getPath());
                        }
                        System.out.println("\t");
                    }

                    // A conflict is a file present in both modified lists. This section is not
                    // gated by the flags, and it prints file names where the sections above print
                    // paths.
                    if (locallyModified.size() > 0 && modifiedOnServer.size() > 0) {
                        List<File> conflictFiles = new ArrayList<>();
                        for (File file : locallyModified) {
                            if (modifiedOnServer.contains(file)) {
                                conflictFiles.add(file);
                            }
                        }
                        if (conflictFiles.size() > 0) {
                            System.out.println("These files might have been updated on the server by another user:\n");
                            for (File file : conflictFiles) {
                                System.out.println("\t" + file.getName());
                            }
                            System.out.println("\nConsider doing a new dump before pushing your changes\n");
                        }
                    }

                    // New files are listed whatever flags were given.
                    if (newFiles.size() > 0) {
                        System.out.println(newFiles.size() + " new" +
                                (newFiles.size() == 1 ? " file was" : " files were") +
                                " detected: ");

                        for (File file : newFiles) {
                            System.out.println("\t" + file.getPath());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Only the message is logged, without a stack trace, and the command returns normally
            // to the shell.
            logger.error("Error message={}", ex.getMessage());
            logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
        }
    }


    //**************************************************************************
    // Internal methods
    //**************************************************************************

    // search the dump folder for modified files
    protected List<File> findLocallyModified(File projectDumpFolder) throws IOException, ParseException {
        // Walks each metadata-type folder directly under the dump and keeps the entries that
        // FileTools.locallyModified flags. Top-level plain files are reported as uncategorized and
        // skipped. Entries inside a type folder are not filtered, so a subfolder there is also
        // passed to FileTools.
        List<File> locallyModified = new ArrayList<>();
        try {
            for (File metadataType : projectDumpFolder.listFiles()) {
                // skip metadata files inside folder
                if (!metadataType.isFile()) {
                    for (File metadataObject : metadataType.listFiles()) {
                        if (FileTools.locallyModified(metadataObject)) {
                            locallyModified.add(metadataObject);
                        }
                    }
                }else {
                    System.out.println("\tUncategorized file found:\n\t" + metadataType.getAbsolutePath());
                }
            }
            return locallyModified;
        } catch(ParseException ex) {
            // Both rethrows name the dump folder in the message; the ParseException keeps the
            // original error offset.
            throw new ParseException("Could not parse directory " + projectDumpFolder.getName(), ex.getErrorOffset());
        } catch(IOException ex) {
            throw new IOException("Could not read metadata object in " + projectDumpFolder.getName() + ": " + ex.getMessage(), ex);
        }
    }

    protected List<File> findModifiedOnServer(File projectDumpFolder) throws IOException, ParseException {
        // Uses the same two-level walk as findLocallyModified, but each object is checked by
        // FileTools.modifiedOnServer with the shell's shared REST client, one call per object
        // file. Top-level files are skipped silently here, so the uncategorized notice prints only
        // once per run.
        List<File> modifiedOnServer = new ArrayList<>();
        try {
            for (File metadataType : projectDumpFolder.listFiles()) {

                // skip metadata files inside folder
                if (!metadataType.isFile()) {
                    for (File metadataObject : metadataType.listFiles()) {
                        if (FileTools.modifiedOnServer(context.getCanRestClient(), metadataObject)) {
                            modifiedOnServer.add(metadataObject);
                        }
                    }
                }
            }
            return modifiedOnServer;
        } catch(ParseException ex) {
            throw new ParseException("Could not parse directory " + projectDumpFolder.getName(), ex.getErrorOffset());
        } catch(IOException ex) {
            throw new IOException("Could not read metadata object in " + projectDumpFolder.getName() + ": " + ex.getMessage(), ex);
        }
    }
}
