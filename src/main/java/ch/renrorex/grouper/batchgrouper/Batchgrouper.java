package ch.renrorex.grouper.batchgrouper;

import ch.renrorex.PatientCase;
import ch.renrorex.Side;
import ch.renrorex.grouper.Catalog;
import ch.renrorex.grouper.ClassificationSystemReader;
import ch.renrorex.grouper.PCSError;
import ch.renrorex.grouper.PatientClassificationSystem;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.grouper.pcparsers.DynamicPatientCaseParser;
import ch.renrorex.mapper.Mapper;
import ch.renrorex.mapper.MapperResult;
import ch.renrorex.mapper.ServiceCatalog;
import ch.renrorex.mapper.TardocCatalog;

import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/** 
 * Batchgrouper that serves as main interface of the OA-AT grouper to the outside world.
 * It expects a classification system as JSON and a patient case 
 * dataset file as input. It returns a file of group results with 
 * patient case IDs and group id and if the parameter '--catalogue' with the cost weight catalogue
 * is provided, it additionally returns the number of tax points for each case.
 */
public class Batchgrouper {

	/** Needed to keep args as instance variable to allow overwrite of {@link #onBuildOptions(Options)} */
	private String args[];
	/** Optional output file */
	private Optional<String> outputFile;
	/** Filename of the input case list file */
	protected String inputFile;
	/** Classification system description file */
	private String pcsJsonFile;
	/** Cost weight catalog file */
	private Optional<String> catalogue;
	/** TARDOC catalog file */
	private Optional<String> tardocFile;
	/** LKAAT catalog file */
	private Optional<String> lkaatFile;
	/** Flag whether node results should be generated; that's a file with all patient case IDs that reach each node */
	private boolean generateNodeResults;
	/** Output stream, standard out if {@code outputFile} isn't present */
	private PrintStream outStream;
	/** Node results output stream */
	private PrintStream psNodeResultsOutStream;
	/** Mapper */
	private Mapper mapper;
	/** Flag whether mapping is enabled */
	private boolean doMap;
	/** TARDOC catalog */
	private TardocCatalog tardocCatalog;
	
	/**
	 * Deliberately protected, can only be called by subclasses
	 * @param args command line args
	 */
	protected Batchgrouper(String args[]) {
		// args are kept and parsed later in init, so a subclass's onBuildOptions can add options
		// before parsing.
		this.args = args;
	}
	
	/**
	 * Main method that is called when starting the grouper
	 * @param args command line args 
	 */
	public static void main(String[] args) {
		try {
			new Batchgrouper(args).group();
		} catch (GroupAbortException e) {
			// GroupAbortException carries the process exit code. -1 means bad command line, -2
			// classification system, -3 output file, -4 missing input, -5 input IO, -6 catalogs,
			// -7 invalid codes.
			System.exit(e.getExitCode());
		}
	}
	
	/**
	 * Overwrite to build additional options.
	 * @param options Options collection
	 */
	protected void onBuildOptions(Options options) {
		options.addOption(Option.builder("cat")
			.longOpt("catalogue")
			.desc("Specify a cost weight catalogue providing.")
			.hasArg()
			.argName("file")
			.build());
		options.addOption(Option.builder("tardoc")
			.longOpt("tardocCatalogue")
			.desc("Specify a TARDOC catalog in order to map LKAAT services to TARDOC. This is needed with the map option.")
			.hasArg()
			.argName("file")
			.build());
		options.addOption(Option.builder("lkaat")
			.longOpt("lkaatCatalogue")
			.desc("Specify a LKAAT catalog in order to map LKAAT services to TARDOC. This is needed with the map option.")
			.hasArg()
			.argName("file")
			.build());
		options.addOption(Option.builder("out")
			.longOpt("output-file")
			.desc("Specify an output file. If none is specified results are written to standard output.")
			.hasArg()
			.argName("file")
			.build());
		options.addOption(Option.builder("nr")
			.longOpt("noderesults")
			.hasArg(false)
			.desc("Generate a file with results by node: patient case IDs by classification system node. (default: false)")
			.build());
		options.addOption(Option.builder("map")
			.longOpt("mapLkaatToTardoc")
			.hasArg(false)
			.desc("Map LKAAT to TARDOC. You need to provide the respective catalogs in 'lkaat' and 'tardoc'. (default: false)")
			.build());
	}
	
