/*
 * Parses a UTF-8 DXR CSV stream into DXRTokens and writes them out in a compact binary form. Each
 * row is a kind followed by name/value pairs. Tokens get their group id from the declaration
 * location through the inherited makeQualificator, so a declaration, its definition and references
 * to it share one id. Paths get ids local to this instance, and each newly seen declaration
 * location is kept by register. storeTo relies on both id ranges being dense from 0.
 */
package ru.lanbetor.svace.projectdir.dxr.parser;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TObjectIntProcedure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import ru.lanbetor.svace.log.SvLog;
import ru.lanbetor.svace.projectdir.api.ILogger;
import ru.lanbetor.svace.projectdir.dxr.parser.DXRBinaryParser.TokenType;
import ru.lanbetor.svace.projectdir.poolkernel.db.util.Serialization;

public class PackedDXRCSV extends IFileDefinitionListResolver {
    /**
     * Collects each row kind that addLineData does not recognize; being static, it is shared by
     * all instances.
     */
    public static Set<String> unknownTypes = new HashSet<String>();

    /**
     * Tokens in row order, which storeTo keeps.
     */
    private LinkedList<DXRToken> data = new LinkedList<DXRToken>();
    /**
     * Declaration locations keyed by group id; only register fills it, once per newly created id,
     * so the keys run from 0 without gaps.
     */
    private final TIntObjectHashMap<Qualificator> usedQualificators = new TIntObjectHashMap<Qualificator>();

    /**
     * Ids are separate from DXRFileIDGenerator's: each new path takes the next counter value,
     * starting at 0.
     */
    private int fileIDGen = 0;
    private final TObjectIntHashMap<String> mentionnedFiles = new TObjectIntHashMap<String>();

    /**
     * [fileID][(line<<34)+(line<<4)+offset]:qualificatorIndex
     */
    private final TIntObjectHashMap<TLongIntHashMap> definitions = new TIntObjectHashMap<TLongIntHashMap>();

    /**
     * A row that throws is logged with its index, counted from 0, and skipped, so one bad row does
     * not stop parsing. An IOException from reading ends the loop and goes only to the debug log,
     * keeping the tokens parsed so far.
     */
    public PackedDXRCSV(InputStream in, ILogger errLogger) {
        try {
            BufferedReader rdr = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            LinkedList<String> nextRow;
            int lineCounter = -1;
            while ((nextRow = CSVParser.tokenizeLine(rdr, errLogger)) != null) {
            	++lineCounter;
                try {
                    addLineData(nextRow, data);
                }
                catch (Exception e) {
                    errLogger.logError("Error on parsing line "+lineCounter+" "+nextRow.toString(), e);
                }
            }
        }
        catch(IOException e){
            SvLog.debug.println(e.getMessage());
        }
    }

    /**
     * Dumps file ids, per-file definition maps, registered locations and all tokens as text.
     */
    public String getDebugRepresentation() {
    	StringBuilder res = new StringBuilder();
        res.append("fileIDGen = ").append(this.fileIDGen).append('\n');
        res.append("mentionnedFiles:{\n");
        for (String file : mentionnedFiles.keySet()) {
        	res.append("  ").append(file).append(" = ").append(mentionnedFiles.get(file)).append('\n');
        }
        res.append("}\n\n");
        res.append("definitions:{\n");
        for (int id : this.definitions.keys()) {
        	res.append("  ").append(id).append(" = {\n");
        	TLongIntHashMap map = this.definitions.get(id);
        	for (long key : map.keys()) {
        		res.append("    ").append(key).append(" = ").append(map.get(key)).append('\n');
        	}
        	res.append("  }\n");
        }
        res.append("}\n\n");
        res.append("usedQualificators:{\n");
        for (int id : this.usedQualificators.keys()) {
        	res.append("  ").append(id).append(" = ").append(this.usedQualificators.get(id)).append('\n');
        }
        res.append("}\n\n");
        res.append("data:{\n");
        for (DXRToken t : this.data) {
        	res.append("  ").append(t).append('\n');
        }
        res.append("}\n");
        return res.toString();
    }

    /**
     * A null result for an unparsable location makes the process methods emit nothing for that
     * row.
     */
    private Qualificator getQualificatorID(String declloc) {
        FileLineOffset parsed = FileLineOffset.split(declloc);
        if (parsed == null) return null;

        return makeQualificator(getFileID(parsed.file), parsed.line, parsed.offset);
    }

