/*
 * Serves markup queries for schema versions 1 to 3 through prepared statements that are created
 * once per connection and reused on every call. File queries return the tokens of one file path.
 * Group queries return the tokens of one token group with their file path and hash. Both build
 * their SvaceCodeToken lists through processQuery.
 */
package ru.lanbetor.svace.projectdir.dxr.provider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import ru.lanbetor.svace.projectdir.api.SvaceCodeToken;
import ru.lanbetor.svace.projectdir.dxr.parser.DXRBinaryParser;

class DriverV123 extends DXRVersionnedDriver {
	private final PreparedStatement getTokensForCode;
	private final PreparedStatement getTokensForCodeConditional;
	private final PreparedStatement getDefinition;
	private final PreparedStatement getDeclaration;
	private final PreparedStatement getUsage;
	private final PreparedStatement getSLOC;

	public DriverV123(Connection conn,int version) throws SQLException {
		// Only version 2 adds the is_under_macro=0 filter, so versions 1 and 3 also return tokens
		// under macros.
		getTokensForCode=conn.prepareStatement("SELECT loc_line, loc_offset, loc_length, token_group, token_type FROM file_data JOIN token_data ON file_id=loc_file WHERE file_path=?"+(version==2? " AND is_under_macro=0" : ""));
		getTokensForCodeConditional=conn.prepareStatement("SELECT loc_line, loc_offset, loc_length, token_group, token_type FROM file_data LEFT JOIN token_data ON file_id=loc_file WHERE file_path=? AND loc_line BETWEEN ? AND ?"+(version==2? " AND is_under_macro=0" : ""));
		getDefinition=conn.prepareStatement("SELECT loc_line, loc_offset, loc_length, token_group, token_type, file_path, file_hash FROM token_data LEFT JOIN file_data ON file_id=loc_file WHERE token_group=? AND is_definition=1");
		getDeclaration=conn.prepareStatement("SELECT loc_line, loc_offset, loc_length, token_group, token_type, file_path, file_hash  FROM token_data LEFT JOIN file_data ON file_id=loc_file WHERE token_group=? AND is_declaration=1");
		getUsage=conn.prepareStatement("SELECT loc_line, loc_offset, loc_length, token_group, token_type, file_path, file_hash  FROM token_data LEFT JOIN file_data ON file_id=loc_file WHERE token_group=?");
		// Before version 3 the line count is the number of distinct file and line pairs that hold
		// any token; version 3 reads a precomputed sloc value from meta_data.
		if (version<3) {
			getSLOC=conn.prepareStatement("SELECT COUNT(*) FROM (SELECT DISTINCT loc_file, loc_line FROM token_data);");
		} else {
			getSLOC=conn.prepareStatement("SELECT value FROM meta_data WHERE name='sloc';");
		}
	}

	@Override
	public LinkedList<SvaceCodeToken> getTokenMeta(long group, DXRDataProvider.RequestType requestType, String snapshot) throws DXRException {
		PreparedStatement query;
		switch (requestType) {
			case DECLARATION: query=getDeclaration; break;
			case DEFINITION: query=getDefinition; break;
			// USAGE takes the default branch and gets every token of the group, with no definition
			// or declaration flag.
			default: query=getUsage;
		}

		try {
			query.setLong(1,group);
			return processQuery(query,false,null,null,snapshot);
		} catch (SQLException e) {
			throw new DXRException("DB access error: "+e.getMessage(),e);
		}
	}

	private static LinkedList<SvaceCodeToken> processQuery(PreparedStatement request,boolean useStaticFile,String staticFile,String staticHash,String snapshot) throws SQLException {
		LinkedList<SvaceCodeToken> result=new LinkedList<>();
		try (ResultSet data=request.executeQuery()) {
			while (data.next()) {
				int line=data.getInt(1);
				int offset=data.getInt(2);
				int length=data.getInt(3);
				long group=data.getLong(4);
				// The stored byte is used as an index into TokenType.values(), so the enum order
				// must match the numbers in the database.
				DXRBinaryParser.TokenType type=DXRBinaryParser.TokenType.values()[data.getByte(5)];
				// File queries select no path or hash columns, so the caller's file is used and
				// the hash is null.
				String file=useStaticFile? staticFile : data.getString(6);
				String hash=useStaticFile? staticHash : data.getString(7);

				result.add(new SvaceCodeToken(line,offset,length,group,type,file,hash,snapshot));
			}
		}

		return result;
	}

	@Override
	public List<SvaceCodeToken> getTokenList(String file, int startLine, int endLine,String snapshot) throws DXRException {
		try {
			PreparedStatement request;
			if (startLine<0 && endLine<0) request=getTokensForCode;
			else {
				request=getTokensForCodeConditional;
				request.setInt(2,startLine<0? 0 : startLine);
				request.setInt(3,endLine<0? Integer.MAX_VALUE : endLine);
			}

			request.setString(1,file);
			return processQuery(request,true,file,null,snapshot);
		} catch (SQLException e) {
			throw new DXRException("DB access error: "+e.getMessage(),e);
		}
	}

	@Override
	public long getSLOC() throws DXRException {
		ResultSet data=null;
		try {
			// An empty result gives 0, and the result set is closed in finally on every path.
			getSLOC.clearParameters();
			data=getSLOC.executeQuery();
			if (data.next()) return data.getLong(1);
			else return 0;
		} catch (SQLException e) {
			throw new DXRException("DB access error: "+e.getMessage(),e);
		} finally {
			if (data!=null) try {
				data.close();
			} catch (SQLException e1) {}
		}
	}
}
