/*
 * Named trace roles: each role is a WarningClassRole whose name is its label text, with factory
 * methods plus one shared static instance per common label. Names built through
 * createWithArrowDown carry the ARROW_DOWN prefix, and isForRevertedTrace tests for that prefix.
 * The reverted-trace flag therefore travels inside the name string rather than in a separate
 * field. The constants are created once at class initialization and shared by every user. toString
 * prints a fixed tag followed by the stored name, prefix included.
 */
package ru.lanbetor.svace.warning;

public class NamedRole extends WarningClassRole { 

	/**
	 * Fixed so that serialized roles stay readable by this class; change it only when the
	 * serialized form is meant to change.
	 */
	private static final long serialVersionUID = -651378397534957121L;

	/**
	 * Prefix prepended by createWithArrowDown and tested by isForRevertedTrace; changing it
	 * changes which names report a reverted trace.
	 */
	private static final String ARROW_DOWN = "";
	
	/**
	 * Stores the label exactly as given; no prefix is added on this path.
	 */
	public NamedRole(String role) {
		super(role);
	}	
	
	/**
	 * Each call allocates a new role object, returned as the base type; the constants below are
	 * the shared instances for common labels.
	 */
	public static WarningClassRole create(String role) {
		return new NamedRole(role);
	}
	
	/**
	 * Same as create but puts ARROW_DOWN in front of the label, so getName returns the prefixed
	 * text and isForRevertedTrace checks that text.
	 */
	public static WarningClassRole createWithArrowDown(String role) {
		return new NamedRole(ARROW_DOWN + role);
	}
	
	/**
	 * Worked out from the stored name on each call rather than kept in a field, so the answer
	 * depends only on how the name string begins.
	 */
	@Override
    public boolean isForRevertedTrace() {
		return super.getName().startsWith(ARROW_DOWN);
	}
	
	/**
	 * The stored name is printed with any prefix still attached, so output shows the name exactly
	 * as getName returns it.
	 */
	@Override
	public String toString() {
		return "named role'" + super.getName();
	}

	/**
	 * Shared role constants; each string is the label returned by getName. Field names and labels
	 * do not always match, so search by label: LOST carries "leaked", and DEADLOCK carries
	 * "possible deadlock".
	 */
	public static final WarningClassRole	            FUNC_CALL                   = new NamedRole("function call");
	public static final WarningClassRole	            FUNC_DEF                    = new NamedRole("function definition");
	/**
	 * Overflow and buffer labels, each a separate instance, so BUFFER_ACCESS, BUFFER_INDEX and
	 * BUFFER_OVERFLOW are distinct objects. LENGTH_LIMIT is labeled "length limitation".
	 */
	public static final WarningClassRole	            POSSIBLE_OVERFLOW			= new NamedRole("possible overflow");
	public static final WarningClassRole	            BUFFER_OVERFLOW				= new NamedRole("buffer overflow");
	public static final WarningClassRole	            OVERFLOW					= new NamedRole("overflow");
	public static final WarningClassRole	            BUFFER_ACCESS				= new NamedRole("buffer access");
	public static final WarningClassRole	            BUFFER_INDEX				= new NamedRole("buffer index");
	public static final WarningClassRole	            LENGTH_LIMIT				= new NamedRole("length limitation");	
	public static final WarningClassRole	            BIG_VARIABLE				= new NamedRole("big variable");
	/**
	 * DECLARATION is also the role that RoleLocationPair.createFieldDecl attaches to field
	 * declarations; DECLARATION_END is a separate label, "declaration end".
	 */
	public static final WarningClassRole    			DECLARATION					= new NamedRole("declaration"); 
	public static final WarningClassRole    			DECLARATION_END				= new NamedRole("declaration end"); 
	public static final WarningClassRole                LOST					    = new NamedRole("leaked");
	public static final WarningClassRole                ALARM                       = new NamedRole("alarm");
	public static final WarningClassRole                ACCESS                      = new NamedRole("access");
	/**
	 * ASSIGN is labeled "assignment", not "assign"; the remaining labels in this group match their
	 * field names in lower case.
	 */
	public static final WarningClassRole                ASSIGN                      = new NamedRole("assignment");
	public static final WarningClassRole                CHECK                       = new NamedRole("check");
	public static final WarningClassRole                COMPARE                     = new NamedRole("compare");
	public static final WarningClassRole                DIVISION                    = new NamedRole("division");
	/**
	 * Lock-related comparison pair whose labels differ only in "under lock" versus "without lock".
	 */
	public static final WarningClassRole                COMPARE_UNDER_LOCK  		= new NamedRole("compare under lock");
	public static final WarningClassRole                COMPARE_WITHOUT_LOCK               = new NamedRole("compare without lock");
	public static final WarningClassRole                DEREFERENCE                 = new NamedRole("dereference");
	public static final WarningClassRole                PASS                        = new NamedRole("pass");
	public static final WarningClassRole                SHIFT                       = new NamedRole("shift");
	public static final WarningClassRole                USE                         = new NamedRole("use");
	public static final WarningClassRole                UNINITIALIZED               = new NamedRole("uninitialized");
	/**
	 * EXPOSURE, PASSWORD, HARDCODE and SENSITIVE are plain labels; NEXT_ITERATION is labeled "next
	 * iteration".
	 */
	public static final WarningClassRole                EXPOSURE                    = new NamedRole("exposure");
	public static final WarningClassRole                NEXT_ITERATION              = new NamedRole("next iteration");
	public static final WarningClassRole                PASSWORD                    = new NamedRole("password");
	public static final WarningClassRole                HARDCODE                    = new NamedRole("hardcode");
	public static final WarningClassRole                SENSITIVE					= new NamedRole("sensitive");

