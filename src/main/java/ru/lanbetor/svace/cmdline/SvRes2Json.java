/*
 * Converts one Svace result file to indented JSON, or with the backward option reads such JSON and
 * writes it back as a Svace result file. main parses the options, builds a Jackson module holding
 * either four serializers or four deserializers for the result, warning, trace and location types,
 * and runs one direction. Each serializer writes nested objects through gen.writeObject, so the
 * mapper passes them to the next registered serializer down the tree, and each deserializer reads
 * nested arrays with readValueAs, which comes back through the matching deserializer. JSON keys
 * are Token constant names in both directions, so what is written can be read back.
 */
package ru.lanbetor.svace.cmdline;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ru.lanbetor.svace.svresapi.LocInfo;
import ru.lanbetor.svace.svresapi.ProjectResult;
import ru.lanbetor.svace.svresapi.RoleTraceInfo;
import ru.lanbetor.svace.svresapi.SvResHelpers;
import ru.lanbetor.svace.svresapi.Warning;
import ru.lanbetor.svace.svresapi.impl.v2.LocInfo2;

public class SvRes2Json {
    
    /**
     * Writes a Warning as an object keyed by Token constant names such as WARN_ID and LINE, ending
     * with a TRACES array; WarningDeserializer accepts the same keys in any order.
     */
    private static class WarningSerializer extends StdSerializer<Warning> {
       private static final long serialVersionUID = 2636866944078977404L;

       protected WarningSerializer( Class<Warning> t ) {
            super( t );
        }

        @Override
        public void serialize( Warning warn, JsonGenerator gen, SerializerProvider serializerProvider ) throws IOException {
            gen.writeStartObject();
            gen.writeNumberField( Token.WARN_ID.name(), warn.getId() );
            gen.writeStringField( Token.WARN_CLASS.name(), warn.getWarnClass() );
            gen.writeStringField( Token.TAGS.name(), warn.getTags() );
            gen.writeStringField( Token.MTID.name(), warn.getMessageTemplateId() );
            gen.writeStringField( Token.FILE.name(), warn.getFile() );
            gen.writeNumberField( Token.LINE.name(), warn.getLine() );
            gen.writeStringField( Token.FUNC.name(), warn.getFunction() );
            gen.writeStringField( Token.DETAILS.name(), warn.getDetails() );
            gen.writeStringField( Token.MSG.name(), warn.getMsg() );
            gen.writeStringField( Token.STATUS.name(), warn.getStatus() );
            gen.writeStringField( Token.COMMENT.name(), warn.getComment() );
            gen.writeStringField( Token.LANG.name(), warn.getLang() );
            gen.writeStringField( Token.TOOL.name(), warn.getTool() );
            // Each trace goes through gen.writeObject, which looks up the serializer registered
            // for RoleTraceInfo, TraceSerializer here, so traces nest as full objects inside the
            // array.
            gen.writeArrayFieldStart( Token.TRACES.name() );
            for( RoleTraceInfo trace : warn.getTraces() ) {
                gen.writeObject( trace );
            }
            gen.writeEndArray();
            gen.writeEndObject();
        }
    }
    
    /**
     * Reads one warning object back, starting when Jackson has the parser on the object's opening
     * brace.
     */
    private static class WarningDeserializer extends StdDeserializer<Warning> {
        private static final long serialVersionUID = -8322482901987335196L;

        protected WarningDeserializer( Class<?> vc ) {
            super( vc );
        }

