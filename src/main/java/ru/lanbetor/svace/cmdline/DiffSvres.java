/*
 * Lists warnings found in the first svres file that have no match in the second, comparing one
 * warning type at a time. Options parsed by CommandLineInterface fill the fields, and doAll reads
 * them, so parseCmdLine must run first. Without -o the unique warnings are printed as
 * pipe-separated or compact lines; with -o they are written to a new svres file under the first
 * file's project name.
 */
package ru.lanbetor.svace.cmdline;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.matching.WarningsMatching;
import ru.lanbetor.svace.settings.SuppressionSettings;
import ru.lanbetor.svace.settings.WarnTypePropI;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.containers.Multimap;
import ru.lanbetor.svace.warning.EvalWarningStatus;

public class DiffSvres extends CommandLineInterface {
	
    /**
     * Filled in order by the free option: the first non-option argument, then the second.
     */
    private File firstFile = null;
    private File secondFile = null;
    /**
     * When null, the result is printed to the console instead of being saved.
     */
    private File outFile = null;
    /**
     * Set by -i; keeps only warnings whose status is still empty or the Default status text.
     */
    private boolean ignoreReview = false;
    private boolean compact = false;
    /**
     * Names of types enabled by the -l files; when empty, every type present in either file is
     * compared.
     */
    private final List<String> checkerList = CollectionUtils.createArrayList();

    
	public static void main(String[] args) {
		
		DiffSvres opts = new DiffSvres();
		
		// A failed parse exits with -1 before any file is read.
		boolean ok = opts.parseCmdLine(args);
		
		if( !ok ) {
			System.exit(-1);
		}
		
		// On a load or save error, the stack trace is printed and the process exits with -1.
		try {
			opts.doAll(System.out);
		} catch( ClassNotFoundException | IOException e  ) {
			e.printStackTrace(System.err);
			System.exit(-1);
		}
	}

	public DiffSvres() 
	{
        super(500, 500, "Compare difference between 2 svres files." +
                        "Usage: diff-svres first.svres second.svres -o diff.svres\n" +
                        "Usage: create file diff.svres that contains only unique warning in first.svres file.\n" +
                        "Usage: diff-svres first.svres second.svres\n" + 
                        "Usage: print to console unique warning in first.svres file.\n");
        
        addHelp(System.out, lists("-h", "-help", "--help"));

        // All warning types are disabled before the file is applied, so only types the file
        // enables are listed. An I/O error prints the error and exits with -1. Repeating -l
        // appends.
        add1Arg(lists("-l", "--checker-list"), "", "path to file with checker list. ",
                new OneArgOption() {
                    public void apply(String path) {
                        File settingsFile = new File(path);
                        SuppressionSettings settings = new SuppressionSettings();
                        settings.disableAll();
                        try {
                            settings.applyFile(settingsFile);
                        } catch( IOException e ) {
                            e.printStackTrace(System.err);
                            System.exit(-1);
                        }
                        // Only enabled types are added, so a type enabled by two -l files appears
                        // twice in the list.
                        for( WarnTypePropI prop: settings.getWarningTypeList() ) {
                            if( prop.isEnabled() ) {
                                checkerList.add(prop.getName());
                            }
                        }
                    }
                });
        

        add1Arg(lists("-o", "--out"), "",
                "path to saving results. If not specified dst file will be used.",
                new OneArgOption() {
                    public void apply(String path) {
                    	// A repeated -o replaces the earlier path.
                    	outFile = new File(path);
                    }
                });
        
        add0Arg(lists("-c", "--compact"), "Output only checker name, file path and line.",
                new ZeroArgOption() {
                    public void apply() { compact = true; }
                });
        add0Arg(lists("-i", "--ignore"), "Output only warnings without review.",
                new ZeroArgOption() {
                    public void apply() { ignoreReview = true; }
                });

        // A third non-option argument prints an error and the help text, then exits with -1.
        addFreeOption(new OneArgOption() {
            public void apply(String arg) {
                if( firstFile == null ) {
                    firstFile = new File(arg);
                } else if( secondFile == null ) {
                    secondFile = new File(arg);
                } else {
                    System.out.println("Problem: wrong format of the command.");
                    printHelp(System.err);
                    System.exit(-1);
                }
            }
        });
	}
	
