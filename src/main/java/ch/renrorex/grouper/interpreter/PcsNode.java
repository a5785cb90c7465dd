package ch.renrorex.grouper.interpreter;

import ch.renrorex.PatientCase;
import ch.renrorex.grouper.GrouperDecision;
import ch.renrorex.grouper.GrouperResult;
import ch.renrorex.grouper.PCSError;
import ch.renrorex.grouper.PatientClassificationSystem;
import ch.renrorex.grouper.ast.Expression;
import ch.renrorex.grouper.parser.Medcodelogic;
import ch.renrorex.grouper.parser.MedcodelogicActions;
import ch.renrorex.grouper.parser.ParseError;
import ch.renrorex.grouper.visitors.MedcodeLogicError;
import ch.renrorex.grouper.visitors.StaticCodeAnalysis;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A tree node of a PCS: a decision node with logic and children, or a leaf with a classname. A
 * leaf classname "GOTO X" jumps to chapter X.
 */
public class PcsNode {

    private PcsNode parent;

    private List<PcsNode> children;

    private PatientClassificationSystem patientClassificationSystem;

    private String classname;

    private boolean chapterEntry;

    private String chapterCode;

    private Interpreter logic;

    private String logicSource;

    private String id = "";

    
    private boolean isGoto;
    private String gotoTarget;
    
    
    
    private List<MedcodeLogicError> codeErrors;

    public PcsNode() {
        this.chapterEntry = false;
        this.children = new ArrayList<>();

    }

    public void setClassname(String className) {

        this.classname = className;
        // Only the exact prefix "GOTO " counts, space included; "GOTO B" gives target "B".
        this.isGoto = (className != null) && className.startsWith("GOTO ");
        this.gotoTarget = (isGoto && className != null) ? className.replace("GOTO ", "") : null;

    }

    public String getName() {
        // Concatenating with "" turns a null value into the text "null" rather than failing on
        // trim.
        return ("" + (isLeaf() ? this.classname : this.logicSource)).trim();
    }

    /**
     * Empty logic and no children make a leaf. setLogicSource trims its input, so whitespace-only
     * logic also counts as empty.
     */
    private boolean isLeaf() {
        // checks if it is end node in the PCS
        return (this.logicSource == null || this.logicSource.equals("")) && this.children.isEmpty();
    }

    public PcsNode getParent() {
        return parent;
    }

    public void setParent(PcsNode parent) {
        this.parent = parent;
    }

    public List<PcsNode> getChildren() {
        return children;
    }

    public void setChildren(List<PcsNode> children) {
        this.children = children;
    }

    public PatientClassificationSystem getPatientClassificationSystem() {
        return patientClassificationSystem;
    }

    public void setPatientClassificationSystem(PatientClassificationSystem patientClassificationSystem) {
        this.patientClassificationSystem = patientClassificationSystem;
    }

    public boolean isChapterEntry() {
        return chapterEntry;
    }

    public void setChapterEntry(boolean chapterEntry) {
        this.chapterEntry = chapterEntry;
    }

    public String getChapterCode() {
        return chapterCode;
    }

    public void setChapterCode(String chapterCode) {
        this.chapterCode = chapterCode;
    }

    public Interpreter getLogic() {
        return logic;
    }

    
    /**
     * Blank logic leaves logic null with no errors. A parse failure leaves logic null with one
     * parse error. Needs patientClassificationSystem to be set.
     */
    private void compileLogic() {
        if (logicSource == null || "".equals(logicSource.trim())) {
            this.logic = null;
            this.codeErrors = new ArrayList<>();
            return;
        }

        // parse the medcodelogic statements of this node into an AST
		Expression ast = null;
		try {
			ast = Medcodelogic.parse(this.logicSource, new MedcodelogicActions());
		} catch (ParseError e) {
			this.logic = null;
			
			this.codeErrors = Arrays.asList(new MedcodeLogicError(MedcodeLogicError.MCLError.PARSE_ERROR, "Parse logic error: " + e.getMessage()));
			return;
		}

        // setup interpreter including the dependencies like defined tables and variables
        this.logic = new Interpreter(ast);

        // Tables and variables must be attached before evaluation, or lookups in the logic have
        // nothing to resolve against.
        this.logic.setTables(this.patientClassificationSystem.getTableMap());
        this.logic.setVariableDefinitions(
                this.patientClassificationSystem.getVariables());
		
    }
    