        @Override
        public Warning deserialize( JsonParser parser, DeserializationContext ctx ) throws IOException {
            // Keys absent from the JSON keep these defaults: id and line -1, tags an empty string
            // rather than null, and the other strings null.
            List<RoleTraceInfo> traces = null;
            long id = -1;
            String warnClass = null;
            String tags = "";
            String mti = null;
            String tool = null;
            String lang = null;
            int line = -1;
            String file = null;
            String function = null;
            String msg = null;
            String status = null;
            String details =  null;
            String comment = null;
            
            JsonToken t;
            // Each pass reads one key: nextToken moves from the previous value to the next
            // FIELD_NAME, or to END_OBJECT, which ends the loop.
            while( ( t = parser.nextToken() ) != JsonToken.END_OBJECT ) {
                if( JsonToken.FIELD_NAME.equals( t ) ) {
                    String fieldName = parser.getCurrentName();
                    // Advances onto the value so the getValueAs and readValueAs calls below start
                    // from it.
                    t = parser.nextToken();
                    // Token.valueOf throws IllegalArgumentException for a key that is no Token
                    // constant; a key that is a constant but not a warning field, such as ROLE,
                    // reaches the default branch instead.
                    switch( Token.valueOf( fieldName ) ) {
                        case WARN_ID:
                            id = parser.getValueAsLong();
                            break;
                        case WARN_CLASS:
                            warnClass = parser.getValueAsString();
                            break;
                        case TAGS:
                            tags = parser.getValueAsString();
                            break;
                        case MTID:
                            mti = parser.getValueAsString();
                            break;
                        case FILE:
                            file = parser.getValueAsString();
                            break;
                        case LINE:
                            line = parser.getValueAsInt();
                            break;
                        case FUNC:
                            function = parser.getValueAsString();
                            break;
                        case DETAILS:
                            details = parser.getValueAsString();
                            break;
                        case MSG:
                            msg = parser.getValueAsString();
                            break;
                        case STATUS:
                            status = parser.getValueAsString();
                            break;
                        case COMMENT:
                            comment = parser.getValueAsString();
                            break;
                        case LANG:
                            lang = parser.getValueAsString();
                            break;
                        case TOOL:
                            tool = parser.getValueAsString();
                            break;
                        case TRACES:
                            // readValueAs consumes the whole array, running TraceDeserializer on
                            // each element, and leaves the parser on its END_ARRAY so the loop's
                            // next nextToken finds the following key.
                            traces = parser.readValueAs(
                                    new TypeReference<ArrayList<RoleTraceInfo>>(){} );
                            break;
                        default:
                            throw new JsonParseException( parser, "Unexpected token during Warning deserializing" );
                    }
                }
            }
            // Flags are not part of the JSON, so every warning read back gets 0.
            int flags = 0;
            Warning res = new Warning( id, warnClass, tags, mti, tool, lang, line, file, function, msg, status, details, flags, comment );
            // Traces are appended to the list the new Warning exposes rather than passed to its
            // constructor; without a TRACES key that list stays as the constructor made it.
            if( traces != null ) res.getTraces().addAll( traces );
            return res;
        }
    }
    
    /**
     * Writes a trace as ROLE plus a LOCS array, each location passed on to the registered
     * LocationSerializer.
     */
    private static class TraceSerializer extends StdSerializer<RoleTraceInfo> {
        private static final long serialVersionUID = 4101248839996482574L;

        protected TraceSerializer( Class<RoleTraceInfo> t ) {
            super( t );
        }
        
        @Override
        public void serialize( RoleTraceInfo trace, JsonGenerator gen, SerializerProvider provider ) throws IOException {
            gen.writeStartObject();
            gen.writeStringField( Token.ROLE.name(), trace.getRole() );
            gen.writeArrayFieldStart( Token.LOCS.name() );
            for( LocInfo locInfo : trace.getLocations() ) {
                gen.writeObject( locInfo );
            }
            gen.writeEndArray();
            gen.writeEndObject();
        }
    }  
    
    private static class TraceDeserializer extends StdDeserializer<RoleTraceInfo> {
        private static final long serialVersionUID = 5385339564998710028L;

        protected TraceDeserializer( Class<?> vc ) {
            super( vc );
        }