    /**
     * A row must have odd size, the kind followed by pairs:
     * ["ref","kind","function","loc","a.c:3:1"] gives kind "ref" and two parameters. An even count
     * or a repeated name throws.
     */
    private void addLineData(LinkedList<String> data, Collection<DXRToken> collector) throws IOException {
        if (data.isEmpty()) return;
        if (data.size()%2 != 1){
            throw new IOException("Non-even number of parameters ("+data.size()+") on line: "+data.toString());
        }
        Map<String,String> params = new HashMap<String, String>();
        Iterator<String> it = data.iterator();
        String type = it.next();
        while (it.hasNext()){
            String name = it.next();
            String value = it.next();
            if (params.put(name,value) != null){
                throw new IOException("Duplicate parameter: "+name);
            }
        }

        if (type.equals("ref")){
            processReference(collector, params);
        }
        else if (type.equals("variable")){
            processDeclaration(collector, params, TokenType.VARIABLE, true);
        }
        else if (type.equals("function")){
            processDeclaration(collector, params, TokenType.FUNCTION, true);
        }
        else if (type.equals("macro")){
            processDeclaration(collector, params, TokenType.MACRO, true);
        }
        else if (type.equals("decldef")){
            processDeclDef(collector, params, TokenType.FUNCTION);
        }
        else if (type.equals("type") || type.equals("typedef")){
            processDeclaration(collector, params, TokenType.TYPE, true);
        }
        else {
            unknownTypes.add(type);
        }
    }

    /**
     * Emits up to two FUNCTION tokens grouped by declloc: a definition token at defloc when
     * present, then a declaration token at declloc. Length is the name's length, else extent end
     * minus start ("100:107" gives 7), else 1.
     */
    private void processDeclDef(Collection<DXRToken> collector, Map<String, String> params, TokenType type) throws IOException {
        String name = params.get("name");
        String qualname = params.get("qualname");
        int length;
        if (name != null) {
            length = name.length();
        }
        else {
            String ext = params.get("extent");
            if (ext != null) {
                String[] extloc = ext.split(":", 2);
                length = Integer.parseInt(extloc[1]) - Integer.valueOf(extloc[0]);
            }
            else {
                length = 1;
            }
        }
        // Checked before any Location is built, so an unparsable declloc skips the row instead of
        // failing inside Location.
        Qualificator qual = getQualificatorID(params.get("declloc"));
        if (qual == null) return;
        Location declarationLoc = new Location(params.get("declloc"), this);
        String defloc = params.get("defloc");
        if (defloc != null) {
            Location definitionLoc = new Location(defloc, this);
            addData(collector, qual, type, false, true, definitionLoc.file, definitionLoc.line, definitionLoc.offset, length, -1, DXRToken.makeNameHash(qualname));
        }
        addData(collector, qual, type, true, false, declarationLoc.file, declarationLoc.line, declarationLoc.offset, length, -1, DXRToken.makeNameHash(qualname));
    }

    /**
     * The group comes from the token's own loc, so this starts the group that references with a
     * matching declloc join. Every caller passes true, so these tokens count as both declaration
     * and definition.
     */
    private void processDeclaration(Collection<DXRToken> collector, Map<String, String> params, TokenType type, boolean isDefinition) throws IOException {
        String locparam = params.get("loc");
        Qualificator qual = getQualificatorID(locparam);
        if (qual == null) return;
        Location loc = new Location(locparam, this);
        String qualname = params.get("qualname");
        String name = params.get("name");
        int length;
        if (name != null) {
            length = name.length();
        }
        else {
            String ext = params.get("extent");
            if (ext != null) {
                String[] extloc = ext.split(":", 2);
                length = Integer.parseInt(extloc[1]) - Integer.valueOf(extloc[0]);
            }
            else {
                length = 1;
            }
        }
        addData(collector, qual, type, true, isDefinition, loc.file, loc.line, loc.offset, length, -1, DXRToken.makeNameHash(qualname));
    }

    /**
     * Only macro, variable, function, type and typedef kinds produce a token; any other or missing
     * kind drops the row. The group comes from declloc while the token sits at loc.
     */
    private void processReference(Collection<DXRToken> collector, Map<String, String> params) throws IOException {
        String kind = params.get("kind");
        TokenType type;
        if (kind == null) {
            type = null;
        }
        else if (kind.equals("macro")) {
            type = TokenType.MACRO;
        }
        else if (kind.equals("variable")) {
            type = TokenType.VARIABLE;
        }
        else if (kind.equals("function")) {
            type = TokenType.FUNCTION;
        }
        else if (kind.equals("typedef") || kind.equals("type")) {
            type = TokenType.TYPE;
        }
        else {
            type = null;
        }
        if (type != null) {
            String declloc = params.get("declloc");
            Qualificator qual = getQualificatorID(declloc);
            if (qual == null) return;
            int absoluteOffset = -1;
            Location loc = new Location(params.get("loc"), this);
            String qualname = params.get("qualname");
            String name = params.get("name");
            int length;
            // Unlike the declaration paths, extent wins over name here and also sets
            // absoluteOffset: "340:346" gives absoluteOffset 340 and length 6.
            String ext = params.get("extent");
            if (ext != null) {
                String[] extloc = ext.split(":", 2);
                absoluteOffset = Integer.parseInt(extloc[0]);
                length = Integer.parseInt(extloc[1]) - absoluteOffset;
            }
            else if (name != null) {
                length = name.length();
            }
            else {
                length = 1;
            }
            addData(collector, qual, type, false, false, loc.file, loc.line, loc.offset, length, absoluteOffset, DXRToken.makeNameHash(qualname));
        }
    }

