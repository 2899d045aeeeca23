/*
 * Implements the "openMetadataDump" shell command, which makes one stored dump the session's
 * current dump. It resolves the base directory like the other dump commands. It then takes the
 * given dump id, or, when none is given, the latest timestamp-named folder under
 * base/<currentProject>. It checks that the folder exists before recording it in the ShellContext.
 * Every failure, including a missing or empty project folder, surfaces as a logged message with a
 * random requestId.
 */
package com.taltara.tools.cli.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.tools.cli.shell.ShellContext;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
public class OpenMetadataDumpCommand implements CommandMarker {

	final static Logger logger = LoggerFactory.getLogger(OpenMetadataDumpCommand.class);

	@Value("${service.name}")
	private String serviceName;

	private ShellContext context;

	@Autowired
	public OpenMetadataDumpCommand(ShellContext context) {
		this.context = context;
	}

	@CliAvailabilityIndicator({"openMetadataDump"})
	public boolean isCommandAvailable() {
		return context.getConnectedServer() != null
				&& context.getLoggedUser() != null
				&& context.getCurrentProject() != null;
	}


	@CliCommand(value = "openMetadataDump", help = "Set a dump as current (e.g. working directory).")
	public void openMetadataDumpCmd(
			@CliOption(key = {"directory"}, mandatory = false,
					help = "Path to a dump directory, where the dumps are located. E.g. /var/local/metadata")
			final String dumpDirectory,
			@CliOption(key = {"dump"}, mandatory = false,
					help = "DumpId of TaltaRa project. E.g. 2016-02-08_10-36-19")
			final String dumpId
	) {

		String dumpDir = dumpDirectory;
		if (dumpDir == null) {
			if (context.getDumpDirectory() == null) {
				dumpDir = System.getProperty("user.dir");
				System.out.println("No directory specified, setting " + dumpDir + " as dump directory");
			} else {
				dumpDir = context.getDumpDirectory();
			}
		}
		try {
			MDC.put("requestId", UriTool.randomId());
			// Exceptions from the lookup, including the unchecked ones rethrown by findLatestDump,
			// all land in the catch below.
			openMetadataDump(dumpDir, dumpId);
		} catch (Exception ex) {
			logger.error("Error message={}", ex.getMessage());
			logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
		}
	}

	protected void openMetadataDump(String dumpDirectory, String dumpId) throws ParseException {

		String projectPath = dumpDirectory + File.separator + context.getCurrentProject();

		// With no dump id, the latest dump is chosen by the folder's parsed date, not by its name
		// order.
		if (dumpId == null) {
			dumpId = findLatestDump(projectPath);
		}

		// Example: "/var/local/metadata" + "p1" + "2016-02-08_10-36-19" gives
		// "/var/local/metadata/p1/2016-02-08_10-36-19".
		projectPath = projectPath + File.separator + dumpId;
		File dump = new File(projectPath);
		// The directory is saved before the existence check, so it is remembered even when the
		// dump is not found.
		context.setDumpDirectory(dumpDirectory);
		if (dump.exists()) {
			// Only the existence of the path is checked. Its contents are not validated before it
			// becomes the current dump.
			context.setCurrentDump(dumpId);
			System.out.println("\nDump " + dumpId + " opened and set as current");
		} else {
			throw new IllegalArgumentException("Dump " + dumpId + " could not be found in directory " + context.getProjectPath());
		}
	}

	/**
	 * Returns the name of the latest dump folder by its parsed date. Example: folders
	 * 2016-02-08_10-36-19 and 2016-03-01_09-00-00 give 2016-03-01_09-00-00.
	 */
	protected String findLatestDump(String projectPath) throws ParseException {
		File projectDirectory = new File(projectPath);
		List<File> dumpFolders = new ArrayList<>();
		try {
			// listFiles returns null when the path is not a readable directory. The resulting
			// NullPointerException is caught below and rethrown with a message.
			for (File dump : projectDirectory.listFiles()) {
				if (dump.isDirectory() && dump.getName().matches("\\d*-\\d*-\\d*_\\d*-\\d*-\\d*")) {
					dumpFolders.add(dump);
				}
			}
			DateFormat directoryDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
			// The first candidate seeds the search. An empty list throws IndexOutOfBoundsException
			// here, which is rethrown below as "no valid dump directories".
			File lastDump = dumpFolders.get(0);
			Date lastDumpDate = directoryDateFormat.parse(lastDump.getName());
			for (File dump : dumpFolders) {
				Date date = directoryDateFormat.parse(dump.getName());
				// Because of >=, the later of two folders with equal dates wins.
				if (date.compareTo(lastDumpDate) >= 0) {
					lastDumpDate = date;
					lastDump = dump;
				}
			}

			// Only the folder name is returned, since the caller rebuilds the full path from it.
			return lastDump.getName();

		} catch (IndexOutOfBoundsException ex) {
			throw new IndexOutOfBoundsException("No valid dump directories found in: " + projectPath + ", please make a dump first");
		} catch (NullPointerException ex) {
			throw new NullPointerException("No directories found in: " + projectPath + ", please make a dump first");
		}
	}
}