        @Override
        public RoleTraceInfo deserialize( JsonParser parser, DeserializationContext ctx ) throws IOException {
            // A missing ROLE or LOCS key passes null for it to the RoleTraceInfo constructor.
            String role = null;
            List<LocInfo> locs = null;
            JsonToken t;
            while( ( t = parser.nextToken() ) != JsonToken.END_OBJECT ) {
                if( JsonToken.FIELD_NAME.equals( t ) ) {
                    String fieldName = parser.getCurrentName();
                    t = parser.nextToken();
                    switch( Token.valueOf( fieldName ) ) {
                        case ROLE:
                            role = parser.getValueAsString();
                            break;
                        case LOCS:
                            // As with traces, the array is consumed up to END_ARRAY, each element
                            // going through LocationDeserializer.
                            locs = parser.readValueAs(
                                new TypeReference<ArrayList<LocInfo>>(){} );
                            break;
                        default:
                            throw new JsonParseException( parser, "Unexpected token during RoleTraceInfo deserializing" );
                    }
                }
            }
            return new RoleTraceInfo( role, locs );
        }
    }
    
    /**
     * Keys of the JSON form: serializers write name(), and deserializers map a key back with
     * valueOf, so renaming a constant changes the format and stops files written before the rename
     * from being read.
     */
    private static enum Token {
        PROJ_NAME( "projectName" ),
        PROJ_DIR( "projectSrcDir" ),
        WARNS( "warnings" ),
        WARN_ID("id"),
        WARN_CLASS("warnClass"),
        TAGS("tags"),
        MTID("mtid"),
        FILE("file"),
        LINE("line"),
        COL("col"),
        FUNC("function"),
        DETAILS("details"),
        MSG("msg"),
        STATUS("status"),
        COMMENT("comment"),
        LANG("lang"),
        TOOL("tool"),
        TRACES("traces"),
        ROLE("role"),
        LOCS("locations"),
        IS_SPEC("spec"),
        INFO("info");
        
        private final String svResName;

        private Token( final String name ) {
            svResName = name;
        }
    }
    
    private static class ProjResSerializer extends StdSerializer<ProjectResult> {
        private static final long serialVersionUID = 6376242063318487956L;

        protected ProjResSerializer( Class<ProjectResult> t ) {
            super( t );
        }

        @Override
        public void serialize( ProjectResult res, JsonGenerator gen, SerializerProvider serializerProvider ) throws IOException {
            gen.writeStartObject();
            gen.writeStringField( Token.PROJ_NAME.name(), res.getProjectName() );
            // The source directory is optional; when set, its canonical path is written, which
            // resolves the path against the file system and can throw IOException.
            if( res.getProjectSrcDir() != null ) {
                gen.writeStringField( Token.PROJ_DIR.name(), res.getProjectSrcDir().getCanonicalPath() );
            }
            // Warnings are written in the order the result's iterator yields them, each through
            // WarningSerializer.
            Iterator<Warning> it = res.warningIterator();
            gen.writeArrayFieldStart( Token.WARNS.name() );
            while( it.hasNext() ) {
                gen.writeObject( it.next() );
            }
            gen.writeEndArray();
            gen.writeEndObject();
        }
    }
    
    private static class ProjResDeserializer extends StdDeserializer<ProjectResult> {
        private static final long serialVersionUID = 8557850024685621118L;

        protected ProjResDeserializer( Class<?> vc ) {
            super( vc );
        }

        @Override
        public ProjectResult deserialize( JsonParser parser, DeserializationContext ctx ) throws IOException {
            String projectName = null;
            File projectSrcDir = null;
            // Any key left out stays null and is passed as null to the ProjectResult constructor.
            Set<Warning> warnings = null;
            JsonToken t;
            while( ( t = parser.nextToken() ) != JsonToken.END_OBJECT ) {
                if( JsonToken.FIELD_NAME.equals( t ) ) {
                    String fieldName = parser.getCurrentName();
                    t = parser.nextToken();
                    switch( Token.valueOf( fieldName ) ) {
                        case PROJ_NAME:
                            projectName = parser.getValueAsString();
                            break;
                        case PROJ_DIR:
                            // The path is wrapped in a File as written; it was already made
                            // canonical on the way out.
                            projectSrcDir = new File( parser.getValueAsString() );
                            break;
                        case WARNS:
                            // Read into a HashSet, so warnings equal under Warning's equals
                            // collapse into one and the order in the file is not kept.
                            warnings =
                                parser.readValueAs( new TypeReference<HashSet<Warning>>(){} );
                            break;
                        default:
                            throw new JsonParseException( parser, "Unexpected token during ProjectResult deserializing" );
                    }
                }
            }
            return new ProjectResult( projectName, projectSrcDir, warnings );
        }
    }
    