	/**
	 * Reads parameters into instance variables.
	 * Can be overwritten to handle other parameters.
	 * @param cmdLine The parsed command line
	 * @param options All the options to parse them
	 * @throws GroupAbortException if an error occurs here, e.g. if a filename is missing 
	 */
	protected void onReadParams(CommandLine cmdLine, Options options) throws GroupAbortException {
		// Values are looked up by short option name. An absent option becomes Optional.empty.
		catalogue = Optional.ofNullable(cmdLine.getOptionValue("cat", null));
		outputFile = Optional.ofNullable(cmdLine.getOptionValue("out", null));
		tardocFile = Optional.ofNullable(cmdLine.getOptionValue("tardoc", null));
		lkaatFile = Optional.ofNullable(cmdLine.getOptionValue("lkaat", null));
		// getArgs aborts unless there are exactly two positional arguments, so get(0) and get(1)
		// below are in range.
		List<String> arguments = getArgs(cmdLine, options);
		pcsJsonFile = arguments.get(0);
		inputFile = arguments.get(1);
		generateNodeResults = cmdLine.hasOption("nr");
		doMap = cmdLine.hasOption("map");
	}
	
	/**
	 * Initializes the class by reading the command line arguments.
	 * @throws GroupAbortException if argument parsing fails or incomplete
	 */
	protected void init() throws GroupAbortException {
		Options options = new Options();
		
		// read extra options from extension class
		onBuildOptions(options);
		
		// All options must be registered before this point, because an unknown option makes
		// parsing fail.
		CommandLine cmdLine = parse(options);
		
		// read extra params from extension class
		onReadParams(cmdLine, options);
	}
	
	/**
	 * Parses the CLI using standard library.
	 * @param options the {@link Options} as specified 
	 * @return a {@link CommandLine} representing the command line passed to the application
	 * @throws GroupAbortException if parsing the command line fails
	 */
	private CommandLine parse(Options options) throws GroupAbortException {
		CommandLine commandLine = null;
		CommandLineParser parser = new DefaultParser();

		try {
		    commandLine = parser.parse(options, args);
		}
		catch(ParseException parseException) {
			System.err.println("Parsing of command line options failed.  Reason: " + parseException.getMessage());
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(100,
				"Batchgrouper [options] system-json-file input-file",
				"Options:",
				options,
				"");
			// cleanupAndAbort always throws, so a null commandLine is never returned.
			cleanupAndAbort(-1);
		}
		
		return commandLine;
	}