    public void doAll(PrintStream out) throws ClassNotFoundException, IOException
    {
        out.println("Loading first file...");
        ProjectResult pr1 = SvResHelpers.readSingleSvRes(firstFile);
        // The first file is read whole because its project name and source directory are reused
        // for the output; the second is only split by warning type.
        Multimap<String, Warning> warnsByType1 = QualityReport.splitByType(pr1);
        out.println("Loading second file...");
        Multimap<String, Warning> warnsByType2 = QualityReport.loadSvResAndSplitByType(secondFile);
        
        List<String> typeList = CollectionUtils.createArrayList();
        // Without a checker list, the union of types from both files is used, each type once.
        if( checkerList.isEmpty() ) {
        	//if not defined check type
	        Set<String> types = CollectionUtils.createHashSet(warnsByType1.keySet());
	        types.addAll(warnsByType2.keySet());
	        typeList.addAll(types);
        }
        else {
        	// The list is used directly, so the sort below also reorders checkerList itself.
        	typeList = checkerList;
        }
        // Sorting makes the output grouped by type in alphabetical order, since the result set
        // keeps insertion order.
        Collections.sort(typeList);

        // Keeps the order in which warnings are found and drops repeats, such as when a type is
        // listed twice.
        Set<Warning> uniqueIn1st = CollectionUtils.createLinkedHashSet();
        for( String type: typeList ) {
          Collection<Warning> d = findUniqueIn1st(warnsByType1.getValueSet(type), warnsByType2.getValueSet(type));
          uniqueIn1st.addAll(d);
        }
        
        if( outFile == null ) {
	        //write result to console
        	if(!compact)
        		out.println("checker|file name|line|status|comment|message");
	        // Each warning becomes one line: in compact form "type: file:line", otherwise checker,
	        // file, line, status, comment and message separated by '|'.
	        for (Warning warn: uniqueIn1st) {
	        	String type = warn.getWarnClass();
	        	String file = warn.getFile();
	        	int line = warn.getLine();
	        	if(compact) {
	        		out.print(type);
	        		out.print(": ");
	        		out.print(file);
	        		out.print(":");
	        		out.println(line);
	        	}
	    		else {
	        		String status = warn.getStatus();
	        		String comment = warn.getComment();
	        		String message = warn.getMsg();	        		
	        		out.print(type);
	        		out.print("|");
	        		out.print(file);
	        		out.print("|");
	        		out.print(line);
	        		out.print("|");
	        		out.print(status);
	        		out.print("|");
	        		// Newlines in the comment are replaced by spaces so each warning stays on one
	        		// line.
	        		out.print(comment.replaceAll("\n", " "));
	        		out.print("|");
	        		out.println(message);
	        	}    	
	        }
        }
        else {
        	//save result to file
        	out.println("Saving result to '" + outFile.getName() + "'...");
        	// The output project takes its name and source directory from the first file and holds
        	// only the unique warnings.
        	ProjectResult res = new ProjectResult(pr1.getProjectName(), pr1.getProjectSrcDir(), uniqueIn1st);
        	SvResHelpers.writeSingleSvres(outFile, res);
        }
        
    }
	
    /**
     * For simple search by one type of warning
     */
	private Collection<Warning> findUniqueIn1st(Set<Warning> set1, Set<Warning> set2)
	{
        // getOnly1Set yields the warnings of set1 that found no match in set2.
        final WarningsMatching matcher = new WarningsMatching(set1, set2, false);
        String DEF_STRING = EvalWarningStatus.toString(EvalWarningStatus.Default);
        List<Warning> res = CollectionUtils.createArrayList();
        for( Warning warn: matcher.getOnly1Set() ) {
        	// Without -i every unmatched warning is kept; with -i a warning whose status is empty
        	// or the Default text is kept, and any other status drops it.
        	boolean addToDiff = !ignoreReview || warn.getStatus().isEmpty() || warn.getStatus().equals(DEF_STRING);
        	if( addToDiff ) {
        		res.add(warn);
        	}
        }
        return res;
	}
}