    /**
     * Writes a location either in the full form or, for --compact, as one block of raw text; both
     * use the same keys, so LocationDeserializer reads either.
     */
    private static class LocationSerializer extends StdSerializer<LocInfo> {
        private static final long serialVersionUID = 5347099832354773928L;

        /**
         * Set once from the --compact option when the module is built, and used for every
         * location.
         */
        private final boolean isCompact;

        protected LocationSerializer( Class<LocInfo> t, boolean isCompact ) {
            super( t );
            this.isCompact = isCompact;
        }

        @Override
        public void serialize( LocInfo loc, JsonGenerator gen, SerializerProvider provider ) throws IOException {
            gen.writeStartObject();
            if( isCompact ) {
                // writeRaw puts the text between the braces as is, so the generator's indentation
                // does not reach these fields and the location prints on one line; the text must
                // already be valid JSON fields, which is why createShortLocInfo escapes its
                // strings.
                gen.writeRaw( createShortLocInfo( loc ) );
            } else {
                gen.writeStringField( Token.FILE.name(), loc.getFile() );
                gen.writeNumberField( Token.LINE.name(), loc.getLine() );
                gen.writeNumberField( Token.COL.name(), loc.getCol() );
                gen.writeBooleanField( Token.IS_SPEC.name(), loc.isSpec() );
                gen.writeStringField( Token.INFO.name(), loc.getInfo() );
            }
            gen.writeEndObject();
        }
        
        /**
         * Builds the field list with the same keys as the full form, so LocationDeserializer reads
         * both. For file a.c, line 12, col 3, spec false and info x it gives: "FILE" : "a.c",
         * "LINE" : 12, "COL" : 3, "IS_SPEC" : false, "INFO" : "x". The strings get JSON
         * escaping, and a null file or info appears as a JSON null.
         */
        private static String createShortLocInfo( final LocInfo locInfo ) {
            StringBuilder sb = new StringBuilder();
            
            sb.append( new StringBuilder( " \"" ).append( Token.FILE.name() ).append( "\" : " ).toString() );
            sb.append( quoteJson( locInfo.getFile() ) );
            sb.append( new StringBuilder( ", \"" ).append( Token.LINE.name() ).append( "\" : " ).toString() );
            sb.append( locInfo.getLine() );
            sb.append( new StringBuilder( ", \"" ).append( Token.COL.name() ).append( "\" : " ).toString() );
            sb.append( locInfo.getCol() );
            sb.append( new StringBuilder( ", \"" ).append( Token.IS_SPEC.name() ).append( "\" : " ).toString() );
            sb.append( locInfo.isSpec() );
            sb.append( new StringBuilder( ", \"" ).append( Token.INFO.name() ).append( "\" : " ).toString() );
            sb.append( quoteJson( locInfo.getInfo() ) );
            
            return sb.toString();
        }

        /**
         * Gives the bare word null for a null string, otherwise the escaped text in double quotes;
         * for input a"b the result is the six characters "a\"b".
         */
        private static String quoteJson( final String s ) {
            if( s == null ) {
                return "null";
            }
            return new StringBuilder( "\"" ).append( JsonStringEncoder.getInstance().quoteAsString( s ) ).append( "\"" ).toString();
        }
    }
    
    private static class LocationDeserializer extends StdDeserializer<LocInfo> {
        private static final long serialVersionUID = 8699840175153037285L;

        protected LocationDeserializer( Class<?> vc ) {
            super( vc );
        }