    /**
     * Parses like compileLogic but runs static analysis instead of building an interpreter. It
     * also resets logic to null on blank or unparsable logic.
     */
    private void checkLogic() {
        if (logicSource == null || "".equals(logicSource.trim())) {
            this.logic = null;
            this.codeErrors = new ArrayList<>();
            return;
        }

        // parse the medcodelogic statements of this node into an AST
		Expression ast = null;
		try {
			ast = Medcodelogic.parse(this.logicSource, new MedcodelogicActions());
		} catch (ParseError e) {
			this.logic = null;
			
			this.codeErrors = Arrays.asList(new MedcodeLogicError(MedcodeLogicError.MCLError.PARSE_ERROR, "Parse logic error: " + e.getMessage()));
			return;
		}
        

        // static check of the AST against the defined tables and variables
        StaticCodeAnalysis checker = new StaticCodeAnalysis();
        
        checker.setTables(this.patientClassificationSystem.getTableMap());
        checker.setVariableDefinitions(
                this.patientClassificationSystem.getVariables());
                
        
		ast.accept(checker);
				
		// checkIsolated reads these errors, so this must run before it.
		this.codeErrors = checker.getErrors();
		
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isGoto() {
        return isGoto;
    }

    public String getGotoTarget() {
        return gotoTarget;
    }

    public String getClassname() {
        return classname;
    }

    
    public String getLogicSource() {
    	return this.logicSource;
    }
    
    public void setLogicSource(String logicSource) {
    	// Logic is frozen once the PCS is ready. Before that, clearing logic means prepare() must
    	// run again to recompile.
    	if (this.patientClassificationSystem != null && this.patientClassificationSystem.isReady()) {
    		throw new UnsupportedOperationException("This PCS is immutable: Node logic cannot be changed after PCS finalization/preparation.");
    	}
    	
    	this.logicSource = (logicSource == null) ? null : logicSource.trim();
    	this.logic = null;
    }

    public PcsNode chapterNode() {
        // traverse up the PCS tree until chapter node is found
        if (this.parent != null && !this.chapterEntry) {
            return this.parent.chapterNode();
        } else {
            return this;
        }
    }

    @Override
    public String toString() {
        return this.id + ": logic: " + this.logic + ", num childs: " + this.children.size();
    }

    public List<GrouperDecision> evaluate(PatientCase pc,
                                          ArrayList<GrouperDecision> decisionPath,
                                          Map<String, Set<String>> explanation) {
    	
    	return evaluate(pc, decisionPath, explanation, null);
    }
    
    /**
     * @param nodeResults null to ignore, or empty map to be filled. Maps all node ids to sets of patient case ids that reached the node.
     * @return decisionPath (for convenience)
     */
    public List<GrouperDecision> evaluate(PatientCase pc,
                                          ArrayList<GrouperDecision> decisionPath,
                                          Map<String, Set<String>> explanation,
                                          Map<String, Set<String>> nodeResults) {
        // Each top-level call starts with an empty GOTO chain.
        return evaluate(pc, decisionPath, explanation, nodeResults, new HashSet<String>());
    }

    /**
     * @param nodeResults null to ignore, or empty map to be filled. Maps all node ids to sets of patient case ids that reached the node.
     * @param gotoChain chapter codes already visited on the current GOTO chain of this evaluation;
     *                  used to detect {@code GOTO} cycles across PCS chapters (carried down into the
     *                  recursion and through GOTO jumps). A GOTO to an already-visited chapter throws a
     *                  {@link GotoCycleException} instead of looping forever. Pass a fresh set for the entry call.
     * @return decisionPath (for convenience)
     */
    public List<GrouperDecision> evaluate(PatientCase pc,
                                          ArrayList<GrouperDecision> decisionPath,
                                          Map<String, Set<String>> explanation,
                                          Map<String, Set<String>> nodeResults,
                                          Set<String> gotoChain) {

    	// Sets are used, so a case reaching a node several times is recorded once.
    	if (nodeResults != null) {
    		if (!nodeResults.containsKey(this.id)) {
    			nodeResults.put(this.id, new HashSet<>());
    		}
    		nodeResults.get(this.id).add(pc.getId());
    	}
    	
    	boolean multilabel = this.patientClassificationSystem.isMultilabel();
        // The node is appended before branching, so the path holds every decision node and the
        // final leaf.
        decisionPath.add(new GrouperDecision(this.id, this.getName(), explanation));
        // A leaf with an empty classname falls to the else branch, loops over no children and
        // returns without setting a result.
        if (isLeaf() && classname != null && !"".equals(classname)) {
            // leaf node has been reached, terminate grouper recursion
            // and set the result to the current PatientCase
            if (this.isGoto) {
                // jump to another chapter of this PCS.
            	// Guard against GOTO cycles: a chapter re-entered on the current GOTO chain
            	// would otherwise recurse forever.
            	if (!gotoChain.add(this.gotoTarget)) {
            		// The set holds jump targets, not the entry chapter. From entry chapter A, the
            		// path A→B→A is allowed, and the throw comes on the second jump to B.
            		throw new GotoCycleException(this.gotoTarget, this.id);
            	}
            	// Removing the target in finally makes this a per-path set. Later multilabel
            	// siblings may jump to the same chapter again, and the chain is restored even on
            	// exceptions.
            	try {
        	        // jump by chapter ID == chapterCode
        	        // Note, the subsequent chapter will overwrite the PatientCase's GrouperResult
        	        this.patientClassificationSystem
                        .getChapterNodeByCode(this.gotoTarget)
                        .evaluate(pc, decisionPath, null, nodeResults, gotoChain);
            	} finally {
            		gotoChain.remove(this.gotoTarget);
            	}
            } else if (multilabel) {
            	// Multilabel appends this class to the groups already collected. For example,
            	// ["A"] plus "B" gives ["A","B"].
            	List<String> groups = new ArrayList<>();
            	
            	List<String> choiceGroups = pc.getGrouperResult().groups;
            	groups.addAll(choiceGroups);
            	groups.add(classname);
            	
            	pc.setGrouperResult(new GrouperResult(
                        groups,
                        null,
                        null));
            } else {
            	// non-redundant PCS chain, simply terminate the recursion
                // and return result as classification group
            	pc.setGrouperResult(new GrouperResult(
                        this.classname,
                        decisionPath,
                        null));
            }

            return decisionPath;
        } else {

            // descend into each of the defined children of this node
            // and compute the truth value of all of the logics defined
            // for the childs. Unless multilabel, as soon as the first one
            // results in true, we terminate the evaluation and expand on that
            // child relying on the PatientCase's explanation.
            for (PcsNode childNode : children) {

                // A leaf child is taken without a condition. In single-label mode the break means
                // later children are never evaluated.
                if (childNode.isLeaf()) {
                    // leaf node found, evaluate directly regardless of result
                    // note that only the last node should/can be leaf
                    childNode.evaluate(pc, decisionPath, null, nodeResults, gotoChain);
                    if (!multilabel) {
                    	break;
                    }
                } else {
                    // Logic is only set by prepare(), so it must have run on this child first.
                    Boolean branchResult = childNode.getLogic().evaluateToBoolean(pc, true);

                    if (branchResult) {
                        // evaluate with decisionTree evaluated and decisionPath
                        childNode.evaluate(pc, decisionPath, pc.getUsedFlags(), nodeResults, gotoChain);
                        if (!multilabel) {
                        	break;
                        }
                    }
                }
            }

            return decisionPath;
        }
    }

    /**
     * After prepare() the children list is an ImmutableList, so adding throws
     * UnsupportedOperationException.
     */
    public void addChild(PcsNode node) {
        children.add(node);
        node.setParent(this);
    }


    /**
     * Only this node's logic is compiled here; each child needs its own prepare() call.
     */
    public void prepare() {
    	// to enforce immutability:
    	this.children = ImmutableList.copyOf(this.children);
    	
    	// compile logic within patient classification system
        this.compileLogic();
    }

    public void check(List<PCSError> errors) {

    	// This must come first, because checkIsolated reads the codeErrors it sets.
    	this.checkLogic(); // check logic within patient classification system
        errors.addAll(checkIsolated());
        
        for (PcsNode child : this.children) {
        	child.check(errors);
        }
    }
    

    private List<PCSError> checkIsolated() {
        List<PCSError> errors = new ArrayList<>();

        if (this.chapterEntry) {
            // check chapter code validity
            if (this.chapterCode == null || "".equals(this.chapterCode)) {
                errors.add(new PCSError(PCSError.Level.ERROR, "Chapter start node must have a chapter code", this.id));
            }

            // check no duplicate codes in same level
            List<String> sameLevelChapterNames =
            		this.parent == null ? new ArrayList<>() : this.parent.children.stream()
                .filter(node -> node.chapterEntry && node != this)
                .map(node -> node.chapterCode)
                .collect(Collectors.toList());

            if (sameLevelChapterNames.contains(this.chapterCode)) {
                errors.add(new PCSError(PCSError.Level.ERROR, "Duplicate chapter codes in the same level!", this.id));
            }
        }

        // Leaf rules are checked alone; the return skips the decision-node checks below.
        if (isLeaf()) {
            if (this.classname == null || "".equals(this.classname)) {
                errors.add(new PCSError(PCSError.Level.ERROR, "Classname is empty in leaf node.", this.id));
            }

            if (this.chapterEntry) {
                errors.add(new PCSError(PCSError.Level.ERROR, "Opening a new chapter is only possible in decision nodes.", this.id));
            }
            
            if (this.isGoto) {
            	PcsNode chapter = this.patientClassificationSystem
                        .getChapterNodeByCode(this.gotoTarget);
                
                if (chapter == null) {
                	errors.add(new PCSError(PCSError.Level.ERROR, "GOTO statement does not have an existing target chapter code.", this.id));
                }
            }

            return errors;
        }

        if (this.children.isEmpty()) {
        	// has no children, but also no end node
            errors.add(new PCSError(PCSError.Level.ERROR, "No childs found, but no end node.", this.id));
        } else {
        	// has children
        	int numChilds = this.children.size();
        	
        	// In single-label mode the last child must be a leaf and no earlier child may be one.
        	// The loop stops at the first violation, so it reports at most one such error.
        	for (int i = 0; i < numChilds; i++) {
        		PcsNode child = this.children.get(i);
        		
        		if (i == numChilds - 1
        				&& !this.patientClassificationSystem.isMultilabel()) {
        			if (!child.isLeaf()) {
        				// last child is not an end node
        				errors.add(new PCSError(PCSError.Level.ERROR, "The last child cannot be a decision node. Child: " + child, this.id));
        			}
        			break;
        		} else if (child.isLeaf() && !this.patientClassificationSystem.isMultilabel()) {
					// only last child can be a classification node
					errors.add(new PCSError(PCSError.Level.ERROR, "Only the last child node can be a classification node. child: " + child.classname, this.id));
					break;
				}
        	}
        }


        if (this.logicSource == null || "".equals(this.logicSource)) {
        	// no logic found
        	boolean isStartNode = this.id == this.patientClassificationSystem.getStartNode().id;
        	// Only the start node may have children without decision logic.
        	if (!this.children.isEmpty() && !isStartNode) {
        		// is not the start node and has children but no decision logic
        		errors.add(new PCSError(PCSError.Level.ERROR, "Node has children but no decision logic", this.id));
        	}
        } else {
            if (!this.codeErrors.isEmpty()) {
            	// Errors are rendered as an HTML list; errors "a" and "b" give
            	// "<ul><li>a</li><li>b</li></ul>".
            	errors.add(new PCSError(PCSError.Level.ERROR, "Logic compilation issues:<ul>"
            			+ "<li>" + ERROR_JOINER.join(this.codeErrors) + "</li>"
        				+ "</ul>", this.id));
            }

            if (this.classname != null && !"".equals(this.classname)) {
                // found classname and decision logic -> invalid
                errors.add(new PCSError(PCSError.Level.ERROR, "Class name and logic cannot be defined both.", this.id));
            }
        }

        return errors;
    }
    
    
    /**
     * Null errors become empty list items instead of failing the join.
     */
    private static final Joiner ERROR_JOINER = Joiner.on("</li><li>").useForNull("");


	public void reset() {
	}

}