    private void addData(Collection<DXRToken> collector, Qualificator qualname, TokenType type, boolean isDeclaration, boolean isDefinition, int file, int line, int offset, int length, int absoluteOffset, int nameHash) throws IOException {
        // type is never null here, since processReference drops unknown kinds, which storeTo needs
        // for ordinal.
        DXRToken data = new DXRToken(qualname.id, type, isDeclaration, isDefinition, false, file, line, offset, absoluteOffset, length, nameHash);
        collector.add(data);
    }

	@Override
	public TLongIntHashMap getFileDefinitions(int fileID) {
		TLongIntHashMap result;
		// Creates each file's map on first use, so the resolver always gets a map it can add to.
		if ((result = this.definitions.get(fileID)) == null) {
			result = new TLongIntHashMap();
			this.definitions.put(fileID, result);
		}
		return result;
	}

    public int getFileID(String file) {
        // containsKey comes first because 0 is a valid id, so a plain get could not show whether
        // the path is known.
        if (this.mentionnedFiles.containsKey(file)) {
            return this.mentionnedFiles.get(file);
        }
        int fileID = this.fileIDGen++;
        this.mentionnedFiles.put(file, fileID);
        return fileID;
    }

    /**
     * makeQualificator calls this only when the location got a new id, so each id is stored once.
     */
    @Override
    protected void register(Qualificator result) {
    	this.usedQualificators.put(result.id, result);
    }

    /**
     * Layout: version byte 1, file count and paths in id order, qualificator count with file, line
     * and offset per id, then token count and eight ints per token.
     */
    public void storeTo(OutputStream out) throws IOException {
    	//serialization version:
    	out.write(new byte[]{1});
    	
    	//mentioned files
        final String[] fileSequence = new String[mentionnedFiles.size()];
        this.mentionnedFiles.forEachEntry(new TObjectIntProcedure<String>() {
            @Override
            public boolean execute(String path, int index) {
                // Dense ids from 0 put each path at its own index, leaving no slot null.
                fileSequence[index] = path;
                return true;
            }
        });
        Serialization.writeInt(this.mentionnedFiles.size(), out);
        for (String path : fileSequence) {
        	Serialization.writeString(path, out);
        }
        //qualificators
        final Qualificator[] qualSequence = new Qualificator[this.usedQualificators.size()];
        this.usedQualificators.forEachEntry(new TIntObjectProcedure<Qualificator>() {
            @Override
            public boolean execute(int ID, Qualificator data) {
                // The superclass counter hands out ids 0 to size-1, each registered once, so every
                // index is filled.
                qualSequence[ID] = data;
                return true;
            }
        });
        Serialization.writeInt(this.usedQualificators.size(), out);
        for (Qualificator qual : qualSequence) {
        	Serialization.writeInt(qual.file, out);
        	Serialization.writeInt(qual.line, out);
        	Serialization.writeInt(qual.offset, out);
        }
        //data
        Serialization.writeInt(this.data.size(), out);
        for (DXRToken token : this.data) {
            // 0x1 marks a declaration and 0x10 a definition; shifting left by 8 frees the low byte
            // for the type ordinal, so a function that is both gives 0x1100 plus FUNCTION's
            // ordinal.
            int tokenData = 0;
            if (token.isDeclaration) tokenData |= 0x1;
            if (token.isDefinition)  tokenData |= 0x10;
            tokenData <<= 8;
            tokenData += token.type.ordinal();
        	Serialization.writeInt(token.groupID, out);
        	Serialization.writeInt(token.file, out);
        	Serialization.writeInt(token.line, out);
        	Serialization.writeInt(token.offset, out);
        	Serialization.writeInt(token.absoluteOffset, out);
        	Serialization.writeInt(token.length, out);
        	Serialization.writeInt(token.nameHash, out);
        	Serialization.writeInt(tokenData, out);
        }
    	out.flush();
    }
}