        @Override
        public LocInfo deserialize( JsonParser parser, DeserializationContext ctx ) throws IOException {
            // Defaults for missing keys: line and col -1, file and info null, and spec true, so a
            // location without IS_SPEC reads back as spec.
            String file = null;
            int line = -1;
            boolean isSpec = true;
            String info =  null;
            int col = -1;
            
            JsonToken t;
            while( ( t = parser.nextToken() ) != JsonToken.END_OBJECT ) {
                if( JsonToken.FIELD_NAME.equals( t ) ) {
                    String fieldName = parser.getCurrentName();
                    t = parser.nextToken();
                    switch( Token.valueOf( fieldName ) ) {
                        case FILE:
                            file = parser.getValueAsString();
                            break;
                        case LINE:
                            line = parser.getValueAsInt();
                            break;
                        case COL:
                            col = parser.getValueAsInt();
                            break;
                        case IS_SPEC:
                            isSpec = parser.getValueAsBoolean();
                            break;
                        case INFO:
                            info = parser.getValueAsString();
                            break;
                        default:
                            throw new JsonParseException( parser, "Unexpected token during LocInfo deserializing" );
                    }
                }
            }
            // The result is a LocInfo2 whatever LocInfo type was serialized.
            return new LocInfo2( file, line, col, isSpec, info );
        }
    }

    /**
     * Holds the parsed options as public fields; the anonymous handlers set them while
     * parseCmdLine runs, and main reads them afterwards.
     */
    private static class SvRes2JsonOpts extends CommandLineInterface {
        /**
         * Empty means no input given yet; both the free option handler and main test for that.
         */
        public String inFileName = "";
        /**
         * Empty selects standard output in createOutputStream.
         */
        public String outFileName = "";
        public boolean compactTraces = false;
        public boolean backward = false;
        
        public SvRes2JsonOpts() {
            super( 100, 30, "svres2json [options] FILENAME",
                    "svres2json is a converter from Svace results format to JSON format and vice versa." );
            
            addFreeHelpItem( "FILENAME", "path to the file to be converted" );
            
            addHelp( System.out, lists( "-h", "-help", "--help" ) );
            
            add1Arg( lists( "-o", "--out" ), "OUT_FILENAME",
                    "path to the file where converted results will be stored. "
                    + "If this option is not used, stdout will be used for this purpose",
                new OneArgOption(){
                    @Override
                    public void apply( String arg ) {
                        outFileName = arg;
                    }                    
                }
            );
            
            // Only affects forward mode, since the backward module has no serializers.
            add0Arg( lists( "--compact" ), "dump traces in compact format",
                new ZeroArgOption(){
                    @Override
                    public void apply() {
                        compactTraces = true;
                    }                    
                }
            );
            
            // Switches to JSON-to-Svace conversion; the input must then be JSON with the keys and
            // nesting the serializers produce.
            add0Arg( lists( "-b", "--backward" ), "turn the backward mode on. "
                    + "In this mode an input file must be in JSON format",
                    new ZeroArgOption(){
                    @Override
                    public void apply() {
                        backward = true;
                    }                    
                }
            );
            
            // Positional arguments land here: the first becomes the input file, and any second one
            // prints help to stderr and ends the process with status -1.
            addFreeOption(
                    new OneArgOption(){
                        @Override
                        public void apply( String arg ) {
                            if( inFileName.isEmpty() ) {
                                inFileName = arg;
                            }
                            else {
                                System.err.println( "Problem: wrong format of the command. Exit." );
                                printHelp( System.err );
                                System.exit( -1 );
                            }
                        }
                    }
            );
        }        
    }
    