	public final void group() throws GroupAbortException {
		// init must run first, because it fills outputFile, inputFile and the flags used below.
		init();
		
		// prepare output
		try {
			outStream =  (outputFile.isPresent() ? new PrintStream(outputFile.get()) : System.out);
			
			if(generateNodeResults) {
				// For example, output "res.csv" gives "res.node_results.csv", and without -out,
				// input "cases.csv" gives "cases.node_results.csv". replace strips every ".csv" in
				// the name, not just the suffix.
				String psOutputFileName = (outputFile.isPresent() ? outputFile.get() :  inputFile ).replace(".csv", "");
				psNodeResultsOutStream = new PrintStream(psOutputFileName + ".node_results.csv");
			}
		} catch (FileNotFoundException e1) {
			System.err.println("Could not find output file.");
			cleanupAndAbort(-3);
		}
		
		PatientClassificationSystem pcs = null;
		
		// Read patient classification system (JSON)
		try {
			ClassificationSystemReader pcsReader = new ClassificationSystemReader();
			pcs = pcsReader.readFromFile(new File(pcsJsonFile));
			// The subclass hook runs before pcs.check, so its changes are validated too.
			postprocessPcs(pcs);
		} catch (IOException|ParseError e) {
			System.err
					.println("Could not load classification system: " + e.toString());
			cleanupAndAbort(-2);
		}
		catch(JsonSyntaxException e) {
			System.err.println("Error while loading classification system. Invalid JSON: " + e.toString());
			cleanupAndAbort(-2);
		}
		if(doMap) {
			if(lkaatFile.isPresent() && tardocFile.isPresent()) {
				try {
					// tardocCatalog is kept in a field, because it is also used per case to
					// recompute tax points after mapping.
					tardocCatalog = TardocCatalog.readCatalog(new File(tardocFile.get()));
					ServiceCatalog lkaatCatalog = ServiceCatalog.readCatalog(new File(lkaatFile.get()));
					mapper = new Mapper(lkaatCatalog, tardocCatalog);
				} catch (IOException | ParseError e) {
					System.err
						.println("Could not load LKAAT and TARDOC catalogs: " + e.toString());
						cleanupAndAbort(-6);
				}
			} else {
				System.err.println("You need to provide both LKAAT and TARDOC catalogs for mapping.");
				cleanupAndAbort(-6);
			}
		}

		// check PCS for errors
		List<PCSError> errors = pcs.check();
		if(errors.size() > 0) {
			System.err.println("Error while loading classification system. Invalid classification system: " + errors.toString());
			cleanupAndAbort(-2);
		}
		
		boolean isMultilabel = pcs.isMultilabel();
		
		// read cost weight catalog if necessary
		Catalog catalog = null;
		try {
			catalog = (catalogue.isPresent() ? Catalog.readFromFile(new File(catalogue.get())) : null);
		} catch (IOException e) {
			System.err.println("Error while loading cost weight catalog: " +  e.toString());
			cleanupAndAbort(-6);
		}
		
		// prepare node result generation if needed
		Map<String,Set<String>> nodeResults = null;
		// Stays null when node results are off, and is passed to evaluate in that form.
		if(generateNodeResults) nodeResults = new HashMap<>();
		
		// process patient case data set
		try {
			BufferedReader reader = new BufferedReader(new FileReader(inputFile));
			
			// The first line is the header. convertHeader must run before any data line is parsed,
			// since it sets up the column layout.
			String header = reader.readLine();
			DynamicPatientCaseParser pcParser = new DynamicPatientCaseParser();
			List<String> warnings = pcParser.convertHeader(header, pcs.getVariables());
			if (!warnings.isEmpty()) System.err.println("Warning during input header parsing: " + warnings.toString());
			
			// write output header
			String cwHeader = (catalog == null && !doMap ? "" : ";tax_points");
			outStream.println("ID;" + pcs.getClassVariableName() + cwHeader + (doMap ? ";mapped_tardocs" : ""));
			
			// group each input line and write it to the output
			String line;
			int numParseProblems = 0;
			int preprocessProblems = 0;
			int otherProblems = 0;
			line = reader.readLine();
			while(line != null) {
				try {
					PatientCase pc = pcParser.parse(line);
					// call pre-processing
					preprocessPatientCase(pc);
					// abort if the input contains invalid codes (amounts or quantities less than or equal to zero in the tarpos or services records)
					if(pc.hasInvalidCodes()) {
						System.err.println("Error: The file contains negative or zero values in the 'number / quantity' or 'amount' fields in the tarpos or services variable "
								+ "(probably Storno/Cancellation or other correction positions). The Batchgrouper cannot process files with records where either the "
								+ "quantity/number or the amount is zero or negative. The data must be balanced by the user before using the Batchgrouper. ");
						// The GroupAbortException thrown here is caught below, where System.exit
						// ends the process.
						cleanupAndAbort(-7);
					}
					pcs.evaluate(pc, nodeResults);						
					// call post-processing
					postprocessPatientCase(pc);
					// get TaxPoints if catalog is specified
					String taxPointsStr = "";
					if(catalog != null) {
						Integer taxPointsInt = catalog.getTaxPoints(pc.getGrouperResult().group);
						// Catalog values are hundredths, so 12345 is written as 123.45. A group
						// missing from the catalog writes NaN.
						taxPointsStr = ";" + (taxPointsInt == null ? "NaN" : (double)taxPointsInt / 100d);
					}
					String mappedTardocsStr = "";
					if(doMap) {
						// Only cases grouped as "NO.ambP" are mapped. For them, the tax points
						// from the catalog are replaced.
						if("NO.ambP".equals(pc.getGrouperResult().group)) {
							MapperResult mapResult = mapper.map(pc);
							// Recompute tax points after mapping
							double taxpoints = tardocCatalog.calculateAmount(pc, 1.0);
							taxPointsStr = ";" + taxpoints;
							List<String> mappedTardocs = mapResult.addedTarpos.stream().map(p -> {
								// The format is code:tariff:number:amount:date:session:side, with
								// empty fields for a null date, a null session or Side.NONE.
								// Positions are joined by "|".
								return String.format("%s:%s:%s:%s:%s:%s:%s", p.code, p.tariff, p.number, p.amount, p.date == null ? "" : PatientCase.formatDate(p.date), p.sessionNumber == null ? "" : p.sessionNumber.toString(), p.side == Side.NONE ? "" : p.side.toString());
							}).collect(Collectors.toList());
							mappedTardocsStr = ";" + String.join("|", mappedTardocs);
						}
					}						
					// write semicolon-delimited result line to output
					outStream.println(pc.getId() + ";" + (isMultilabel ? pc.getGrouperResult().groups : pc.getGrouperResult().group)
							+ taxPointsStr + mappedTardocsStr);
				}
				catch (java.text.ParseException e) {
					// Per-line failures are counted and the line is skipped, and the run continues
					// with the next line.
					System.err.println(e.getMessage() + " while parsing line " + line);
					numParseProblems++;
					
				}
				catch(PatientcaseProcessingException e) {
					System.err.println(e.getMessage() + " while preprocessing line " + line);
					preprocessProblems++;
				}
				catch(GroupAbortException e) {
					// stop batch grouping on exception
					System.exit(e.getExitCode());
				}
				catch(Exception e){
					// just log exception to stderr and continue with other cases
					System.err.println(e.getMessage() + " while grouping line " + line);
					// Any other exception is logged with its stack trace and counted, and grouping
					// goes on.
					e.printStackTrace();
					otherProblems++;
				}
				line = reader.readLine();
			}
			
			// evaluate problems
			if(numParseProblems > 0) System.err.println("Warning: Could not parse " + numParseProblems + " patient cases.");
			if(preprocessProblems > 0) System.err.println("Warning: Could not preprocess " + preprocessProblems + " patient cases.");
			if(otherProblems > 0) System.err.println("Warning: Could not process " + otherProblems + " patient cases due to general errors.");
			
			if(generateNodeResults) {
				// write header
				psNodeResultsOutStream.println("node_id;patient_case_ids");
				
				// write node results
				for(String nodeId : nodeResults.keySet()) {
					// This is written only after all lines are processed, so each node lists every
					// case that reached it. The IDs are joined by "|".
					psNodeResultsOutStream.println(nodeId + ";" + String.join("|", nodeResults.get(nodeId)));
				}
			}
			
			// close input reader
			reader.close();
			
			// clean up and leave
			cleanup();
			
		} catch (FileNotFoundException e) {
			System.err.println("Input file does not exist: " + e.toString());
			cleanupAndAbort(-4);
		} catch (IOException e) {
			System.err.println("Input file IO error: " + e.toString());
			cleanupAndAbort(-5);
		}
		
	}
	