	/**
	 * POSSIBLE_NULL is the only constant here built with createWithArrowDown, so it is the one
	 * constant whose name carries the ARROW_DOWN prefix.
	 */
	public static final WarningClassRole                POSSIBLE_NULL               = createWithArrowDown("possible null");
	/**
	 * Plain counterpart of POSSIBLE_NULL, created without the prefix.
	 */
	public static final WarningClassRole                NULL              			= new NamedRole("null");

	public static final WarningClassRole                INVARIANT                   = new NamedRole("invariant");
	/**
	 * These labels keep the va_start and va_end spellings as given; CONC_WRITE is labeled
	 * "concurrent write".
	 */
	public static final WarningClassRole                NO_VA_START                 = new NamedRole("no va_start");
	public static final WarningClassRole                NO_VA_END                   = new NamedRole("no va_end");
	public static final WarningClassRole                CONC_WRITE                  = new NamedRole("concurrent write");

	/**
	 * Deadlock group: DEADLOCK's label is "possible deadlock", and REVERSE_LOCK's label is just
	 * "reverse".
	 */
	public static final WarningClassRole 				DEADLOCK					= new NamedRole("possible deadlock");
	public static final WarningClassRole                LOCK                        = new NamedRole("lock");
	public static final WarningClassRole                REVERSE_LOCK                = new NamedRole("reverse");

	/**
	 * Ordered lock pair; the reverse pair below uses the same labels with "reverse " in front.
	 */
	public static final WarningClassRole                FIRST_LOCK                  = new NamedRole("first lock");
	public static final WarningClassRole                SECOND_LOCK                 = new NamedRole("second lock");

	public static final WarningClassRole                REVERSE_FIRST_LOCK          = new NamedRole("reverse first lock");
	public static final WarningClassRole                REVERSE_SECOND_LOCK         = new NamedRole("reverse second lock");

	/**
	 * RACE_COND is labeled "race condition".
	 */
	public static final WarningClassRole                RACE_COND                   = new NamedRole("race condition");

	/**
	 * CONTR_EXAMPLE's label is spelled "counter-example" with a hyphen; OTHER_EXAMPLE is "other
	 * example".
	 */
	public static final WarningClassRole                CONTR_EXAMPLE               = new NamedRole("counter-example");
	public static final WarningClassRole                OTHER_EXAMPLE               = new NamedRole("other example");	
	
	/**
	 * OPEN_CALL's label reads "call of open", not "open call".
	 */
	public static final WarningClassRole                OPEN_CALL                   = new NamedRole("call of open");	
	
	/**
	 * Ordered pair of call labels, built like the FIRST_LOCK and SECOND_LOCK pair.
	 */
	public static final WarningClassRole				FIRST_CALL					= new NamedRole("first call");
	public static final WarningClassRole				SECOND_CALL					= new NamedRole("second call");
	
	/**
	 * Signal group; LONGJUMP_CALL is labeled "longjump call".
	 */
	public static final WarningClassRole 				RAISE						= new NamedRole("raise");
	public static final WarningClassRole 	            SIGNAL_CALL                 = new NamedRole("signal call");
	public static final WarningClassRole 	            LONGJUMP_CALL               = new NamedRole("longjump call");