    /**
     * Registers only deserializers in backward mode and only serializers otherwise, since each run
     * goes one way; the compact flag reaches only LocationSerializer.
     */
    private static SimpleModule createMapperModule( final SvRes2JsonOpts opts ) {
        SimpleModule module;
        if( opts.backward ) {
            ProjResDeserializer projDeserializer =
                new ProjResDeserializer( ProjectResult.class );
            WarningDeserializer warnDeserializer =
                new WarningDeserializer( Warning.class );
            TraceDeserializer traceDeserializer =
                new TraceDeserializer( RoleTraceInfo.class );
            LocationDeserializer locDeserializer =
                new LocationDeserializer( LocInfo.class );
            
            module = new SimpleModule( "ProjectResultDeserializer" );
            module.addDeserializer( ProjectResult.class, projDeserializer );
            module.addDeserializer( Warning.class, warnDeserializer );
            module.addDeserializer( RoleTraceInfo.class, traceDeserializer );
            module.addDeserializer( LocInfo.class, locDeserializer );
        } else {
            ProjResSerializer projSerializer =
                new ProjResSerializer( ProjectResult.class );
            WarningSerializer warnSerializer =
                new WarningSerializer( Warning.class );
            TraceSerializer traceSerializer =
                new TraceSerializer( RoleTraceInfo.class );
            LocationSerializer locationSerializer =
                new LocationSerializer( LocInfo.class, opts.compactTraces );
            
            module = new SimpleModule( "ProjectResultSerializer" );
            module.addSerializer( ProjectResult.class, projSerializer );
            module.addSerializer( Warning.class, warnSerializer );
            module.addSerializer( RoleTraceInfo.class, traceSerializer );
            module.addSerializer( LocInfo.class, locationSerializer );
        }
        return module;
    }
    
    /**
     * Returns standard output when no -o was given, otherwise a buffered stream to the named file,
     * which FileOutputStream creates or truncates; a path that cannot be opened throws
     * FileNotFoundException.
     */
    private static OutputStream createOutputStream( final SvRes2JsonOpts opts ) throws FileNotFoundException {
        if( opts.outFileName.isEmpty() ) {
            return System.out;
        } else {
            return new BufferedOutputStream( new FileOutputStream( opts.outFileName ) );
        }
    }
    
    public static void main( String[] args ) {
        SvRes2JsonOpts opts = new SvRes2JsonOpts();
        
        // parseCmdLine runs the option handlers above; on false the process exits with status -1.
        boolean ok = opts.parseCmdLine( args );
        if( !ok ) {
            System.exit( -1 );
        }
                
        // No positional argument was given, so there is nothing to convert.
        if( opts.inFileName.isEmpty() ) {
            System.err.println( "Problem: wrong format of the command. Exit." );
            opts.printHelp( System.err );
            System.exit( -1 );
        }
                        
        // Declared before the try so the finally block can close it.
        OutputStream out = null;
        try {
            SimpleModule module = createMapperModule( opts );
            ObjectMapper mapper = new ObjectMapper();
            mapper.registerModule( module );
            
            out = createOutputStream( opts );
            if( opts.backward ) {
                // Backward mode: the mapper parses the file with ProjResDeserializer at the root,
                // and the result is written in Svace format.
                ProjectResult res = mapper.readValue( new File( opts.inFileName ), ProjectResult.class );
                
                SvResHelpers.writeSingleSvres( out, res );
            } else {
                // Forward mode: reads the Svace result and writes it as indented JSON through the
                // registered serializers.
                ProjectResult inResults = SvResHelpers.readSingleSvRes( new File( opts.inFileName ) );
                ObjectWriter writer = mapper.writer( SerializationFeature.INDENT_OUTPUT );
                writer.writeValue( out, inResults );
            }
        }  catch( JsonProcessingException e ) {
            // JsonProcessingException extends IOException, so this catch must come before the
            // IOException one; the message blames the input in backward mode and the JSON writing
            // otherwise.
            String problem = "Problem: can't ";
            if( opts.backward ) {
                problem += "read input file. Please check if it matches the schema.";
            } else {
                problem += "write output file. Please report to developers.";
            }
            System.err.println( problem );
            System.exit( -1 );
        } catch( ClassNotFoundException | IOException e ) {
            // ClassNotFoundException is checked, so one of the calls in the try declares it; it
            // and other I/O errors are reported by their message alone.
            System.err.println( new StringBuilder( "Problem: " ).append( e.getMessage() ).toString() );
            System.exit( -1 );
        } finally {
            // Standard output is left open; a file stream is closed here, which also flushes its
            // buffer. System.exit in the catch blocks ends the process without running this
            // finally block.
            if( null != out && System.out != out ) {
                try {
                    out.close();
                } catch( IOException e ) {
                    System.err.println( new StringBuilder( "Problem: " ).append( e.getMessage() ).toString() );
                    System.exit( -1 );
                }
            }
        }
    }
}
