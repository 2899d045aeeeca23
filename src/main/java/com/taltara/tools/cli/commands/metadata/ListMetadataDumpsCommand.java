/*
 * Implements the "listMetadataDumps" shell command, which reports the dumps stored for the current
 * project. It resolves a base directory the same way as the dump command and looks in
 * base/<currentProject>. Each subfolder whose name looks like a timestamp is reported with its
 * parsed date and with counts of entries in five known category folders. Other entries are listed
 * as invalid. The report is built as a string and printed. The base directory is saved in the
 * ShellContext when it falls back to the working directory and again after a successful listing.
 */
package com.taltara.tools.cli.commands.metadata;

import com.taltara.common.rest.util.UriTool;
import com.taltara.tools.cli.shell.ShellContext;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
public class ListMetadataDumpsCommand implements CommandMarker {

	final static Logger logger = LoggerFactory.getLogger(ListMetadataDumpsCommand.class);

	@Value("${service.name}")
	private String serviceName;

	private ShellContext context;

	@Autowired
	public ListMetadataDumpsCommand(ShellContext context) {
		this.context = context;
	}

	@CliAvailabilityIndicator({"listMetadataDumps"})
	public boolean isCommandAvailable() {
		return context.getConnectedServer() != null
				&& context.getLoggedUser() != null
				&& context.getCurrentProject() != null;
	}


	@CliCommand(value = "listMetadataDumps", help = "List all metadata dumps in a local directory.")
	public void listMetadataDumpsCmd(
			@CliOption(key = {"directory"}, mandatory = false,
					help = "Path to a dump directory, where the metadata dumps are located.")
			final String destinationDir
	) {
		// The id is set first, so every failure below, including a missing directory, is logged
		// with it.
		MDC.put("requestId", UriTool.randomId());
		String dumpDir = destinationDir;
		if (dumpDir == null) {
			if (context.getDumpDirectory() == null) {
				dumpDir = System.getProperty("user.dir");
				System.out.println("No directory specified, setting " + dumpDir + " as dump directory");
				context.setDumpDirectory(dumpDir);
			} else {
				dumpDir = context.getDumpDirectory();
			}
		}
		// Example: base "/var/local/metadata" and project "p1" give "/var/local/metadata/p1".
		File projectDir = new File(dumpDir + File.separator + context.getCurrentProject());
		try {
			if (projectDir.exists() && projectDir.isDirectory()) {
				logger.error("Listing metadata dumps of project " + context.getCurrentProject() + "...");
				System.out.println(listMetadataDumps(projectDir));
				context.setDumpDirectory(dumpDir);
			} else {
				// Thrown inside the try, so it ends in the catch below as a logged message rather
				// than a shell error.
				throw new IllegalArgumentException("Directory specified by 'directory' parameter could not be found: " + dumpDir);
			}
		} catch (Exception ex) {
			logger.error("Error message={}", ex.getMessage());
			logger.error("Execution failed. Please contact support for assistance with requestId={}", MDC.get("requestId"));
		}
	}

	/**
	 * Builds the report text for one project folder, one block per entry. Parse errors are
	 * rethrown to the caller, while the "no valid dumps" notice goes straight to standard output.
	 */
	public String listMetadataDumps(File projectDumpsFolder) throws ParseException {
		List<String> datasets = new ArrayList<>();
		List<String> featureCollections = new ArrayList<>();
		List<String> uiComponents = new ArrayList<>();
		List<String> mapOptions = new ArrayList<>();
		List<String> details = new ArrayList<>();

		// The order of listFiles is unspecified, so the entries are sorted by path name. For
		// timestamp names with equal-width fields, this makes the report chronological.
		File[] dumpFolders = projectDumpsFolder.listFiles();
		StringBuilder output = new StringBuilder();
		Arrays.sort(dumpFolders);

		boolean noValidFolders = true;

		try {
			for (File dump : dumpFolders) {
				// The pattern allows empty digit runs, so a name like "--_--" is accepted here,
				// fails to parse, and aborts the whole listing with a ParseException.
				if (dump.isDirectory() && dump.getName().matches("\\d*-\\d*-\\d*_\\d*-\\d*-\\d*")) {
					// A default SimpleDateFormat is lenient and uses the local time zone. For
					// example, "2016-02-08_10-36-19" becomes 8 Feb 2016, 10:36:19, local time.
					DateFormat directoryDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
					Date date = directoryDateFormat.parse(dump.getName());
					output.append("\n" + dump.getName());
					output.append("\n\tDump date: " + date.toString());

					// Each subfolder is treated as a category. Entries under names other than the
					// five checked below are read but not counted.
					for (File metadataType : dump.listFiles()) {
						if (!metadataType.isFile()) {
							for (File metadataObject : metadataType.listFiles()) {
								if (metadataType.getName().equals("datasets")) {
									datasets.add(metadataObject.getName());
								} else if (metadataType.getName().equals("featureCollections")) {
									featureCollections.add(metadataObject.getName());
								} else if (metadataType.getName().equals("uicomponents")) {
									uiComponents.add(metadataObject.getName());
								} else if (metadataType.getName().equals("details")) {
									details.add(metadataObject.getName());
								} else if (metadataType.getName().equals("mapOptions")) {
									mapOptions.add(metadataObject.getName());
								}
							}
						} else {
							// Plain files directly inside a dump folder are not counted and are
							// reported by their absolute path.
							output.append("\t\tUncategorized file found:\n\t\t" + metadataType.getAbsolutePath());
						}
					}
					// Example line: "Content: 3 datasets, 0 featureCollections, 1 uicomponents, 0
					// details, 2 mapOptions".
					output.append("\n\tContent: " + datasets.size() + " datasets, " + featureCollections.size() + " featureCollections, "
							+ uiComponents.size() + " uicomponents, "
							+ details.size() + " details, "
							+ mapOptions.size() + " mapOptions\n");
					// The five lists are shared across dumps, so they are emptied after each
					// dump's counts are written; otherwise the counts would add up from one dump
					// to the next.
					datasets.clear();
					featureCollections.clear();
					uiComponents.clear();
					details.clear();
					mapOptions.clear();
					noValidFolders = false;
				} else {
					output.append("\nNot valid dump directory:\n" + dump.getAbsolutePath() + "\n");
				}
			}
			// Stays true only when no entry matched. The returned report still contains the
			// invalid-entry lines.
			if (noValidFolders) {
				System.out.println("\nNo valid dump directories found in: " + projectDumpsFolder.getPath());
				System.out.println("Please make a dump first, or specify a directory containing metadata dumps");
			}
		} catch (ParseException ex) {
			// The new exception keeps only the error offset from the original, not its message.
			throw new ParseException("Error parsing directory structure", ex.getErrorOffset());
		}
		return output.toString();
	}
}