	/**
	 * Memory and handle labels; NEW_CALL and ITER_GET below are labeled "new call" and "iterator".
	 */
	public static final WarningClassRole               	HEAP                        = new NamedRole("heap");
	public static final WarningClassRole               	FREE                		= new NamedRole("free");
	public static final WarningClassRole               	RELEASE                		= new NamedRole("release");
	public static final WarningClassRole               	CLOSE						= new NamedRole("close");
	public static final WarningClassRole               	ALLOCATION					= new NamedRole("allocation");
	public static final WarningClassRole               	DEALOCATION					= new NamedRole("deallocation");
	
	public static final WarningClassRole               	NEW_CALL					= new NamedRole("new call");
	public static final WarningClassRole                ITER_GET                	= new NamedRole("iterator");	
	
	/**
	 * Exit labels, kept apart so EXIT and RETURN are distinct objects.
	 */
	public static final WarningClassRole				EXIT						= new NamedRole("exit");
	public static final WarningClassRole				RETURN						= new NamedRole("return");
	
	/**
	 * ERROR_CODE is a separate role from ERROR, labeled "error code"; DETECTED stands alone.
	 */
	public static final WarningClassRole				ERROR						= new NamedRole("error");
	public static final WarningClassRole				DETECTED					= new NamedRole("detected");
	public static final WarningClassRole				ERROR_CODE					= new NamedRole("error code");
	
	/**
	 * Taint group: TAINTED_PTR is labeled "tainted pointer", and VULNERABLE_OP is labeled
	 * "vulnerable operation".
	 */
	public static final WarningClassRole				OPERATION					= new NamedRole("operation");
	public static final WarningClassRole				LONG_OPERATION				= new NamedRole("long operation");
	public static final WarningClassRole				TAINTED						= new NamedRole("tainted");
	public static final WarningClassRole				TAINTED_PTR					= new NamedRole("tainted pointer");
	public static final WarningClassRole				VULNERABLE_OP				= new NamedRole("vulnerable operation");
	
	public static final WarningClassRole				TRUSTED						= new NamedRole("trusted");
	/**
	 * NNTS keeps its label "nnts" as given; STRLEN is labeled "strlen call", and STACK_EXCEED
	 * "stack exceed".
	 */
	public static final WarningClassRole				INTEGER_OVERFLOW			= new NamedRole("integer overflow");
	public static final WarningClassRole				INTEGER_UNDERFLOW			= new NamedRole("integer underflow");
	public static final WarningClassRole				NNTS						= new NamedRole("nnts");
	public static final WarningClassRole				STRLEN						= new NamedRole("strlen call"); 
	public static final WarningClassRole                STACK_EXCEED                = new NamedRole("stack exceed");
	
	public static final WarningClassRole				CREATE						= new NamedRole("create");
	
	public static final WarningClassRole				ACQUIRE						= new NamedRole("acquire");
	/**
	 * THROW is labeled "exception thrown"; DTOR_CALL keeps the label "dtor call" as given.
	 */
	public static final WarningClassRole                THROW                       = new NamedRole("exception thrown");
	public static final WarningClassRole				EXCEPTION_TRACE				= new NamedRole("exception trace");
	public static final WarningClassRole				DTOR_CALL					= new NamedRole("dtor call");
	
	/**
	 * A format-string label followed by two separate mismatch labels, "type mismatch" and "size
	 * mismatch".
	 */
	public static final WarningClassRole				FORMAT_STRING				= new NamedRole("format string");
	public static final WarningClassRole				TYPE_MISMATCH				= new NamedRole("type mismatch");
	public static final WarningClassRole				SIZE_MISMATCH				= new NamedRole("size mismatch");
	
	/**
	 * BASE_CLASS_DEF is labeled "base class definition", and TERMINATION_NOTE just "note".
	 */
	public static final WarningClassRole				BASE_CLASS_DEF				= new NamedRole("base class definition");
	public static final WarningClassRole				TERMINATION_NOTE			= new NamedRole("note");
	
	/**
	 * The label includes the parenthesized text exactly as written, with no space before the
	 * parenthesis.
	 */
	public static final WarningClassRole				TAINTED_INFINITE_LOOP		= new NamedRole("infinite loop(may be tainted)");
	public static final WarningClassRole				LOOP_BOUND					= new NamedRole("loop bound");
	public static final WarningClassRole				LOOP						= new NamedRole("loop bound");

	public static final WarningClassRole				MOVE						= new NamedRole("move");

}
