/*
 * Declares the analyzer's catalogue of warning types as public final fields. Each warning field is
 * built by WarnTypeProp.create from a mix of visibility, severity, reliability, detection tool,
 * language, file extension, situation, status, description, old-name and autofix arguments, and
 * the fields are grouped in the text under SilentSection fields. Java runs the superclass
 * constructor first, with the extension returned by the static getExtension, then every field
 * initializer in text order, and only then the constructor body. That body loads additional
 * configs, calls initializeElements, then calls addOldNamesToKeyNameIndex, so every field already
 * holds its value when those steps run. The copy constructor builds a complete new instance before
 * calling copyFieldValues with the original.
 */
package ru.lanbetor.svace.settings;

import ru.lanbetor.svace.log.SvLog;

/*
 * Specifies suppression rules of warnings, leaks, etc.
 * Suppression rules specify warnings that aren't of interest to the user.
 * Options are kept for every warning type.
 */
public class SuppressionSettings extends SuppressionSettingsImpl {
    /**
     * SilentSection takes three strings: a short key, a display title and a longer description.
     * This is the first field, so it comes before every warning field. In the text, each section
     * field is followed by the warning fields of its group, up to the next section field. Moving a
     * warning field past a section field therefore moves it under a different heading in this
     * listing.
     */
    public final WarnSectionI BUFFER_OVERFLOW_SECTION = new SilentSection("BUFFER_OVERFLOW", "Buffer overflow", "Buffer overflow warnings");

