/*
 * Implements the "dumpMetadata" shell command, which writes the current project's metadata into a
 * local directory. The target directory comes from the option if given, else from the directory
 * remembered in the shared ShellContext, else from the working directory, and it is created if
 * missing. The dump identifier returned by the metadata client is stored as the context's current
 * dump, and the directory is stored as well, so later commands in the session default to both.
 * Failures are caught and logged with a random requestId instead of being passed to the shell.
 */
package com.taltara.tools.cli.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.service.metadata.client.MetadataDatasetClientNew;
import com.taltara.tools.cli.shell.ShellContext;

import java.io.File;
import java.io.IOException;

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
public class DumpMetadataCommand implements CommandMarker {

	final static Logger logger = LoggerFactory.getLogger(DumpMetadataCommand.class);

	@Value("${service.name}")
	private String serviceName;

	private ShellContext context;

	@Autowired
	public DumpMetadataCommand(ShellContext context) {
		this.context = context;
	}

	@CliAvailabilityIndicator({ "dumpMetadata" })
	public boolean isCommandAvailable() {
		// The shell offers the command only while a server connection, a logged-in user and a
		// current project are all set; the dump below reads the current project.
		return context.getConnectedServer() != null
				&& context.getLoggedUser() != null
				&& context.getCurrentProject() != null;
	}

	@CliCommand(value = "dumpMetadata", help = "Dump metadata files to a local directory.")
	public void dumpMetadataCmd(
			@CliOption(key = {"directory"}, mandatory = false,
					help = "Path to a dump directory, where all the metadata will be saved in a defined directory structure.")
			final String destinationDir
	) {
		File directory;
		// Precedence: an explicit option such as "/tmp/d" wins, then the session's remembered
		// directory, and only then the JVM working directory.
		if (destinationDir == null) {
			if (context.getDumpDirectory() == null) {
				directory = new File(System.getProperty("user.dir"));
				System.out.println("No directory specified, setting " + directory.toString() + " as dump directory");
			} else {
				directory = new File(context.getDumpDirectory());
			}
		} else {
			directory = new File(destinationDir);
		}

		try {
			if (!directory.exists()) {
				// mkdirs returns false when the directory could not be made; the exception thrown
				// here is caught below and only logged.
				if (!directory.mkdirs()) {
					throw new IllegalArgumentException("Directory " + directory.toString() + " could not be created");
				} else {
					logger.error("Creating dump directory " + directory.toString());
				}
			}
			// A fresh id is put in the logging context before the dump, so the failure messages in
			// the catch can quote it.
			MDC.put("requestId", UriTool.randomId());
			// Stored before the dump runs, so the directory is remembered even if the dump itself
			// fails.
			context.setDumpDirectory(directory.toString());
			dumpMetadata(context.getCurrentProject(), directory.toString());
		} catch (Exception ex) {
			logger.error("Error message={}", ex.getMessage());
			logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
		}
	}

	protected void dumpMetadata(String projectId, String destinationDir) throws IOException {
		// A new client is built for each call on top of the REST client held by the session
		// context.
		MetadataDatasetClientNew metadataClient = new MetadataDatasetClientNew(context.getCanRestClient());
		logger.error("Metadata dump started...\n");
		// The returned string identifies the dump and becomes the context's current dump, which
		// the open and list commands also work with.
		String dumpDate = metadataClient.dumpMetadataLocal(projectId, destinationDir);
		context.setCurrentDump(dumpDate);
		logger.error("Project metadata successfully dumped to: " + context.getDumpPath());
		logger.error("Dump " + context.getCurrentDump() + " opened and set as current");
	}
}