	/**
	 * Preprocessing method that can be overwritten for PatientCase adjustment before evaluation.
	 * @param pc Patient case for preprocessing
	 * @throws PatientcaseProcessingException if pre-processing fails for some reason
	 */
	protected void preprocessPatientCase(PatientCase pc) throws PatientcaseProcessingException {
		return;
	}
	
	/**
	 * PostProcessing method that can be overwritten for adjustments after patient case grouping.
	 * @param pc The patient case that has already been grouped
	 * @throws PatientcaseProcessingException if post-processing fails for some reason
	 */
	protected void postprocessPatientCase(PatientCase pc) throws PatientcaseProcessingException {
		return;
	}
	
	/**
	 * Post-processes the PatientClassificationSystem before evaluation starts.
	 * @param pcs The PatientClassificationSystem object that has been loaded from JSON representation
	 * @throws GroupAbortException if post-processing fails for some reason
	 */
	protected void postprocessPcs(PatientClassificationSystem pcs) throws GroupAbortException {
		return;
	}
	
	/**
	 * Closes all output streams.
	 */
	private final void cleanup() {
		// When no output file was given, outStream is System.out, and closing it closes standard
		// output.
		if(this.psNodeResultsOutStream != null) this.psNodeResultsOutStream.close();
		if(outStream != null) this.outStream.close();
	}
	
	/**
	 * Cleans up the resources and aborts the batch grouping by throwing a {@link GroupAbortException}.
	 * @param exceptionId The exception id / exit code to be thrown with {@link GroupAbortException}
	 * @throws GroupAbortException to end batch grouping run
	 */
	private final void cleanupAndAbort(int exceptionId) throws GroupAbortException {
		// Streams are closed before throwing, so output written so far is flushed on abort.
		cleanup();
		throw new GroupAbortException(exceptionId);
	}
	
	/**
	 * Reads the cli options into instance variables.
	 * @param cmdLine Parsed command line options
	 * @param options Options object used for parsing (needed for usage description)
	 * @return Files (or other args) passed to the application
	 * @throws GroupAbortException if argument is missing 
	 */
	private final List<String> getArgs(CommandLine cmdLine, Options options) throws GroupAbortException {
		
		// get instance variables for PCS and the input file
		List<String> arguments = cmdLine.getArgList();
		// Both the classification system file and the input file are required, and extra
		// positional arguments are rejected as well.
		if (arguments.size() != 2) {
			System.err.println("You have to specify a classification system file and exactly one input file");
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp(100,
				"Batchgrouper [options] system-json-file input-file",
				"Options:",
				options,
				"");
			throw new GroupAbortException(-1);
		}
		
		return arguments;
	}
}