    /**
     * WarnTypeProp.create gets its arguments in no fixed order. This field leads with Severity and
     * Reliability, while BUFFER_OVERFLOW below leads with WarnVisibilityType and puts them last.
     * Language.JAVA.create(Severity.Major) gives the JAVA entry a Severity of its own, separate
     * from the Severity.Critical passed for the field as a whole. No WarnVisibilityType is passed
     * here, unlike the next two fields, which pass Disabled.
     */
    public final WarnTypePropI STATIC_OVERFLOW = WarnTypeProp.create(Severity.Critical, Reliability.Low, DetectionTool.SvEng, Language.CXX, Language.GO, Language.JAVA.create(Severity.Major));
    /**
     * Keeps Severity.Critical and the JAVA Major override from STATIC_OVERFLOW. It lowers
     * reliability to VeryLow, adds WarnVisibilityType.Disabled and names no Language.GO, so the
     * languages listed differ from the field above even though the names share a prefix.
     */
    public final WarnTypePropI STATIC_OVERFLOW__PROC = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major));
    /**
     * Argument for argument the same as STATIC_OVERFLOW__PROC, plus WarnSituationType.Suppressed,
     * the only situation argument in this first group. Further down, WarnSituationType also takes
     * the values Duplicate, CodingStyle and TestingMessage.
     */
    public final WarnTypePropI STATIC_OVERFLOW__PROC__MIGHT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), WarnSituationType.Suppressed);
    /**
     * Severity and Reliability come last here, after the languages. The same kinds of argument
     * appear in different positions from field to field, so their position in the call carries no
     * meaning this class shows; reordering them keeps the same set of values.
     */
    public final WarnTypePropI BUFFER_OVERFLOW = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Severity.Critical, Reliability.Unknown);
    /**
     * Names CXX as its only language and passes no per-language override, so no JAVA Severity
     * override is given to it, unlike BUFFER_OVERFLOW just above.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__SPRINTF = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Unknown);
    /**
     * Names GO after the JAVA override, while STATIC_OVERFLOW names GO before it. This again shows
     * that where a language sits among the arguments differs between fields.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__LOOP = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO, Severity.Critical, Reliability.Unknown);
    public final WarnTypePropI BUFFER_OVERFLOW__ARGV = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Severity.Critical, Reliability.VeryLow);
    /**
     * Passes no WarnVisibilityType at all. Some neighbouring fields pass Disabled, Hidden or
     * Enabled explicitly, so any field without one takes whatever WarnTypeProp.create does when
     * visibility is absent.
     */
    public final WarnTypePropI BUFFER_OVERLAP = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Low);
    public final WarnTypePropI BUFFER_SHIFT = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Unknown);
    /**
     * Same arguments as STATIC_OVERFLOW except that no Language.GO is passed. Keep the two
     * separate when editing one of them.
     */
    public final WarnTypePropI STATIC_OVERFLOW__LOCAL = WarnTypeProp.create(Severity.Critical, Reliability.Low, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major));
    public final WarnTypePropI STATIC_OVERFLOW__SPRINTF = WarnTypeProp.create(Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * One of the few fields in this group rated Reliability.VeryHigh while still Critical. Like
     * the other scanf and sprintf variants here, it names CXX alone.
     */
    public final WarnTypePropI STATIC_OVERFLOW__SCANF = WarnTypeProp.create(Severity.Critical, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX);
    /**
     * Language.GO.create takes a visibility plus an explicit empty LangPropSpecifier array, so
     * Disabled is the only setting attached to GO. CXX carries no override, and JAVA carries only
     * Severity.Major. UNUSED_FUNC_RES__REWRITE later passes {Severity.Normal} in the same array
     * slot, so Severity values must be assignable to LangPropSpecifier.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__EX = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO.create(WarnVisibilityType.Disabled, new LangPropSpecifier[0]), Severity.Critical, Reliability.Average);
    /**
     * Its arguments match BUFFER_OVERFLOW__EX exactly, including the GO visibility override and
     * Reliability.Average. An edit to one does not change the other, so keep them in step by hand.
     */
    public final WarnTypePropI TAINTED_ARRAY_INDEX__EX = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO.create(WarnVisibilityType.Disabled, new LangPropSpecifier[0]), Severity.Critical, Reliability.Average);
    /**
     * Passes WarnVisibilityType.Enabled explicitly and names KOTLIN. That makes it one of the few
     * array-index entries listing four languages: CXX, JAVA, KOTLIN and GO.
     */
    public final WarnTypePropI TAINTED_ARRAY_INDEX = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.KOTLIN, Language.GO);
    /**
     * Pairs Enabled with WarnSituationType.Suppressed. The situation argument is therefore set
     * independently of visibility: some Suppressed fields here are Enabled and others Disabled or
     * Hidden.
     */
    public final WarnTypePropI TAINTED_ARRAY_INDEX__MIGHT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed);
    /**
     * WarnTypeDescription takes one or more strings. This one passes a single sentence, while
     * later descriptions split a sentence across several strings.
     */
    public final WarnTypePropI TAINTED_ARRAY_INDEX__LOOP = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO,
            new WarnTypeDescription("Access to array in loop that depends from tainted conditions."));
    /**
     * Disabled with Reliability.Average and CXX only. Compared with BUFFER_OVERFLOW__EX above, it
     * passes no JAVA or GO arguments.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__STRING = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Average);
    /**
     * Built with the same shape as BUFFER_OVERFLOW__EX, including GO disabled through its own
     * override. The only difference is Reliability.Unknown instead of Average.
     */
    public final WarnTypePropI BUFFER_UNDERFLOW = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO.create(WarnVisibilityType.Disabled, new LangPropSpecifier[0]), Severity.Critical, Reliability.Unknown);
    /**
     * Disabled at field level with Reliability.Low. JAVA is named with its Major override, and GO
     * is not named.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__PROC = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Severity.Critical, Reliability.Low);
    /**
     * Passes Language.JAVA bare, while BUFFER_OVERFLOW__PROC passes
     * Language.JAVA.create(Severity.Major). The field-wide Severity here is already Major, so the
     * bare form gives JAVA no separate setting.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__PROC__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Language.JAVA, Severity.Major, Reliability.VeryLow);
    /**
     * Reliability.High and no visibility argument. GO is named without an override, unlike the
     * __EX variants above that disable GO through Language.GO.create.
     */
    public final WarnTypePropI DYNAMIC_OVERFLOW = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.GO, Language.JAVA.create(Severity.Major));
    public final WarnTypePropI DYNAMIC_OVERFLOW__PROC = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.GO, Language.JAVA.create(Severity.Major));
    /**
     * Differs from DYNAMIC_OVERFLOW in reliability, VeryLow against High, and in naming no GO.
     */
    public final WarnTypePropI DYNAMIC_OVERFLOW__EX = WarnTypeProp.create(Severity.Critical, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major));
    public final WarnTypePropI DYNAMIC_SIZE_MISMATCH = WarnTypeProp.create(Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Severity.Normal with Reliability.Unknown for both CXX and JAVA, a step below the Major
     * severity of DYNAMIC_SIZE_MISMATCH.
     */
    public final WarnTypePropI DYNAMIC_SIZE_MISMATCH__STRICT = WarnTypeProp.create(Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Its description names DYNAMIC_SIZE_MISMATCH in text only. Nothing in this call links the two
     * field objects, so renaming either field leaves this string unchanged.
     */
    public final WarnTypePropI DYNAMIC_SIZE_MISMATCH__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, new WarnTypeDescription("Suppressed DYNAMIC_SIZE_MISMATCH."));
    public final WarnTypePropI TAINTED_DYNAMIC_OVERFLOW = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.GO, Language.JAVA.create(Severity.Major));
    /**
     * WarnCheckerStatus.Experimental is a separate argument kind, passed here together with
     * Hidden. Other experimental fields later are Enabled, so status and visibility are set
     * independently.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__VALUES = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, WarnCheckerStatus.Experimental, new WarnTypeDescription("TODO:"));
    public final WarnTypePropI BUFFER_OVERFLOW__LIB__EX = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO.create(WarnVisibilityType.Disabled, new LangPropSpecifier[0]), Severity.Critical, Reliability.Low);
    /**
     * No visibility argument, and JAVA is named without an override. Severity.Major is given once
     * for the whole field.
     */
    public final WarnTypePropI CHECK_AFTER_OVERFLOW = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Language.JAVA, Severity.Major, Reliability.Average);
    public final WarnTypePropI CHECK_AFTER_OVERFLOW__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Unknown);
    /**
     * Extension arguments name file kinds separately from Language arguments. Here C and CPP are
     * listed. OVERFLOW_AFTER_CHECK__LEN below pairs Language.GO with Extension.GO instead.
     */
    public final WarnTypePropI OVERFLOW_AFTER_CHECK = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Extension.C, Extension.CPP);
    /**
     * Names GO as its language and GO as its extension, with no CXX or JAVA argument.
     */
    public final WarnTypePropI OVERFLOW_AFTER_CHECK__LEN = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.GO, Extension.GO);
    public final WarnTypePropI OVERFLOW_AFTER_CHECK__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Language.JAVA, Severity.Major, Reliability.Unknown);
    /**
     * Combines a JAVA severity override, a GO visibility override and two Extension values in one
     * call, as a worked example of every per-language form used in this class.
     */
    public final WarnTypePropI OVERFLOW_AFTER_CHECK__EX = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO.create(WarnVisibilityType.Disabled, new LangPropSpecifier[0]), Extension.C, Extension.CPP);
    public final WarnTypePropI OVERFLOW_UNDER_CHECK = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO);
    public final WarnTypePropI OVERFLOW_UNDER_CHECK__COND = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    /**
     * OldWarnTypeName records a previous name as a dotted string. The old names used in this class
     * are dotted strings, while the field names use double underscores.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__LEN = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Unknown, new OldWarnTypeName("OVERFLOW_INDEX_ARRAY.LEN"));
    public final WarnTypePropI OVERFLOW_UNDER_CHECK__LEN = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Average);
    /**
     * One of the few Severity.Minor entries in the overflow group, and Disabled.
     */
    public final WarnTypePropI BUFFER_OVERFLOW__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI OVERFLOW_UNDER_CHECK__LIB = WarnTypeProp.create(Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major));
    public final WarnTypePropI OVERFLOW_UNDER_CHECK__LIB__MEMCPY = WarnTypeProp.create(Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    /**
     * Severity.Undefined appears here with Disabled. Other Undefined fields below are Hidden, so
     * Undefined is not tied to one visibility value.
     */
    public final WarnTypePropI OVERFLOW_UNDER_CHECK__LIB__MEMCPY__COMP = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Reliability.High with no visibility argument, and GO named without an override.
     */
    public final WarnTypePropI OVERFLOW_UNDER_CHECK__PROC = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO);

    /**
     * Disabled, with the JAVA Major override and CXX. It is declared after a blank line, apart
     * from the OVERFLOW_UNDER_CHECK run above.
     */
    public final WarnTypePropI OVERFLOW_AFTER_CHECK__VAR = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Severity.Critical, Reliability.Unknown);
    /**
     * Lists Extension.C and Extension.CPP with Language.CXX only, like the other
     * BUFFER_SIZE_MISMATCH variants that follow.
     */
    public final WarnTypePropI BUFFER_SIZE_MISMATCH = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, Extension.C, Extension.CPP);
    public final WarnTypePropI BUFFER_SIZE_MISMATCH__STRICT = WarnTypeProp.create(Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, Extension.C, Extension.CPP);
    /**
     * The old name given here, "BUFFER_SIZE_MISMATCH", is spelled like the live field declared two
     * lines above. One string therefore stands both for a current type and for a former name of
     * this one.
     */
    public final WarnTypePropI BUFFER_SIZE_MISMATCH__NONTERMINATED = WarnTypeProp.create(Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Extension.C, new OldWarnTypeName("BUFFER_SIZE_MISMATCH"));
    /**
     * Lists Extension.C but not CPP, unlike the two variants above it.
     */
    public final WarnTypePropI BUFFER_SIZE_MISMATCH__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Extension.C, Severity.Critical, Reliability.Unknown);
    public final WarnTypePropI STRING_MISMATCH_WIDE_NARROW = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Unknown);
    /**
     * Rated Major with Reliability.VeryHigh and no visibility argument.
     */
    public final WarnTypePropI READLINK_OVERFLOW = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.VeryHigh);

    /**
     * Severity.Minor with Reliability.VeryHigh.
     */
    public final WarnTypePropI STRING_OVERFLOW = WarnTypeProp.create(Severity.Minor, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX);
    /**
     * Its old name "STRING_OVERFLOW" matches the field just above, the same pattern as
     * BUFFER_SIZE_MISMATCH__NONTERMINATED.
     */
    public final WarnTypePropI STRING_OVERFLOW__MINOR = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX, new OldWarnTypeName("STRING_OVERFLOW"));
    public final WarnTypePropI VARIABLE_IS_NOT_ARRAY = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Average);
    /**
     * Suppressed situation combined with Disabled. VARIABLE_IS_NOT_ARRAY above passes neither
     * argument.
     */
    public final WarnTypePropI VARIABLE_IS_NOT_ARRAY__MIGHT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed);
    public final WarnTypePropI VARIABLE_IS_NOT_ARRAY__PROC = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Average);
    public final WarnTypePropI VARIABLE_IS_NOT_ARRAY__UNION = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Unknown);

    /**
     * WarnTypeDescription receives two strings that together form one sentence. Nothing in this
     * call inserts a separator between them, and other split descriptions below add their own
     * trailing spaces, so the spacing lies in the strings themselves.
     */
    public final WarnTypePropI STATIC_OVERFLOW__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed,
            new WarnTypeDescription("Warnings of this type are suspected of being caused by", "conditional expressions included as part of macros."));

    /**
     * Passes neither Severity nor Reliability, only visibility, tool and language.
     * LIB__WRONG_CHECK just below has the same shape.
     */
    public final WarnTypePropI LIB__FUNC_INCOMPATIBLE = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI LIB__WRONG_CHECK = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX);
    /**
     * Gives a Reliability and an Experimental status but no Severity.
     */
    public final WarnTypePropI LIB__BAD_LOAD_PATH = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Reliability.Unknown, WarnCheckerStatus.Experimental);
    /**
     * Names GO alone, with no Severity or Reliability.
     */
    public final WarnTypePropI CHECK_AFTER_OVERFLOW__LEN = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.GO);

    /**
     * Opens the nonterminated-string group with key "NONTERMINATED_STRING", which matches the name
     * of the first warning field below. That match is a choice: NULL_POINTER_SECTION and
     * MISMATCHED_RETURN_TYPE_SECTION use keys that differ from their field names.
     */
    public final WarnSectionI NONTERMINATED_STRING_SECTION = new SilentSection("NONTERMINATED_STRING", "Nonterminated string", "Nonterminated string warnings");
    public final WarnTypePropI NONTERMINATED_STRING = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.High);
    /**
     * Disabled, Major and Unknown, the same values as NONTERMINATED_STRING__STRICT below, given in
     * a different argument order.
     */
    public final WarnTypePropI NONTERMINATED_STRING__STRICT__MINOR = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI NONTERMINATED_STRING__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Unknown);
    /**
     * Hidden, yet rated Major. Visibility and severity are chosen independently in this catalogue.
     */
    public final WarnTypePropI NONTERMINATED_STRING__MINOR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Hidden Critical entry with Reliability.Average.
     */
    public final WarnTypePropI NONTERMINATED_STRING__READ = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX);

    /**
     * BoolProp(true) holds the switch that the HasAutofix of NONTERMINATED_STRING__STYLE refers
     * to. It must stay above that field: Java rejects reading an instance field by its simple name
     * in an initializer placed before the field's declaration, so moving it below would stop the
     * class from compiling.
     */
    public final BoolPropI NONTERMINATED_STRING__STYLE_slash_AUTOFIX = new BoolProp(true);
    /**
     * HasAutofix receives the BoolProp field declared just above, so the warning and the switch
     * share that one object. The same pattern, a BoolProp with true followed by a field wrapping
     * it, repeats for each autofix entry in this class.
     */
    public final WarnTypePropI NONTERMINATED_STRING__STYLE = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.High, new HasAutofix(NONTERMINATED_STRING__STYLE_slash_AUTOFIX));
    /**
     * Critical with Reliability.Average, CXX only, and no visibility argument.
     */
    public final WarnTypePropI TAINTED__NONTERMINATED_STRING = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Average);

    /**
     * Heads the use-after-free group. Its key "USE_AFTER_FREE" also matches the USE_AFTER_FREE
     * field further down.
     */
    public final WarnSectionI USE_AFTER_FREE_SECTION = new SilentSection("USE_AFTER_FREE", "Use after free", "Potential use of freed memory");

    /**
     * Enabled Normal with Reliability.High. The DANGLING_POINTER entry below is Hidden with
     * Unknown reliability.
     */
    public final WarnTypePropI DANGLING_POINTER__STAT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI DANGLING_POINTER = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Pairs Severity.Minor with Reliability.High, and is Disabled.
     */
    public final WarnTypePropI DANGLING_POINTER__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.High, DetectionTool.SvEng, Language.CXX);

    public final WarnTypePropI USE_AFTER_FREE = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    /**
     * The description is a single string. DEREF_AFTER_FREE__STRICT below repeats the same sentence
     * as its own separate WarnTypeDescription object.
     */
    public final WarnTypePropI DEREF_AFTER_FREE = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, new WarnTypeDescription("A pointer to memory pointer that has been deallocated, is dereferenced."));
    /**
     * Combines an old name ending in ".TMP", Hidden visibility and Severity.Undefined.
     * PASSED_TO_PROC_AFTER_FREE__STRICT and DOUBLE_FREE__STRICT below follow the same shape.
     */
    public final WarnTypePropI DEREF_AFTER_FREE__STRICT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, new OldWarnTypeName("DEREF_AFTER_FREE.TMP"),
            new WarnTypeDescription("A pointer to memory pointer that has been deallocated, is dereferenced."));
    /**
     * Major with Reliability.Average and no visibility argument.
     */
    public final WarnTypePropI PASSED_TO_PROC_AFTER_FREE__EX = WarnTypeProp.create(Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    /**
     * Its old name ends in ".TMP", like those of DEREF_AFTER_FREE__STRICT and DOUBLE_FREE__STRICT.
     */
    public final WarnTypePropI PASSED_TO_PROC_AFTER_FREE__STRICT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, new OldWarnTypeName("PASSED_TO_PROC_AFTER_FREE.TMP"));
    /**
     * Critical, Average reliability, CXX only.
     */
    public final WarnTypePropI DOUBLE_FREE__EX = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI DOUBLE_FREE__STRICT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, new OldWarnTypeName("DOUBLE_FREE.TMP"));
    /**
     * Critical with Reliability.Low, CXX only.
     */
    public final WarnTypePropI USE_AFTER_FREE__REALLOC = WarnTypeProp.create(Severity.Critical, Reliability.Low, DetectionTool.SvEng, Language.CXX);

    /**
     * Heads the release group, whose fields name JAVA and GO as well as CXX.
     */
    public final WarnSectionI USE_AFTER_RELEASE_SECTION = new SilentSection("USE_AFTER_RELEASE", "Use after release", "Potential use of released resources");
    /**
     * Its old name "DOUBLE_CLOSE.EX" is a dotted string. No field named DOUBLE_CLOSE__EX is
     * declared here.
     */
    public final WarnTypePropI DOUBLE_CLOSE = WarnTypeProp.create(Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO, new OldWarnTypeName("DOUBLE_CLOSE.EX"));
    public final WarnTypePropI DOUBLE_CLOSE__PROC = WarnTypeProp.create(Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Names CXX, JAVA, KOTLIN and GO, with no per-language override.
     */
    public final WarnTypePropI USE_AFTER_RELEASE = WarnTypeProp.create(Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN, Language.GO);
    /**
     * Severity.Minor for CXX and JAVA.
     */
    public final WarnTypePropI PASSED_TO_PROC_AFTER_RELEASE = WarnTypeProp.create(Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA);

    /**
     * Heads memory errors that the description places outside the other groups.
     */
    public final WarnSectionI MEMORY_MANAGEMENT_SECTION = new SilentSection("MEMORY_MANAGEMENT", "Memory errors", "Memory management errors not related to other groups");
    /**
     * Disabled Minor with VeryLow reliability. FREE_OF_ARITHM below has identical arguments.
     */
    public final WarnTypePropI ALLOC_ARITHM = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.VeryLow);
    public final WarnTypePropI FREE_OF_ARITHM = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.VeryLow);
    /**
     * Disabled Minor with Reliability.Average.
     */
    public final WarnTypePropI FREE_OF_NULL = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Average);
    /**
     * Passes WarnVisibilityType.Enabled explicitly with Severity.Normal.
     */
    public final WarnTypePropI INCORRECT_STRLEN = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.Unknown);
    /**
     * Critical and Enabled with Reliability.Average.
     */
    public final WarnTypePropI FREE_NONHEAP_MEMORY = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    /**
     * Enabled while also marked Experimental, so an experimental status does not switch a warning
     * off in the arguments shown.
     */
    public final WarnTypePropI FREE_NONHEAP_MEMORY__EX = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental);
    /**
     * Enabled Experimental entry with Major severity and Unknown reliability.
     */
    public final WarnTypePropI FREE_NONHEAP_MEMORY__MACRO = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental);

    /**
     * Heads the leak group, which covers memory and handle leaks for several languages.
     */
    public final WarnSectionI LEAKS_SECTION = new SilentSection("LEAKS", "Resource leaks", "Resource leaks warnings");

    /**
     * Major, Reliability.High, CXX only, no visibility argument.
     */
    public final WarnTypePropI MEMORY_LEAK = WarnTypeProp.create(Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX);
    /**
     * The old name "MEMORY_LEAK" is spelled like the live field just above, so it stands both for
     * that current type and for a former name of this one.
     */
    public final WarnTypePropI MEMORY_LEAK__EXCEPTION = WarnTypeProp.create(Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, new OldWarnTypeName("MEMORY_LEAK"));
    public final WarnTypePropI MEMORY_LEAK__STRUCT = WarnTypeProp.create(Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX);
    /**
     * Major with Reliability.Low.
     */
    public final WarnTypePropI MEMORY_LEAK__EX = WarnTypeProp.create(Severity.Major, Reliability.Low, DetectionTool.SvEng, Language.CXX);
    /**
     * Its old name "MEMORY_LEAK.EX" corresponds in spelling to MEMORY_LEAK__EX above, the same
     * pattern as MEMORY_LEAK__EXCEPTION.
     */
    public final WarnTypePropI MEMORY_LEAK__EX__EXCEPTION = WarnTypeProp.create(Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, new OldWarnTypeName("MEMORY_LEAK.EX"));
    /**
     * Hidden, with a two-string description.
     */
    public final WarnTypePropI MEMORY_LEAK__GLOBAL = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX,
            new WarnTypeDescription("This is an experimental warning type that is not yet ready for", "the release version of the tool"));

    /**
     * Normal with Reliability.VeryHigh.
     */
    public final WarnTypePropI MEMORY_LEAK__STRDUP = WarnTypeProp.create(Severity.Normal, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX);
    /**
     * Same severity as MEMORY_LEAK__STRDUP but Reliability.Low.
     */
    public final WarnTypePropI MEMORY_LEAK__STRDUP__STRUCT = WarnTypeProp.create(Severity.Normal, Reliability.Low, DetectionTool.SvEng, Language.CXX);

    /**
     * Major, Reliability.High, for CXX, JAVA, KOTLIN and GO.
     */
    public final WarnTypePropI HANDLE_LEAK = WarnTypeProp.create(Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN, Language.GO);
    /**
     * Lists "HANDLE_LEAK" as its old name, and so does HANDLE_LEAK__CLOSEABLE below. One old name
     * can therefore belong to more than one field, so it does not identify a single current type
     * on its own.
     */
    public final WarnTypePropI HANDLE_LEAK__FRUGAL = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, Language.KOTLIN, new OldWarnTypeName("HANDLE_LEAK"));
    /**
     * Disabled and JAVA only. It shares the old name "HANDLE_LEAK" with HANDLE_LEAK__FRUGAL.
     */
    public final WarnTypePropI HANDLE_LEAK__CLOSEABLE = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, new OldWarnTypeName("HANDLE_LEAK"));
    /**
     * Field-wide Severity.Normal, with KOTLIN raised to Major through its own override.
     */
    public final WarnTypePropI HANDLE_LEAK__EXCEPTION = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Major));
    /**
     * Its old name "HANDLE_LEAK.EXCEPTION" is shared with HANDLE_LEAK__CLOSEABLE__EXCEPTION, the
     * same pattern as the pair above.
     */
    public final WarnTypePropI HANDLE_LEAK__FRUGAL__EXCEPTION = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, new OldWarnTypeName("HANDLE_LEAK.EXCEPTION"));
    public final WarnTypePropI HANDLE_LEAK__CLOSEABLE__EXCEPTION = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, new OldWarnTypeName("HANDLE_LEAK.EXCEPTION"));
    /**
     * Disabled, Minor, Reliability.Average, for CXX and JAVA.
     */
    public final WarnTypePropI HANDLE_LEAK__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Hidden Minor JAVA entry with Reliability.High.
     */
    public final WarnTypePropI HANDLE_LEAK__EXCEPTION__STRICT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Minor, Reliability.High, DetectionTool.SvEng, Language.JAVA);

    /**
     * DetectionTool.SvEng is passed last here, after the languages. Its position does not matter
     * any more than that of the other argument kinds.
     */
    public final WarnTypePropI HANDLE_LEAK__EX = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.High, Language.CXX, Language.JAVA, Language.KOTLIN, Language.GO, DetectionTool.SvEng);
    /**
     * Old name "HANDLE_LEAK.EX" with a KOTLIN Major override over a field-wide Normal.
     */
    public final WarnTypePropI HANDLE_LEAK__EX__EXCEPTION = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Major), DetectionTool.SvEng, new OldWarnTypeName("HANDLE_LEAK.EX"));

    /**
     * The key "DEREF_OF_NULL" differs from the field name NULL_POINTER_SECTION, so section keys
     * are given here as explicit strings rather than taken from field names.
     */
    public final WarnSectionI NULL_POINTER_SECTION = new SilentSection("DEREF_OF_NULL", "Null pointer", "Null pointer dereference warnings");

    /**
     * Two overrides lower the severity per language: JAVA gets Major and KOTLIN gets Normal, while
     * the field as a whole is Critical.
     */
    public final WarnTypePropI DEREF_OF_NULL = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.KOTLIN.create(Severity.Normal));
    /**
     * Hidden Normal entry for CXX and JAVA.
     */
    public final WarnTypePropI DEREF_OF_NULL__UNCLEAR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, Language.CXX, Language.JAVA, DetectionTool.SvEng);
    /**
     * Same overrides as DEREF_OF_NULL, plus GO with no override.
     */
    public final WarnTypePropI DEREF_OF_NULL__CONST = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.KOTLIN.create(Severity.Normal), Language.GO);
    /**
     * Disabled with a KOTLIN override of Minor under a field-wide Normal.
     */
    public final WarnTypePropI DEREF_OF_NULL__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Minor));
    /**
     * GO language with Extension.GO.
     */
    public final WarnTypePropI DEREF_OF_NULL__GLOBAL = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO, Extension.GO);
    /**
     * Hidden with Severity.Undefined, like NEW__DEREF_OF_NULL__CONST below.
     */
    public final WarnTypePropI NEW__DEREF_OF_NULL = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    public final WarnTypePropI NEW__DEREF_OF_NULL__CONST = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * WarnSituationType.Duplicate appears here, a situation value distinct from Suppressed.
     */
    public final WarnTypePropI DEREF_OF_NULL__CONST__SIMILAR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, WarnSituationType.Duplicate);
    /**
     * Major, with a KOTLIN Normal override and GO named bare.
     */
    public final WarnTypePropI DEREF_OF_NULL__ASSIGN = WarnTypeProp.create(Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Normal), Language.GO);
    /**
     * Critical with Reliability.High, CXX only.
     */
    public final WarnTypePropI DEREF_OF_NULL__DYN_CAST = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX);
    /**
     * Same severity as DEREF_OF_NULL__DYN_CAST but Reliability.Low.
     */
    public final WarnTypePropI DEREF_OF_NULL__DYN_CAST__PROC = WarnTypeProp.create(Severity.Critical, Reliability.Low, DetectionTool.SvEng, Language.CXX);


    /**
     * Switch for the NULL_AFTER_DEREF autofix. It has to be declared above that field for its
     * HasAutofix reference to compile.
     */
    public final BoolPropI NULL_AFTER_DEREF_slash_AUTOFIX = new BoolProp(true);
    /**
     * Wraps the BoolProp declared just above in HasAutofix.
     */
    public final WarnTypePropI NULL_AFTER_DEREF = WarnTypeProp.create(Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Normal), new HasAutofix(NULL_AFTER_DEREF_slash_AUTOFIX));
    /**
     * Hidden Major entry with Unknown reliability.
     */
    public final WarnTypePropI NULL_AFTER_DEREF__MIGHT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * WarnSituationType.CodingStyle appears only on this field among the ones declared here.
     */
    public final WarnTypePropI NULL_AFTER_DEREF__RET = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, WarnSituationType.CodingStyle);
    /**
     * Hidden Normal entry, CXX only.
     */
    public final WarnTypePropI NULL_AFTER_DEREF__SHIFT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Autofix switch for DEREF_AFTER_NULL. It is placed above that field so the simple-name
     * reference in its initializer is legal.
     */
    public final BoolPropI DEREF_AFTER_NULL_slash_AUTOFIX = new BoolProp(true);
    /**
     * Passes both a two-part description and a HasAutofix, with JAVA Major and KOTLIN Normal
     * overrides and GO bare.
     */
    public final WarnTypePropI DEREF_AFTER_NULL = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.GO, Language.KOTLIN.create(Severity.Normal),
            new WarnTypeDescription("A pointer is compared to NULL (which indicates that it could ", "have a NULL value), and then it is dereferenced."), new HasAutofix(DEREF_AFTER_NULL_slash_AUTOFIX));
    /**
     * Disabled with a two-part description, CXX and JAVA only.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__RET = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA,
            new WarnTypeDescription("A pointer is compared toh NULL (which indicates that it could ", "have a NULL value) in some procedure, and then it is dereferenced in caller function."));
    /**
     * Disabled Normal with Unknown reliability.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__RET__PROC = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Enabled Major with Reliability.High.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__COND = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Autofix switch for DEREF_AFTER_NULL__EX. It is distinct from DEREF_AFTER_NULL_slash_AUTOFIX,
     * so the two autofixes can be set apart.
     */
    public final BoolPropI DEREF_AFTER_NULL__EX_slash_AUTOFIX = new BoolProp(true);
    /**
     * Same argument shape as DEREF_AFTER_NULL, with its own description object and its own autofix
     * switch.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__EX = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.KOTLIN.create(Severity.Normal), Language.GO,
            new WarnTypeDescription("A pointer is compared th NULL (which indicates that it could ", "have a NULL value), and then it is dereferenced."), new HasAutofix(DEREF_AFTER_NULL__EX_slash_AUTOFIX));
    /**
     * Enabled Major with Average reliability. The description repeats the wording used for
     * DEREF_AFTER_NULL__EX.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__EX__COND = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA,
            new WarnTypeDescription("A pointer is compared th NULL (which indicates that it could ", "have a NULL value), and then it is dereferenced."));
    /**
     * Its old name "DEREF_OF_NULL.ASSIGN.EX" is not spelled like any field declared here.
     */
    public final WarnTypePropI DEREF_OF_NULL__EX = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA.create(Severity.Major), Language.KOTLIN.create(Severity.Normal), Language.GO, new OldWarnTypeName("DEREF_OF_NULL.ASSIGN.EX"));
    /**
     * Enabled Major with Reliability.Average.
     */
    public final WarnTypePropI DEREF_OF_NULL__EX__COND = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Hidden Normal entry with Unknown reliability.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__UNCLEAR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Normal with Reliability.Average and a one-string description.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__LOOP = WarnTypeProp.create(Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA,
            new WarnTypeDescription("The conditional expression comparing the pointer to NULL is part of a loop."));
    /**
     * WarnVisibilityType.Hidden comes after Severity and Reliability here, the same mixed ordering
     * seen elsewhere.
     */
    public final WarnTypePropI NEW__DEREF_OF_NULL__INCONSISTENT = WarnTypeProp.create(Severity.Undefined, Reliability.Unknown, WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Disabled, GO only.
     */
    public final WarnTypePropI TAINTED__DEREF_OF_NULL__RET = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    /**
     * Disabled with Reliability.High, CXX only.
     */
    public final WarnTypePropI DEREF_OF_NULL__RET__ALLOC = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI DEREF_OF_NULL__RET__ALLOC__PROC = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Disabled Minor with Reliability.Average.
     */
    public final WarnTypePropI DEREF_OF_NULL__RET__ALLOC__MINOR = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI DEREF_OF_NULL__RET__ALLOC__PROC__MINOR = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    //DEREF_OF_NULL.RET.LIB - Function result of ... is accessed while it can be null
    public final WarnTypePropI DEREF_OF_NULL__RET__LIB = WarnTypeProp.create(Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Normal));
    /**
     * Same arguments as DEREF_OF_NULL__RET__LIB above.
     */
    public final WarnTypePropI DEREF_OF_NULL__RET__LIB__PROC = WarnTypeProp.create(Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Normal));
    /**
     * Disabled, GO only. DEREF_OF_NULL__RET below lists "DEREF_OF_NULL.RET.USER" as an old name
     * while this field with the matching double-underscore spelling is also declared, so both
     * forms exist at once.
     */
    public final WarnTypePropI DEREF_OF_NULL__RET__USER = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    /**
     * Same situation as DEREF_OF_NULL__RET__USER: its dotted spelling appears as an old name of
     * DEREF_OF_NULL__RET.
     */
    public final WarnTypePropI DEREF_OF_NULL__RET__USER__PROC = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    /**
     * Major with Reliability.High for CXX and JAVA.
     */
    public final WarnTypePropI DEREF_OF_NULL__RET__STAT = WarnTypeProp.create(Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Lists two old names. KOTLIN gets an explicit Enabled override with an empty
     * LangPropSpecifier array, matching the field-wide Enabled.
     */
    public final WarnTypePropI DEREF_OF_NULL__RET = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(WarnVisibilityType.Enabled, new LangPropSpecifier[0]),
        Language.GO, new OldWarnTypeName("DEREF_OF_NULL.RET.USER"), new OldWarnTypeName("DEREF_OF_NULL.RET.USER.PROC"));
    /**
     * Enabled and Suppressed together.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__MIGHT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, WarnSituationType.Suppressed);
    /**
     * The description is split into four strings. DEREF_AFTER_NULL__MACRO below passes the same
     * four strings as a separate object.
     */
    public final WarnTypePropI NULL_AFTER_DEREF__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed,
            new WarnTypeDescription("Warnings of this type are suspected of being caused by", "conditional expressions included as part of macros",
                    "where it was not programmer's intention to indicate the possibility", "of a pointer being NULL."));
    /**
     * Same arguments as NULL_AFTER_DEREF__MACRO, including the description text.
     */
    public final WarnTypePropI DEREF_AFTER_NULL__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed,
            new WarnTypeDescription("Warnings of this type are suspected of being caused by", "conditional expressions included as part of macros",
                    "where it was not programmer's intention to indicate the possibility", "of a pointer being NULL."));
    /**
     * Enabled Normal with Reliability.High for CXX, JAVA, KOTLIN and GO.
     */
    public final WarnTypePropI DEREF_OF_NULL__COND = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN, Language.GO);
    /**
     * Disabled Major with a two-part description.
     */
    public final WarnTypePropI DEREF_OF_NULL__COND__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX,
            new WarnTypeDescription("This is an experimental warning, that requires more path sensitivity", "from analysis algorithms than is currently supported."));
    /**
     * Passes Reliability.Low but no Severity. VN_FUTURE_DEREF_AFTER_NULL and PAST_DEREF_OF_NULL
     * below have the same shape.
     */
    public final WarnTypePropI VN_FUTURE_DEREF_OF_NULL = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Language.JAVA, Reliability.Low);
    public final WarnTypePropI VN_FUTURE_DEREF_AFTER_NULL = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Language.JAVA, Reliability.Low);
    public final WarnTypePropI PAST_DEREF_OF_NULL = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Language.JAVA, Reliability.Low);

    /**
     * Heads the tainted-input group under key "TAINTED".
     */
    public final WarnSectionI TAINTED_INPUT_SECTION = new SilentSection("TAINTED", "Tainted input", "Tainted input warnings");
    /**
     * Critical with Reliability.Average for CXX, JAVA and GO.
     */
    public final WarnTypePropI TAINTED_INT = WarnTypeProp.create(Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Enabled and Suppressed.
     */
    public final WarnTypePropI TAINTED_INT__MIGHT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO, WarnSituationType.Suppressed);
    /**
     * Disabled Major with Unknown reliability.
     */
    public final WarnTypePropI TAINTED_INT__COND = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI TAINTED_INT__MIGHT__COND = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Major with Reliability.Average for CXX and JAVA. The __MIGHT variant below has identical
     * arguments.
     */
    public final WarnTypePropI TAINTED_INT__INFINITE_LOOP = WarnTypeProp.create(Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    public final WarnTypePropI TAINTED_INT__INFINITE_LOOP__MIGHT = WarnTypeProp.create(Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Critical with Reliability.High.
     */
    public final WarnTypePropI TAINTED_INT__LOOP = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Enabled, Suppressed and Critical.
     */
    public final WarnTypePropI TAINTED_INT__LOOP__MIGHT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Critical, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, WarnSituationType.Suppressed);
    /**
     * Major with Unknown reliability, CXX only.
     */
    public final WarnTypePropI TAINTED_INT__CTYPE = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Unknown);
    public final WarnTypePropI TAINTED_INT__CTYPE__MIGHT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed);
    /**
     * The field-wide visibility is Disabled, but KOTLIN gets Enabled through its own override.
     * Per-language visibility can therefore differ from the field's.
     */
    public final WarnTypePropI TAINTED__INT_OVERFLOW = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(WarnVisibilityType.Enabled, new LangPropSpecifier[0]),
        new OldWarnTypeName("TAINTED.INTEGER_OVERFLOW"));
    /**
     * Disabled Normal with an old name in dotted form.
     */
    public final WarnTypePropI TAINTED__INT_OVERFLOW__TRUNC = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO,
        new OldWarnTypeName("TAINTED.INTEGER_OVERFLOW.TRUNC"));
    /**
     * Critical with Reliability.High.
     */
    public final WarnTypePropI TAINTED_INT__PTR = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    public final WarnTypePropI TAINTED_INT__PTR__MIGHT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, WarnSituationType.Suppressed);
    /**
     * Critical with Reliability.VeryHigh for CXX, JAVA and GO.
     */
    public final WarnTypePropI TAINTED_PTR = WarnTypeProp.create(Severity.Critical, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI TAINTED_PTR__MIGHT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, WarnSituationType.Suppressed);
    /**
     * Disabled Major with Unknown reliability.
     */
    public final WarnTypePropI TAINTED_PTR__COND = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI TAINTED_PTR__MIGHT__COND = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Critical with Reliability.High for CXX and JAVA.
     */
    public final WarnTypePropI TAINTED_PTR__FORMAT_STRING = WarnTypeProp.create(Severity.Critical, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Disabled, with Reliability.Low and a one-string description.
     */
    public final WarnTypePropI TAINTED_PTR__OVERFLOW = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Low, DetectionTool.SvEng, Language.CXX,
            new WarnTypeDescription("Accessing tainted array with unknown length without checking index bounds."));
    /**
     * Enabled Major with Unknown reliability for CXX and JAVA.
     */
    public final WarnTypePropI FORMAT_STRING__PARAM_LACK = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Language.JAVA, Severity.Major, Reliability.Unknown);
    /**
     * Enabled Major with Reliability.Average, CXX only.
     */
    public final WarnTypePropI FORMAT_STRING__PARAM_EXCESS = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Average);
    /**
     * Hidden, Minor and Experimental.
     */
    public final WarnTypePropI FORMAT_STRING__TYPE_MISMATCH = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental);
    /**
     * Disabled Normal, CXX only.
     */
    public final WarnTypePropI FORMAT_STRING__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Critical with Unknown reliability and no visibility argument.
     */
    public final WarnTypePropI TAINTED__SPRINTF = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Unknown);
    /**
     * Hidden and Suppressed.
     */
    public final WarnTypePropI TAINTED__SPRINTF__MIGHT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed);
    /**
     * Disabled Critical entry for CXX and JAVA.
     */
    public final WarnTypePropI TAINTED_INFINITE_LOOP = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    public final WarnTypePropI TAINTED_INFINITE_LOOP__MIGHT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Enabled Normal, GO only. UNCHECKED_TUPLE__RET further down has the same arguments.
     */
    public final WarnTypePropI TAINTED__UNCHECKED_TUPLE__RET = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    public final WarnTypePropI TAINTED__UNCHECKED_TUPLE__RET__PROC = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);

    /**
     * Heads the sensitive-data group under key "SENSITIVE".
     */
    public final WarnSectionI SENSITIVE_DATA_SECTION = new SilentSection("SENSITIVE", "Sensitive data errors", "Sensitive data errors including leaks");
    /**
     * Passes no Severity, only Reliability.Low, like every other field in this group.
     */
    public final WarnTypePropI HARDCODED_PASSWORD = WarnTypeProp.create(WarnVisibilityType.Disabled, Reliability.Low, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI SENSITIVE_LEAK = WarnTypeProp.create(WarnVisibilityType.Disabled, Reliability.Low, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Hidden with Reliability.Low, CXX only.
     */
    public final WarnTypePropI SENSITIVE_LEAK__GETPID = WarnTypeProp.create(WarnVisibilityType.Hidden, Reliability.Low, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI SENSITIVE_LEAK__ARGV = WarnTypeProp.create(WarnVisibilityType.Hidden, Reliability.Low, DetectionTool.SvEng, Language.CXX);
    /**
     * Hidden with Reliability.Low, GO only.
     */
    public final WarnTypePropI SENSITIVE_LEAK__STR = WarnTypeProp.create(WarnVisibilityType.Hidden, Reliability.Low, DetectionTool.SvEng, Language.GO);
    public final WarnTypePropI SENSITIVE_LEAK__CLEAR = WarnTypeProp.create(WarnVisibilityType.Hidden, Reliability.Low, DetectionTool.SvEng, Language.GO);

    /**
     * Heads the integer-overflow group.
     */
    public final WarnSectionI INTEGER_OVERFLOW_SECTION = new SilentSection("INTEGER_OVERFLOW", "Integer overflow", "Warnings caused by integer overflow");
    /**
     * Disabled Normal, CXX only. Language.CXX is passed last here.
     */
    public final WarnTypePropI INT_OVERFLOW = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Severity.Normal, Reliability.Unknown, Language.CXX);
    /**
     * The field is Disabled, GO is set to Hidden and KOTLIN to Enabled through separate overrides.
     * It lists five old names, and two of them, "INT_OVERFLOW.BIG" and "INT_OVERFLOW.BIG.TRUNC",
     * are listed by INT_OVERFLOW__CONST as well.
     */
    public final WarnTypePropI INT_OVERFLOW__AFTER_CHECK = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Severity.Normal, Reliability.Low, Language.CXX, Language.JAVA, Language.GO.create(WarnVisibilityType.Hidden, new LangPropSpecifier[0]), Language.KOTLIN.create(WarnVisibilityType.Enabled, new LangPropSpecifier[0]),
        new OldWarnTypeName("INTEGER_OVERFLOW.BIG"), new OldWarnTypeName("INT_OVERFLOW.BIG"),
        new OldWarnTypeName("INT_OVERFLOW.BIG.AFTER_CHECK"), new OldWarnTypeName("INT_OVERFLOW.BIG.TRUNC"), new OldWarnTypeName("INT_OVERFLOW.BIG.TRUNC.AFTER_CHECK"));
    /**
     * Shares two of its four old names with INT_OVERFLOW__AFTER_CHECK. An old name can therefore
     * lead to more than one current field.
     */
    public final WarnTypePropI INT_OVERFLOW__CONST = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Severity.Normal, Reliability.Low, Language.CXX, Language.JAVA, Language.GO, Language.KOTLIN,
        new OldWarnTypeName("INT_OVERFLOW.BIG"), new OldWarnTypeName("INT_OVERFLOW.BIG.CONST"),
        new OldWarnTypeName("INT_OVERFLOW.BIG.TRUNC"), new OldWarnTypeName("INT_OVERFLOW.BIG.TRUNC.CONST"));
    /**
     * Disabled with Reliability.VeryLow, GO only, and one old name.
     */
    public final WarnTypePropI INT_OVERFLOW__NEG_TO_UNSIGNED__UNDER_CHECK = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Severity.Normal, Reliability.VeryLow, Language.GO,
        new OldWarnTypeName("INT_OVERFLOW.CAST.INSUFFICIENT_CHECK"));
    /**
     * Disabled with VeryLow reliability. DetectionTool.SvEng is passed last.
     */
    public final WarnTypePropI INT_OVERFLOW__LOOP = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.VeryLow, Language.CXX, Language.JAVA, Language.GO, DetectionTool.SvEng);
    /**
     * Its old name "INT_OVERFLOW.LOOP" corresponds in spelling to INT_OVERFLOW__LOOP just above.
     */
    public final WarnTypePropI INT_OVERFLOW__LOOP__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, Language.CXX, Language.JAVA, Language.GO, DetectionTool.SvEng, new OldWarnTypeName("INT_OVERFLOW.LOOP"));
    /**
     * Disabled Normal with Reliability.Average.
     */
    public final WarnTypePropI INT_OVERFLOW__LIB = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI INT_OVERFLOW__SHIFT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Disabled Normal with Unknown reliability.
     */
    public final WarnTypePropI INT_OVERFLOW__ZERO__WRAP = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI INT_OVERFLOW__COND = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI INT_OVERFLOW__TRUNC__COND = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Disabled with Reliability.Average.
     */
    public final WarnTypePropI INT_OVERFLOW__TRUNC__UNDER_BITMASK = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Its old name corresponds in spelling to INT_OVERFLOW__TRUNC__UNDER_BITMASK just above.
     */
    public final WarnTypePropI INT_OVERFLOW__TRUNC__UNDER_BITMASK__LONG = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO, new OldWarnTypeName("INT_OVERFLOW.TRUNC.UNDER_BITMASK"));
    /**
     * Hidden with no Severity or Reliability.
     */
    public final WarnTypePropI SMALLER_SIGNED_TO_UNSIGNED = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX);

    /**
     * Heads the uninitialized-data group under key "UNINIT".
     */
    public final WarnSectionI UNINITIALIZED_DATA_SECTION = new SilentSection("UNINIT", "Uninitialized data", "Uninitialized data warnings");
    /**
     * SensitiveToCompileErrors.Sensitive is another argument kind. Fields that pass it here
     * include the uninit, unused and unreachable-code entries.
     */
    public final WarnTypePropI OLD__UNINIT__LOCAL_VAR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, Extension.C, Extension.CPP);
    /**
     * Autofix switch for UNINIT__LOCAL_VAR. It is declared above that field for the reference to
     * compile.
     */
    public final BoolPropI UNINIT__LOCAL_VAR_slash_AUTOFIX = new BoolProp(true);
    /**
     * Enabled Major with an old name, C and CPP extensions, Sensitive and HasAutofix.
     */
    public final WarnTypePropI UNINIT__LOCAL_VAR = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, new OldWarnTypeName("NEW.UNINIT.LOCAL_VAR"),
        Extension.C, Extension.CPP, SensitiveToCompileErrors.Sensitive, new HasAutofix(UNINIT__LOCAL_VAR_slash_AUTOFIX));
    /**
     * Hidden Major with an old name and C and CPP extensions.
     */
    public final WarnTypePropI UNINIT__LOCAL_VAR__PROC = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, new OldWarnTypeName("NEW.UNINIT.LOCAL_VAR.PROC"), Extension.C, Extension.CPP);
    /**
     * Disabled Critical. Its old name comes from the tainted naming family, not the uninit one.
     */
    public final WarnTypePropI UNINIT__LIB = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Critical, Reliability.Unknown, new OldWarnTypeName("TAINTED.OVERFLOW_UNDER_CHECK.LEN"));
    /**
     * Hidden Major with Reliability.VeryLow.
     */
    public final WarnTypePropI UNINIT__ARRAY = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, new OldWarnTypeName("NEW.UNINIT.ARRAY"), Extension.C, Extension.CPP);
    /**
     * Disabled Major with Reliability.VeryLow.
     */
    public final WarnTypePropI UNINIT__STRUCT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, new OldWarnTypeName("NEW.UNINIT.STRUCT"), Extension.C, Extension.CPP);
    /**
     * Enabled Major with Unknown reliability.
     */
    public final WarnTypePropI UNINIT__LOCAL_VAR__VOLATILE = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, Extension.C, Extension.CPP);
    /**
     * Passes Language.NONE, a language value no other field here uses, with Extension.C.
     */
    public final WarnTypePropI OLD__UNINIT__STRUCT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.NONE, SensitiveToCompileErrors.Sensitive, Extension.C);
    /**
     * Hidden Normal entry.
     */
    public final WarnTypePropI UNINIT__LOCAL_VAR__STDH = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, Extension.C, Extension.CPP);
    public final WarnTypePropI UNINIT__BAD_NAME = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, Extension.C, Extension.CPP);
    /**
     * Hidden Minor with Extension.C only.
     */
    public final WarnTypePropI UNINIT__LOCAL_VAR__SELF = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, Extension.C);
    /**
     * Disabled Major.
     */
    public final WarnTypePropI UNINIT__LOCAL_VAR__FIELD = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, Extension.C, Extension.CPP);
    /**
     * Hidden, Sensitive and Experimental.
     */
    public final WarnTypePropI UNINIT__PASSED_TO_PCALL = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive, Extension.C, Extension.CPP, WarnCheckerStatus.Experimental);
    /**
     * Hidden Normal with the old name "UNINIT.HEAP_VAR.EX".
     */
    public final WarnTypePropI UNINIT__HEAP_VAR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, SensitiveToCompileErrors.Sensitive,
        Extension.C, Extension.CPP, new OldWarnTypeName("UNINIT.HEAP_VAR.EX"));
    /**
     * Hidden Major, with SensitiveToCompileErrors passed ahead of the language.
     */
    public final WarnTypePropI UNINIT__HEAP_VAR__OLD = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX);
    public final WarnTypePropI UNINIT__RETURN_VAR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.VeryLow, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX);
    /**
     * Hidden, Experimental, with Extension.C only and a one-string description.
     */
    public final WarnTypePropI UNINIT__LOCAL_ARRAY = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Extension.C, SensitiveToCompileErrors.Sensitive, WarnCheckerStatus.Experimental,
            new WarnTypeDescription("This checker finds situations where an uninitialized array is accessed."));
    /**
     * Same description text as UNINIT__LOCAL_ARRAY, plus Suppressed and Minor severity.
     */
    public final WarnTypePropI UNINIT__LOCAL_ARRAY__MACRO = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Extension.C, SensitiveToCompileErrors.Sensitive, WarnCheckerStatus.Experimental, WarnSituationType.Suppressed,
            new WarnTypeDescription("This checker finds situations where an uninitialized array is accessed."));
    /**
     * Disabled Major, CXX only.
     */
    public final WarnTypePropI UNINIT__EXPOSURE = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /* Field in base class is not initialized by base class constructor */
    public final WarnTypePropI UNINIT__BASE_CTOR = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.KOTLIN, Language.JAVA, Extension.KOTLIN, Extension.JAVA);

    /**
     * Heads the return-value group. Its key "FUNC_RES" is unrelated to the field name.
     */
    public final WarnSectionI MISMATCHED_RETURN_TYPE_SECTION = new SilentSection("FUNC_RES", "Mismatched return type", "Mismatched return type warnings");
    //Warning that the second argument of open() should specify one of O_RDONLY, O_WRONLY, or O_RDWR
    public final WarnTypePropI CLIB__OPEN__MODE = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.Unknown);
    /**
     * Enabled Major with Reliability.High, and a KOTLIN Normal override.
     */
    public final WarnTypePropI UNCHECKED_FUNC_RES__LIB = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Normal));
    /**
     * Enabled Major with Reliability.VeryHigh, CXX only.
     */
    public final WarnTypePropI UNCHECKED_FUNC_RES__FREAD = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX);
    /**
     * Enabled Minor with Reliability.VeryHigh for CXX, JAVA and KOTLIN.
     */
    public final WarnTypePropI UNCHECKED_FUNC_RES__LIB__STRICT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN);
    /**
     * Disabled Minor for CXX and JAVA.
     */
    public final WarnTypePropI UNCHECKED_FUNC_RES__LIB__MINOR = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    public final WarnTypePropI UNCHECKED_FUNC_RES__LIB__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Enabled, while UNCHECKED_FUNC_RES__LIB__MACRO above with similar values is Disabled.
     */
    public final WarnTypePropI UNCHECKED_FUNC_RES__LIB__STRICT__MACRO = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Disabled Normal for CXX and JAVA.
     */
    public final WarnTypePropI UNCHECKED_FUNC_RES__USER = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    public final WarnTypePropI UNCHECKED_FUNC_RES__USER__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Same arguments as UNCHECKED_FUNC_RES__LIB.
     */
    public final WarnTypePropI UNCHECKED_FUNC_RES__STAT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Normal));
    /**
     * Enabled Normal, GO only. The four GO tuple fields below pass identical arguments.
     */
    public final WarnTypePropI UNCHECKED_TUPLE__RET = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    public final WarnTypePropI UNCHECKED_TUPLE__RET__PROC = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    public final WarnTypePropI UNCHECKED_TUPLE__CAST = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    public final WarnTypePropI UNCHECKED_TUPLE__CAST__PROC = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    public final WarnTypePropI UNCHECKED_TUPLE__CHAN = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);

    /**
     * Enabled Normal, GO only.
     */
    public final WarnTypePropI DEREF_OF_NULL__RET__GO_INTERFACE__STRICT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);
    public final WarnTypePropI DEREF_OF_NULL__RET__GO_INTERFACE = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.GO);

    /**
     * Critical with Reliability.VeryHigh, CXX only.
     */
    public final WarnTypePropI RETURN_LOCAL_VAR = WarnTypeProp.create(Severity.Critical, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX);
    /**
     * Disabled and Suppressed with the same severity and reliability as RETURN_LOCAL_VAR.
     */
    public final WarnTypePropI RETURN_LOCAL_VAR__MIGHT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed);

    /**
     * Shares the old name "UNUSED_PTR" with UNUSED_FUNC_RES__MINOR and UNUSED_FUNC_RES__SAME_LINE.
     */
    public final WarnTypePropI UNUSED_FUNC_RES = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Language.KOTLIN.create(Severity.Normal), Language.GO,
        new OldWarnTypeName("UNUSED_PTR"));
    /**
     * The KOTLIN override passes Disabled plus a LangPropSpecifier array holding Severity.Normal,
     * so one Language.create call can set both visibility and severity. Its old name
     * "UNUSED_FUNC_RES" is spelled like the live field above.
     */
    public final WarnTypePropI UNUSED_FUNC_RES__REWRITE = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.High, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Language.KOTLIN.create(WarnVisibilityType.Disabled, new LangPropSpecifier[]{Severity.Normal}), Language.GO,
        new OldWarnTypeName("UNUSED_FUNC_RES"));
    /**
     * Disabled Minor, sharing the old name "UNUSED_PTR".
     */
    public final WarnTypePropI UNUSED_FUNC_RES__MINOR = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Language.KOTLIN,
        new OldWarnTypeName("UNUSED_PTR"));
    /**
     * Disabled Minor for CXX and JAVA with the old name "UNUSED_PTR".
     */
    public final WarnTypePropI UNUSED_FUNC_RES__SAME_LINE = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA,
        new OldWarnTypeName("UNUSED_PTR"));
    /**
     * Enabled, with KOTLIN Disabled through an empty-array override and the old name
     * "UNUSED_FUNC_RES".
     */
    public final WarnTypePropI UNUSED_FUNC_RES__REWRITE__MINOR = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.Average, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Language.KOTLIN.create(WarnVisibilityType.Disabled, new LangPropSpecifier[0]),
        new OldWarnTypeName("UNUSED_FUNC_RES"));
    /**
     * Disabled and Suppressed, with the old name "UNUSED_PTR.MACRO".
     */
    public final WarnTypePropI UNUSED_FUNC_RES__MACRO = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, WarnSituationType.Suppressed,
        new OldWarnTypeName("UNUSED_PTR.MACRO"));

    /**
     * Heads the class-related group.
     */
    public final WarnSectionI OOP_SECTION = new SilentSection("OOP", "Errors related to classes", "Errors related to classes");
    /**
     * Enabled Normal for JAVA, with KOTLIN raised to Major, and an old name in dotted form.
     */
    public final WarnTypePropI NO_BASE_CALL__STAT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, Language.KOTLIN.create(Severity.Major), new OldWarnTypeName("CALL_SUPER.STAT"));
    /**
     * Same shape as NO_BASE_CALL__STAT, with its own old name.
     */
    public final WarnTypePropI NO_BASE_CALL__LIB = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, Language.KOTLIN.create(Severity.Major), new OldWarnTypeName("CALL_SUPER.LIB"));

    /**
     * Heads the negative-code group.
     */
    public final WarnSectionI NEGATIVE_SECTION = new SilentSection("NEGATIVE", "Negative code errors", "Negative code errors not coverred by buffer overflow warnings");
    /**
     * Major with Reliability.Average for CXX, JAVA and GO.
     */
    public final WarnTypePropI NEGATIVE_CODE_ERROR = WarnTypeProp.create(Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Enabled Major with Reliability.High.
     */
    public final WarnTypePropI NEGATIVE_CODE_ERROR__EX = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Hidden Major with Unknown reliability.
     */
    public final WarnTypePropI NEGATIVE_CODE_ERROR__EX__CONST = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Disabled Major for CXX and JAVA.
     */
    public final WarnTypePropI NEGATIVE_CODE_ERROR__UNSIGNED = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Enabled Major, CXX only.
     */
    public final WarnTypePropI NEGATIVE_CODE_ERROR__MACRO = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Unknown);

    /**
     * Major with Reliability.Average.
     */
    public final WarnTypePropI CHECK_AFTER_PASS_TO_PROC = WarnTypeProp.create(Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX, Language.JAVA);
    /**
     * Normal with Reliability.High.
     */
    public final WarnTypePropI PASS_TO_PROC_AFTER_CHECK = WarnTypeProp.create(Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA);

    /**
     * Heads the dead-code group.
     */
    public final WarnSectionI DEAD_CODE_SECTION = new SilentSection("DEAD_CODE", "Dead code", "Dead code warnings");
    /**
     * Enabled Minor with Reliability.VeryLow.
     */
    public final WarnTypePropI PROC_ADDR_NULL_CHECK = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX);
    /**
     * Enabled Major with Unknown reliability.
     */
    public final WarnTypePropI PROC_ADDR_NULL_PTR_CHECK = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);

    /**
     * Minor with Reliability.Average and a two-string description.
     */
    public final WarnTypePropI COMPARE_LOCAL_ADDR = WarnTypeProp.create(Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX,
            new WarnTypeDescription("Address of a local variable is always non-null.", "Comparing it with null is redundant."));

    /**
     * Normal, Sensitive, for CXX, JAVA, KOTLIN and GO.
     */
    public final WarnTypePropI UNREACHABLE_CODE = WarnTypeProp.create(Severity.Normal, Reliability.Average, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Language.KOTLIN, Language.GO);
    /**
     * Hidden with Severity.Undefined.
     */
    public final WarnTypePropI UNREACHABLE_CODE__EX = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Undefined, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA);
    /**
     * Normal, with an old name spelled like the UNREACHABLE_CODE field above.
     */
    public final WarnTypePropI UNREACHABLE_CODE__ENUM = WarnTypeProp.create(Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, new OldWarnTypeName("UNREACHABLE_CODE"));
    /**
     * Disabled Minor entry.
     */
    public final WarnTypePropI UNREACHABLE_CODE__DEFAULT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA);
    /**
     * Disabled Minor, also listing "UNREACHABLE_CODE" as its old name.
     */
    public final WarnTypePropI UNREACHABLE_CODE__TERMINATION = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, new OldWarnTypeName("UNREACHABLE_CODE"));
    /**
     * Normal, Unknown reliability, CXX and JAVA.
     */
    public final WarnTypePropI UNREACHABLE_CODE__EXCEPTION = WarnTypeProp.create(Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA);
    /**
     * Normal with Reliability.Low, also listing "UNREACHABLE_CODE" as its old name.
     */
    public final WarnTypePropI UNREACHABLE_CODE__RET = WarnTypeProp.create(Severity.Normal, Reliability.Low, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Language.GO,
        new OldWarnTypeName("UNREACHABLE_CODE"));
    /**
     * Disabled Minor for CXX, JAVA and GO.
     */
    public final WarnTypePropI INVARIANT_RESULT__EX = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO, Severity.Minor, Reliability.Unknown);
    /**
     * Hidden with Severity.Undefined.
     */
    public final WarnTypePropI INVARIANT_RESULT__BIT_SHIFT = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO, Language.KOTLIN, Severity.Undefined, Reliability.Unknown);
    /**
     * Passes no DetectionTool argument, unlike most fields in this class.
     * REDUNDANT_NULL_CHECK__MACRO below omits it as well.
     */
    public final WarnTypePropI REDUNDANT_NULL_CHECK = WarnTypeProp.create(WarnVisibilityType.Hidden, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Severity.Minor, Reliability.Unknown, WarnCheckerStatus.Experimental);
    /**
     * Hidden, Suppressed, Experimental and Minor with Reliability.VeryLow.
     */
    public final WarnTypePropI REDUNDANT_NULL_CHECK__MACRO = WarnTypeProp.create(WarnVisibilityType.Hidden, SensitiveToCompileErrors.Sensitive, Language.CXX, Severity.Minor, Reliability.VeryLow, WarnSituationType.Suppressed, WarnCheckerStatus.Experimental);
    /**
     * Autofix switch for REDUNDANT_COMPARISON, declared above that field so the reference
     * compiles.
     */
    public final BoolPropI REDUNDANT_COMPARISON_slash_AUTOFIX = new BoolProp(true);
    /**
     * Disabled, Experimental and Sensitive, carrying an autofix.
     */
    public final WarnTypePropI REDUNDANT_COMPARISON = WarnTypeProp.create(WarnVisibilityType.Disabled, SensitiveToCompileErrors.Sensitive, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, WarnCheckerStatus.Experimental, new HasAutofix(REDUNDANT_COMPARISON_slash_AUTOFIX));
    /**
     * Autofix switch for REDUNDANT_COMPARISON__ALWAYS_FALSE, kept apart from the one above.
     */
    public final BoolPropI REDUNDANT_COMPARISON__ALWAYS_FALSE_slash_AUTOFIX = new BoolProp(true);
    /**
     * Experimental with an autofix and no visibility argument, for CXX, JAVA, KOTLIN and GO.
     */
    public final WarnTypePropI REDUNDANT_COMPARISON__ALWAYS_FALSE = WarnTypeProp.create(Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Language.KOTLIN, Language.GO, WarnCheckerStatus.Experimental, new HasAutofix(REDUNDANT_COMPARISON__ALWAYS_FALSE_slash_AUTOFIX));
    /**
     * Disabled, Minor and Experimental.
     */
    public final WarnTypePropI REDUNDANT_COMPARISON__RET = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, WarnCheckerStatus.Experimental);
    /**
     * Hidden, Minor and Experimental.
     */
    public final WarnTypePropI REDUNDANT_COMPARISON__OVERLAP = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, WarnCheckerStatus.Experimental);
    /**
     * Normal and Experimental for CXX and JAVA.
     */
    public final WarnTypePropI UNREACHABLE_CODE__SWITCH = WarnTypeProp.create(Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, WarnCheckerStatus.Experimental);

    /**
     * Heads the unit-test checking group, whose fields name only JAVA.
     */
    public final WarnSectionI TEST_SECTION = new SilentSection("TEST", "Checking unit tests", "Warnings for different errors in unit tests (junit).");
    /**
     * Disabled, Major and Experimental.
     */
    public final WarnTypePropI TEST__REDUNDANT_COMPARISON = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, WarnCheckerStatus.Experimental);
    /**
     * Disabled Minor, JAVA only.
     */
    public final WarnTypePropI TEST__NO_ASSERT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA);
    public final WarnTypePropI TEST__UNUSED_FUNC_RES = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA);
    /**
     * Disabled, Major and Experimental.
     */
    public final WarnTypePropI TEST__UNUSED_FUNC_RES__FIELD = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, WarnCheckerStatus.Experimental);
    public final WarnTypePropI TEST__UNUSED_FUNC_RES__USER = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, WarnCheckerStatus.Experimental);

    /**
     * Heads the concurrency group.
     */
    public final WarnSectionI CONCURRENCY_SECTION = new SilentSection("CONCURRENCY", "Concurrency", "Concurrency warnings not related to lock/unlock errors");
    /**
     * Disabled Minor with Unknown reliability.
     */
    public final WarnTypePropI TOCTTOU_SEQUENCE = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Unknown);
    /**
     * Normal with Unknown reliability and no visibility argument.
     */
    public final WarnTypePropI CHROOT_JAIL = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.Unknown);
    /**
     * A second section opens right after two concurrency fields, so the race fields below follow
     * the OBSOLETE heading in this listing.
     */
    public final WarnSectionI OBSOLETE = new SilentSection("OBSOLETE", "Obsolete", "Warnings which are useless for most modern operations systems and program languages.");
    /**
     * Disabled Minor with Reliability.VeryHigh.
     */
    public final WarnTypePropI RACE__NO_UMASK = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.VeryHigh);
    /**
     * Disabled and Suppressed Minor.
     */
    public final WarnTypePropI RACE__NO_UMASK__MIGHT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed);
    public final WarnTypePropI RACE__BAD_UMASK = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.VeryHigh);
    public final WarnTypePropI RACE__BAD_UMASK__MIGHT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Suppressed);

    /**
     * Heads the lock and unlock group.
     */
    public final WarnSectionI LOCK_UNLOCK = new SilentSection("LOCK_UNLOCK", "Lock/unlock errors", "Errors with locks or unlocks");
    /**
     * Major with Reliability.High, with C, CPP and JAVA extensions.
     */
    public final WarnTypePropI DOUBLE_LOCK = WarnTypeProp.create(Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Extension.C, Extension.CPP, Extension.JAVA);
    /**
     * Major with Reliability.High for CXX, JAVA and GO.
     */
    public final WarnTypePropI NO_UNLOCK = WarnTypeProp.create(Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Disabled Minor with Reliability.High.
     */
    public final WarnTypePropI NO_UNLOCK__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Uses DetectionTool.SvaceCppSpecific instead of SvEng, with a two-part description and
     * Extension.CPP.
     */
    public final WarnTypePropI NO_UNLOCK__CTOR = WarnTypeProp.create(Severity.Major, Reliability.Unknown, DetectionTool.SvaceCppSpecific, Language.CXX, new WarnTypeDescription("Constructor locks some mutex.", "Destructor doesn't unlock this mutex."), Extension.CPP);
    /**
     * Disabled at field level, while KOTLIN gets Enabled through its override, with a description
     * and C, JAVA and KOTLIN extensions.
     */
    public final WarnTypePropI DEADLOCK = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Critical, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN.create(WarnVisibilityType.Enabled, new LangPropSpecifier[0]),
        new WarnTypeDescription("Two or more threads are waiting for each other, ", "holding locks needed for the others to resume execution."), Extension.C, Extension.JAVA, Extension.KOTLIN);
    /**
     * Major with Reliability.High and a one-string description.
     */
    public final WarnTypePropI LOCK_ON_STACK = WarnTypeProp.create(Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, new WarnTypeDescription("User tries to acquire lock created on stack."));
    /**
     * Enabled and Experimental, with an old name not spelled like any field here.
     */
    public final WarnTypePropI WRONG_LOCK__STATIC = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, WarnCheckerStatus.Experimental, new OldWarnTypeName("NON_STATIC_GUARDING_STATIC"));
    /**
     * Enabled Normal, JAVA only.
     */
    public final WarnTypePropI NO_CHECK_IN_LOCK = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA);
    /**
     * Enabled Normal, JAVA only.
     */
    public final WarnTypePropI LOCK_INCONSISTENT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA);
    //Long sequence of instructions in locking region
    public final WarnTypePropI LONG_TIME_IN_LOCK = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Average);

    /**
     * Hidden and Experimental. The description comes before the status argument here.
     */
    public final WarnTypePropI NO_LOCK__STAT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, Language.KOTLIN, new OldWarnTypeName("MISSING_LOCK"),
            new WarnTypeDescription("A variable is updated without locks while the variable is updated with locks on some other paths."), WarnCheckerStatus.Experimental);
    /**
     * Experimental with no visibility argument.
     */
    public final WarnTypePropI NO_LOCK__STAT__EX = WarnTypeProp.create(Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, Language.KOTLIN, WarnCheckerStatus.Experimental);
    /**
     * Experimental Major, JAVA only.
     */
    public final WarnTypePropI NO_LOCK__GUARD = WarnTypeProp.create(Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, WarnCheckerStatus.Experimental);

    /**
     * Heads the signal handler group. Every field below it up to the next section is Disabled.
     */
    public final WarnSectionI SIGNAL_HANDLERS = new SilentSection("SIGNAL", "Signal handlers", "Signal handling warnings");
    /**
     * Disabled Normal, CXX only.
     */
    public final WarnTypePropI SIGHANDLER__LONGJUMP = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.Unknown);
    public final WarnTypePropI SIGHANDLER__SELF = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Unknown);
    public final WarnTypePropI SIGHANDLER__NO_ABORT = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Unknown);
    /**
     * Disabled Normal, CXX only.
     */
    public final WarnTypePropI SIGHANDLER__ASYNC_UNSAFE = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.Unknown);
    public final WarnTypePropI SIGHANDLER__REC_RAISE = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Unknown);
    public final WarnTypePropI SIGHANDLER__ACCESS_SHARED = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.Unknown);

    /**
     * Heads the infinite-loop group.
     */
    public final WarnSectionI INFINITE_LOOP_SECTION = new SilentSection("INFINITE_LOOP", "Infinite loop", "Warnings about infinite loops");
    /**
     * Hidden Major for CXX, JAVA and GO.
     */
    public final WarnTypePropI INFINITE_LOOP__EX = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Disabled with Reliability.VeryLow.
     */
    public final WarnTypePropI INFINITE_LOOP__STRING = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI INFINITE_LOOP__NEW = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Disabled Major with Reliability.Low.
     */
    public final WarnTypePropI INFINITE_LOOP__INT_OVERFLOW = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Low, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI INFINITE_LOOP__INT_OVERFLOW__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Low, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Disabled Major with Unknown reliability.
     */
    public final WarnTypePropI INFINITE_LOOP__INT_OVERFLOW__ARRAY = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    public final WarnTypePropI INFINITE_LOOP__INT_OVERFLOW__ARRAY__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO);
    /**
     * Enabled Major, GO only.
     */
    public final WarnTypePropI INFINITE_LOOP__GOROUTINE = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.GO);

    /**
     * Heads the Go-specific group under key "GO".
     */
    public final WarnSectionI GO_SPECIFIC = new SilentSection("GO", "Golang", "Warnings specific for Go.");
    /**
     * Enabled Major with Reliability.High, GO only.
     */
    public final WarnTypePropI NO_RECOVER_FOR_PANIC = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.High, DetectionTool.SvEng, Language.GO);

    /**
     * Heads the catch-all group.
     */
    public final WarnSectionI OTHER = new SilentSection("OTHER", "Other", "Other warnings");
    /**
     * Hidden Normal, CXX only.
     */
    public final WarnTypePropI BAD_ALIGNMENT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Disabled Major with Reliability.High.
     */
    public final WarnTypePropI PROC_PAR_BIG = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX);
    /**
     * Normal with Reliability.High.
     */
    public final WarnTypePropI PROC_PAR_HUGE = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.High);
    /**
     * Autofix switch for PROC_USE__VULNERABLE, declared above that field for the reference to
     * compile.
     */
    public final BoolPropI PROC_USE__VULNERABLE_slash_AUTOFIX = new BoolProp(true);
    /**
     * Minor with Reliability.High, carrying an autofix.
     */
    public final WarnTypePropI PROC_USE__VULNERABLE = WarnTypeProp.create(Severity.Minor, Reliability.High, DetectionTool.SvEng, Language.CXX, new HasAutofix(PROC_USE__VULNERABLE_slash_AUTOFIX));
    /**
     * Minor with Reliability.VeryHigh and no autofix.
     */
    public final WarnTypePropI PROC_USE__VULNERABLE__TEMP = WarnTypeProp.create(Severity.Minor, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX);
    /**
     * Enabled Major with Reliability.VeryHigh.
     */
    public final WarnTypePropI PROC_USE__VULNERABLE__SSCANF = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.VeryHigh);
    public final WarnTypePropI PROC_USE__VULNERABLE__GETENV = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Unknown);
    public final WarnTypePropI PROC_USE__VULNERABLE__SQLITE = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Unknown);
    /**
     * Minor with Reliability.VeryHigh.
     */
    public final WarnTypePropI PROC_USE__RAND = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.VeryHigh);
    /**
     * Normal with Reliability.Average, Experimental.
     */
    public final WarnTypePropI INT_TO_CHAR = WarnTypeProp.create(Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental);

    /**
     * Autofix switch for UNUSED_VALUE, declared above that field for the reference to compile.
     */
    public final BoolPropI UNUSED_VALUE_slash_AUTOFIX = new BoolProp(true);
    /**
     * Minor with Reliability.Average, carrying an autofix.
     */
    public final WarnTypePropI UNUSED_VALUE = WarnTypeProp.create(DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Severity.Minor, Reliability.Average, new HasAutofix(UNUSED_VALUE_slash_AUTOFIX));
    /**
     * Disabled Minor with no autofix.
     */
    public final WarnTypePropI UNUSED_VALUE__STRICT = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Severity.Minor, Reliability.Unknown);
    public final WarnTypePropI UNUSED_VALUE__UNINIT = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Severity.Minor, Reliability.Unknown);
    /**
     * Disabled Minor for CXX and JAVA.
     */
    public final WarnTypePropI UNUSED_PARAM = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Severity.Minor, Reliability.Unknown);
    /**
     * Minor with Reliability.Average and no visibility argument.
     */
    public final WarnTypePropI UNUSED_VALUE__PARAM_ASSIGN = WarnTypeProp.create(DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Severity.Minor, Reliability.Average);
    /**
     * Minor with Reliability.High.
     */
    public final WarnTypePropI UNUSED_VALUE__PARAM_ASSIGN__NULL = WarnTypeProp.create(DetectionTool.SvEng, SensitiveToCompileErrors.Sensitive, Language.CXX, Language.JAVA, Severity.Minor, Reliability.High);
    /**
     * Normal with Reliability.VeryHigh.
     */
    public final WarnTypePropI NO_VA_START = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.VeryHigh);
    /**
     * Autofix switch for NO_VA_END, declared above that field for the reference to compile.
     */
    public final BoolPropI NO_VA_END_slash_AUTOFIX = new BoolProp(true);
    /**
     * Normal with Reliability.VeryHigh and an autofix.
     */
    public final WarnTypePropI NO_VA_END = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.VeryHigh, new HasAutofix(NO_VA_END_slash_AUTOFIX));
    /**
     * Minor with Reliability.High.
     */
    public final WarnTypePropI STACK_EXCEED = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.High);
    /**
     * Disabled Minor with Reliability.Low.
     */
    public final WarnTypePropI LOCAL_VAR__BIG = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Low);
    /**
     * Minor with Reliability.Average.
     */
    public final WarnTypePropI LOCAL_VAR__HUGE = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.Average);
    /**
     * Enabled Normal with Reliability.Average.
     */
    public final WarnTypePropI FORK_BOMB = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI FORK_BOMB__MINOR = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    public final WarnTypePropI FORK_PROCESSES_MEET = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    /**
     * Enabled Minor with Reliability.VeryLow.
     */
    public final WarnTypePropI FORK_PROCESSES_MEET__EXCEPTION = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX);

    /**
     * Normal with Reliability.High for CXX, JAVA and KOTLIN.
     */
    public final WarnTypePropI NO_CATCH = WarnTypeProp.create(Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN);
    /**
     * Enabled Minor for JAVA and KOTLIN.
     */
    public final WarnTypePropI NO_CATCH__STRICT = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.JAVA, Language.KOTLIN);
    public final WarnTypePropI NO_CATCH__LIBRARY = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.VeryLow, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN);
    /**
     * Disabled Minor, CXX only.
     */
    public final WarnTypePropI NO_CATCH__LIBRARY__PEDANTIC = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Minor, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);

    /**
     * Heads the division-by-zero group.
     */
    public final WarnSectionI DIVISON_BY_ZERO_SECTION = new SilentSection("DIVISON_BY_ZERO", "Division by zero", "Division by zero warnings");
    /**
     * Major with Reliability.Low for CXX, JAVA and GO.
     */
    public final WarnTypePropI DIVISION_BY_ZERO = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO, Severity.Major, Reliability.Low);
    /**
     * Major with Reliability.High, adding KOTLIN.
     */
    public final WarnTypePropI DIVISION_BY_ZERO__EX = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.KOTLIN, Language.GO, Severity.Major, Reliability.High);
    /**
     * Major with Reliability.Low.
     */
    public final WarnTypePropI DIVISION_BY_ZERO__UNDER_CHECK = WarnTypeProp.create(DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO, Severity.Major, Reliability.Low);

    /**
     * Heads the C++ group under key "CPP".
     */
    public final WarnSectionI CPP_SPECIFIC_SECTION = new SilentSection("CPP", "C++", "Warnings for C++ code");

    /**
     * Autofix switch for UNINIT__CTOR, declared above that field so the HasAutofix reference
     * compiles.
     */
    public final BoolPropI UNINIT__CTOR_slash_AUTOFIX = new BoolProp(true);
    /**
     * Enabled, Experimental, Sensitive and CPP, with an autofix attached.
     */
    public final WarnTypePropI UNINIT__CTOR = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Major, Reliability.High, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental, DetectionTool.SvaceCppSpecific,
        Extension.CPP,
            SensitiveToCompileErrors.Sensitive, new HasAutofix(UNINIT__CTOR_slash_AUTOFIX));
    /**
     * Disabled, Major and Experimental.
     */
    public final WarnTypePropI UNINIT__CTOR__MANY = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Major, Reliability.Average, DetectionTool.SvaceCppSpecific, Language.CXX, WarnCheckerStatus.Experimental, DetectionTool.SvaceCppSpecific,
            SensitiveToCompileErrors.Sensitive, Extension.CPP);
    /**
     * Disabled, Suppressed and Experimental.
     */
    public final WarnTypePropI UNINIT__CTOR__MIGHT = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.High, DetectionTool.SvaceCppSpecific, Language.CXX, WarnSituationType.Suppressed,
            WarnCheckerStatus.Experimental, DetectionTool.SvaceCppSpecific, SensitiveToCompileErrors.Sensitive, Extension.CPP);
    /**
     * Hidden, Sensitive and Experimental.
     */
    public final WarnTypePropI UNINIT__ASSIGN_OP = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvaceCppSpecific, Language.CXX, SensitiveToCompileErrors.Sensitive, WarnCheckerStatus.Experimental);
    /**
     * Hidden and Suppressed.
     */
    public final WarnTypePropI UNINIT__ASSIGN_OP__MIGHT = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvaceCppSpecific, Language.CXX,
            SensitiveToCompileErrors.Sensitive, WarnSituationType.Suppressed, WarnCheckerStatus.Experimental);
    /**
     * Major with Reliability.Average.
     */
    public final WarnTypePropI HEAP_INCOMPATIBLE__FREE = WarnTypeProp.create(Severity.Major, Reliability.Average, DetectionTool.SvEng, Language.CXX);
    /**
     * Autofix switch for HEAP_INCOMPATIBLE__ARRAY, declared above that field for the reference to
     * compile.
     */
    public final BoolPropI HEAP_INCOMPATIBLE__ARRAY_slash_AUTOFIX = new BoolProp(true);
    /**
     * Major with Reliability.VeryHigh, a one-string description and an autofix.
     */
    public final WarnTypePropI HEAP_INCOMPATIBLE__ARRAY = WarnTypeProp.create(Severity.Major, Reliability.VeryHigh, DetectionTool.SvEng, Language.CXX,
            new WarnTypeDescription("Using operator 'delete' instead of 'delete[]'."), new HasAutofix(HEAP_INCOMPATIBLE__ARRAY_slash_AUTOFIX));
    /**
     * Disabled, with a two-part description placed before Severity and Reliability.
     */
    public final WarnTypePropI NON_VIRTUAL_DTOR = WarnTypeProp.create(WarnVisibilityType.Disabled, DetectionTool.SvEng, Language.CXX,
            new WarnTypeDescription("Check for incorrect deletion of classes with virtual ", "functions but non-virtual destructors"), Severity.Major, Reliability.Unknown);
    /**
     * Hidden Major entry.
     */
    public final WarnTypePropI NON_VIRTUAL_DTOR__TEMPLATE = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Severity.Major, Reliability.Unknown);
    /**
     * Hidden and Duplicate.
     */
    public final WarnTypePropI NON_VIRTUAL_DTOR__TEMPLATE__SIMILAR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnSituationType.Duplicate);
    /**
     * Enabled Minor with Reliability.High and an old name in dotted form.
     */
    public final WarnTypePropI ASSIGN_NO_REFERENCE_TO_THIS = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.High, new OldWarnTypeName("ASSIGN_OP.NO_REFERENCE_TO_THIS"));
    /**
     * Shares the old name "ASSIGN_OP.NO_REFERENCE_TO_THIS" with the field above and the one below.
     */
    public final WarnTypePropI ASSIGN_NO_REFERENCE_TO_THIS__INCOMPATIBLE_TYPE = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.High,
        new OldWarnTypeName("ASSIGN_OP.NO_REFERENCE_TO_THIS"));
    /**
     * Hidden and also mapped from "ASSIGN_OP.NO_REFERENCE_TO_THIS". That string is listed by three
     * fields in this run.
     */
    public final WarnTypePropI ASSIGN_NO_REFERENCE_TO_THIS__INCOMPATIBLE_TYPE__MINOR = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Severity.Minor, Reliability.High, new OldWarnTypeName("ASSIGN_OP.NO_REFERENCE_TO_THIS"));
    /**
     * Enabled Normal with Reliability.High and an old name.
     */
    public final WarnTypePropI ASSIGN_NO_CHECK_FOR_THIS = WarnTypeProp.create(WarnVisibilityType.Enabled, DetectionTool.SvEng, Language.CXX, Severity.Normal, Reliability.High, new OldWarnTypeName("ASSIGN_OP.NO_CHECK_FOR_THIS"));
    /**
     * Passes Extension.ALL. MEMORY_LEAK__CTOR__EXCEPTION below passes it too.
     */
    public final WarnTypePropI MEMORY_LEAK__CTOR = WarnTypeProp.create(Severity.Normal, Reliability.Average, DetectionTool.SvaceCppSpecific, Language.CXX, WarnCheckerStatus.Experimental, Extension.ALL, new WarnTypeDescription("Memory was allocated in constructor, but never deallocated in destructor."));
    /**
     * Hidden, Experimental, with Extension.ALL and a description.
     */
    public final WarnTypePropI MEMORY_LEAK__CTOR__EXCEPTION = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvaceCppSpecific, Language.CXX, WarnCheckerStatus.Experimental, Extension.ALL,
            new WarnTypeDescription("Memory was allocated in constructor, but never deallocated in destructor."));
    /**
     * Hidden and Experimental with a three-part description.
     */
    public final WarnTypePropI MEMORY_LEAK__CTOR__GLOBAL = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental, DetectionTool.SvaceCppSpecific,
        Extension.CPP, new WarnTypeDescription("Memory leak detected in constructor, ", "for memory referenced by global variables ", "(such behavior might be intended)."));
    /**
     * Enabled Normal with Reliability.High.
     */
    public final WarnTypePropI HANDLE_LEAK__CTOR = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental, DetectionTool.SvaceCppSpecific, Extension.CPP);
    /**
     * Hidden Normal with Unknown reliability.
     */
    public final WarnTypePropI HANDLE_LEAK__CTOR__EXCEPTION = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental, DetectionTool.SvaceCppSpecific, Extension.CPP);
    /**
     * Major and Experimental with Extension.CPP.
     */
    public final WarnTypePropI HEAP_INCOMPATIBLE__CTOR = WarnTypeProp.create(Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental, DetectionTool.SvaceCppSpecific, Extension.CPP);
    /**
     * Major, Experimental, Sensitive, with a description.
     */
    public final WarnTypePropI UNINIT_HEAP__CCTOR = WarnTypeProp.create(Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental, DetectionTool.SvEng, Extension.CPP,
        SensitiveToCompileErrors.Sensitive, new WarnTypeDescription("Memory was allocated in constructor, but don't allocates in copy constructor."));
    /**
     * Major, Experimental, Sensitive, with a description.
     */
    public final WarnTypePropI UNINIT_HEAP__ASSIGN_OP = WarnTypeProp.create(Severity.Major, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental, DetectionTool.SvaceCppSpecific, Extension.CPP,
        SensitiveToCompileErrors.Sensitive, new WarnTypeDescription("Memory was allocated in constructor, but don't allocates in assign operator."));
    /**
     * Hidden Normal, CXX only.
     */
    public final WarnTypePropI NO_CATCH__BAD_ALLOC = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX);
    /**
     * Minor and Experimental with a two-part description.
     */
    public final WarnTypePropI COMPARE_RESULT_OF_NEW = WarnTypeProp.create(Severity.Minor, Reliability.Average, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental,
            new WarnTypeDescription("Operator 'new' never returns a null pointer; ", "it indicates errors by throwing exceptions."));
    /**
     * Enabled Normal with a one-string description.
     */
    public final WarnTypePropI USE_AFTER_MOVE = WarnTypeProp.create(WarnVisibilityType.Enabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX,
        new WarnTypeDescription("An object is used after it was moved."));

    /**
     * The key "CPP.STL" is the only section key here that contains a dot.
     */
    public final WarnSectionI STL_SPECIFIC_SECTION = new SilentSection("CPP.STL", "stl", "Warnings for stl library.");
    /**
     * Normal with Reliability.High and a one-string description.
     */
    public final WarnTypePropI DEAD_STRING_REF = WarnTypeProp.create(Severity.Normal, Reliability.High, DetectionTool.SvEng, Language.CXX,
            new WarnTypeDescription("An internal string buffer (returned by c_str()) of an STL string escaped its scope."));
    /**
     * Hidden, Normal and Experimental.
     */
    public final WarnTypePropI STL_INCORRECT_ITERATOR = WarnTypeProp.create(WarnVisibilityType.Hidden, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, WarnCheckerStatus.Experimental);

    /**
     * Heads the user-defined checker group.
     */
    public final WarnSectionI USER_SECTION = new SilentSection("USER", "User custom checkers", "Checkers defined by users.");
    /**
     * Disabled Normal for CXX, JAVA and GO, with a description.
     */
    public final WarnTypePropI USER__ARG_RANGE = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO,
            new WarnTypeDescription("User defined checker for function argument range."));
    /**
     * Same arguments as USER__ARG_RANGE apart from the description.
     */
    public final WarnTypePropI USER__ARG_GUARD = WarnTypeProp.create(WarnVisibilityType.Disabled, Severity.Normal, Reliability.Unknown, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO,
            new WarnTypeDescription("User defined checker for function arguments."));

    /*
     * This section contains warnings that indicate some interesting place in a program.
     * This warnings serve only to attract attention of the user to this part of the program,
     * they do not indicate a critical error.
     */
    public final WarnSectionI INFORMATION = new SilentSection("INFO", "Information warnings",
            "Information warnings about interesting places in a program.");
    /**
     * Hidden Minor with Reliability.High. INFO__TERMINATION2 and INFO__TERMINATION3 below pass the
     * same arguments.
     */
    public final WarnTypePropI INFO__TERMINATION = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Severity.Minor, Reliability.High, Language.CXX, Language.JAVA, Language.GO, Language.GO);
    public final WarnTypePropI INFO__TERMINATION2 = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Severity.Minor, Reliability.High, Language.CXX, Language.JAVA, Language.GO, Language.GO);
    public final WarnTypePropI INFO__TERMINATION3 = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Severity.Minor, Reliability.High, Language.CXX, Language.JAVA, Language.GO, Language.GO);
    /**
     * Hidden Minor with Reliability.High.
     */
    public final WarnTypePropI INFO__PARSED_BUFFER = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Severity.Minor, Reliability.High, Language.CXX, Language.JAVA, Language.GO, Language.GO);
    /**
     * Hidden, with no Severity or Reliability.
     */
    public final WarnTypePropI INFO__SVACE_EXCEPTION = WarnTypeProp.create(WarnVisibilityType.Hidden, DetectionTool.SvEng, Language.CXX, Language.JAVA, Language.GO, Language.GO);

    /**
     * Builds a warning type from WarnSituationType.TestingMessage alone, with no language,
     * severity or visibility. The seven testing-message fields below call it from their
     * initializers. Java allows an instance method call there, and because this method reads no
     * field, where it is declared makes no difference.
     */
    private WarnTypePropI createTestWarning() {
        return WarnTypeProp.create(WarnSituationType.TestingMessage);
    }

    /**
     * Heads the internal test-message group under key "INTERNAL".
     */
    public final WarnSectionI TEST_MESSAGE_WARNINGS = new SilentSection("INTERNAL", "Internal test messages", "Warnings that report messages used for testing the analyzer.");

    /**
     * Public method whose body is the same as that of the private createTestWarning. Each call
     * makes its own WarnTypeProp.create call with TestingMessage as the only argument.
     */
    public WarnTypePropI createWarningForTesting() {
        return WarnTypeProp.create(WarnSituationType.TestingMessage);
    }
    /*
     * Its field name is intended to be consistent with the kind's name ("TEST_ERROR")
     */
    public final WarnTypePropI TEST_ERROR = createTestWarning();

    /*
     * Expected exception was not thrown.
     */
    public final WarnTypePropI EXPECTED_NOT_THROWN = createTestWarning();

    /*
     * There is an error in test that doesn't refer to any other warnings but requires user's attention.
     */
    public final WarnTypePropI TEST_CONFIG_EXCEPTION = createTestWarning();

    /**
     * Built the same way as the other testing-message fields, through createTestWarning, so it has
     * no language, severity or visibility arguments.
     */
    public final WarnTypePropI UNEXPECTED_EXPR_NAME = createTestWarning();

    /*
     * Some exception was thrown inside Svace.
     */
    public final WarnTypePropI UNEXPECTED_THROWN = createTestWarning();

    /*
     * Unexpected difference in trace of test.
     */
    public final WarnTypePropI INCORRECT_TRACE = createTestWarning();

    /*
     * Mark for expected failure, like #ERROR(NO_ARGUMENT(1)).
     * Printed if expected failure did not happen.
     */
    public final WarnTypePropI EXPECTED_DIDNT_FAIL = createTestWarning();

    public final WarnTypePropI SOURCE_FILE_NOT_FOUND = WarnTypeProp.create(WarnVisibilityType.TopSecret);
    /**
     * Same single TopSecret argument as SOURCE_FILE_NOT_FOUND.
     */
    public final WarnTypePropI AUTOGENERATED_FILE = WarnTypeProp.create(WarnVisibilityType.TopSecret);

    /**
     * Runs from the constructor body after every field initializer above has run. It reads extra
     * configuration through a reader, keeps the reader's loading exceptions, assigns names, then
     * hands on the warnings and properties that were read.
     */
    private void loadAdditionalConfigs() {
        // A new reader is made on every call, so nothing read by an earlier instance carries over
        // into this one.
        AdditionalConfigReader additionalReader = new AdditionalConfigReader();
        // read is called before any getter on the reader, so the getters below see what this call
        // loaded.
        additionalReader.read();
        // The reader's exceptions are appended to the inherited
        // additionalWarningsLoadingExceptions with addAll rather than rethrown here, so
        // construction goes on and the failures remain available as data.
        additionalWarningsLoadingExceptions.addAll(additionalReader.getAdditionalWarningsLoadingExceptions());
        // setPropNames runs after the reader has finished and before
        // fillCurrentSettingsElementList. The reader's warnings and properties are passed on only
        // after this step.
        setPropNames();
        // Passes the reader's warnings and properties together in a single call.
        fillCurrentSettingsElementList(additionalReader.getAdditionalWarnings(), additionalReader.getAdditionalProperties());
    }

    /**
     * Java first runs the superclass constructor, then the field initializers above in text order,
     * then this body. The body's steps therefore see every field already assigned.
     */
    public SuppressionSettings() {
        // Passes a fixed title and the extension found by getExtension. getExtension is static
        // because an explicit super call cannot use instance methods. Any code the superclass
        // constructor runs sees this class's fields still null, since their initializers have not
        // run yet.
        super("Svace warning type configuration file", getExtension());
        // Additional configs are loaded before initializeElements, so whatever they add is present
        // by the time initializeElements runs.
        loadAdditionalConfigs();
        // Called after loadAdditionalConfigs and before old names are indexed.
        initializeElements();
        // Runs last. By then every field, including the OldWarnTypeName arguments, has been
        // created.
        addOldNamesToKeyNameIndex();
    }

    /**
     * Creates an instance from another instance of the same class.
     */
    public SuppressionSettings(SuppressionSettings orig) {
        // Delegating to this() runs every field initializer again and reads the additional configs
        // again, before orig is used at all.
        this();
        // copyFieldValues is applied only after the full no-argument construction has finished.
        copyFieldValues(orig);
    }


    /**
     * Loads the optional settings extension class.
     * @return Settings extension or null if it is absent or can't be loaded.
     */
    private static AbstractSettings getExtension() {
        // Fully qualified class name looked up at run time. Class.forName with one argument uses
        // the class loader of this class.
        final String SETTINGS_EXTENSION_NAME = "ru.lanbetor.svace.settings.SuppressionSettingsExtension";

        // Stays null unless a class is found and instantiated. A null return tells the caller that
        // no extension was loaded.
        AbstractSettings ret = null;
        try {
            // The cast of Class.forName's result is unchecked, because forName returns Class<?>.
            // The annotation silences only that compiler warning.
            @SuppressWarnings("unchecked")
            Class<? extends AbstractSettings> extCl = (Class<? extends AbstractSettings>) Class.forName(SETTINGS_EXTENSION_NAME);
            // Class.newInstance calls the class's accessible no-argument constructor. Exceptions
            // thrown by that constructor propagate without being wrapped, and they are not among
            // the three caught below.
            ret = extCl.newInstance();
        } catch (ClassNotFoundException e) {
            // this means that there is no extension for this class.
        } catch (InstantiationException e) {
            // Reached, for example, when the class is abstract or has no no-argument constructor.
            // The failure is printed to SvLog.error and null is returned.
            SvLog.error.println("Settings extension can't be loaded: " + e);
        } catch (IllegalAccessException e) {
            // Reached when the class or its constructor is not accessible from here. It is logged
            // the same way as InstantiationException, and null is returned.
            SvLog.error.println("Settings extension can't be loaded: " + e);
        }

        // Returns null after any of the three handled failures, or the new instance when loading
        // succeeded.
        return ret;
    }
}
