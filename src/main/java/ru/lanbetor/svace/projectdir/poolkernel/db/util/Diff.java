/*
 * Maps source lines of an original file to lines of a revised one and rates how well any pair of
 * lines matches. The constructor reads both streams into numbered lines and strips blanks and
 * comments. It cuts the text into instructions, diffs the two instruction lists as strings with
 * DiffUtils, and marks each instruction inside a delta as changed. It then builds two per-line
 * tables for each side: one with every instruction on the line, and one with only unchanged
 * instructions, renumbered in order. checkStrings reads these tables and the instruction lists,
 * while makeEqualDiff gives an instance without them that matches lines by equal number alone.
 */
package ru.lanbetor.svace.projectdir.poolkernel.db.util;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.lanbetor.svace.log.SvLog;
import difflib.Delta;
import difflib.DiffUtils;
import difflib.Patch;

/**
 * Generates mapping
 *
 */
public class Diff {

	/**
	 * Indexed by line number: for each line, the renumbered ids from fixNumbers of the unchanged
	 * instructions that have characters on it; the revised twin is built the same way, and an id
	 * present in both is what checkStrings scores 4.
	 */
	ArrayList<TIntHashSet> originalStringsInstructionsNumbers;
	ArrayList<TIntHashSet> revisedStringsInstructionsNumbers;

	/**
	 * Indexed by line number like the fields above, but holding raw indices into
	 * originalInstructions and revisedInstructions for every instruction on the line, changed or
	 * not; checkStrings uses them for its text-equality fallback.
	 */
	ArrayList<TIntHashSet> allOriginalStringsInstructionsNumbers;
	ArrayList<TIntHashSet> allRevisedStringsInstructionsNumbers;

	/**
	 * Instruction lists of both files in source order; isInstructionsSame and the neighbour checks
	 * in checkStrings index them directly.
	 */
	ArrayList<Instruction> originalInstructions, revisedInstructions;
	
	/**
	 * Called only by makeEqualDiff; it leaves every field null, so the inherited checkStrings
	 * cannot run on such an instance.
	 */
	private Diff(){
		
	}

	public Diff( InputStream originalStream, InputStream revisedStream ){

		// One-slot out parameter through which readFile reports the line count; it is read right
		// after each call because the second call overwrites it.
		int[] size = new int[1];

		List<SourceLine> original = readFile( originalStream, size );
		int originalFileLength = size[0];

		List<SourceLine> revised = readFile( revisedStream, size );
		int revisedFileLength = size[0];

		// Blanks and comments outside literals and directives are gone from the instructions, so
		// the diff below ignores those formatting changes.
		originalInstructions = cleanAndSplit( original );
		revisedInstructions = cleanAndSplit( revised );

		final Patch patch = DiffUtils.diff( recreate( originalInstructions ), recreate( revisedInstructions ) );

		TIntHashSet originalToDelete = new TIntHashSet();
		TIntHashSet revisedToDelete = new TIntHashSet();


		// Collects the instruction indices covered by each delta. An INSERT has no original part
		// and a DELETE no revised part; the MAX_VALUE start with quantity 0 makes that side's loop
		// run zero times. Example: a CHANGE at original position 4 with 2 lines and revised
		// position 5 with 3 lines marks original 4 and 5 and revised 5, 6 and 7.
		for( Delta delta: patch.getDeltas() ){

			int deletePosition = Integer.MAX_VALUE;
			int insertPosition = Integer.MAX_VALUE;
			int deleteQuantity = 0;
			int insertQuantity = 0;

			if( delta.getType() != Delta.TYPE.INSERT ){
				deletePosition = delta.getOriginal().getPosition();
				deleteQuantity = delta.getOriginal().getLines().size();
			}

			if( delta.getType() != Delta.TYPE.DELETE ){
				insertPosition = delta.getRevised().getPosition();
				insertQuantity = delta.getRevised().getLines().size();
			}

			for( int i = deletePosition; i < deletePosition + deleteQuantity; i++ ){
				originalToDelete.add( i );
			}

			for( int i = insertPosition; i < insertPosition + insertQuantity; i++ ){
				revisedToDelete.add( i );
			}
		}

		// The unfiltered tables keep raw instruction indices and are not renumbered, because
		// isInstructionsSame uses them to index the instruction lists.
		allOriginalStringsInstructionsNumbers = generateMapping( originalInstructions, new TIntHashSet(), originalFileLength );
		allRevisedStringsInstructionsNumbers = generateMapping( revisedInstructions, new TIntHashSet(), revisedFileLength );

		// These tables drop every instruction marked above, so only instructions the diff left
		// unchanged remain before renumbering.
		originalStringsInstructionsNumbers = generateMapping( originalInstructions, originalToDelete, originalFileLength );
		revisedStringsInstructionsNumbers = generateMapping( revisedInstructions, revisedToDelete, revisedFileLength );

		originalStringsInstructionsNumbers = fixNumbers( originalStringsInstructionsNumbers );
		revisedStringsInstructionsNumbers = fixNumbers( revisedStringsInstructionsNumbers );
	}

	/**
	 * Compares instruction texts character by character; the first index is into the original
	 * list, the second into the revised one.
	 */
	private Boolean isInstructionsSame( Integer instr1, Integer instr2 ){
		return Arrays.equals( originalInstructions.get( instr1 ).data, revisedInstructions.get( instr2 ).data );
	}


	/**
	 * Rates how well two lines match: 4 if they share an unchanged instruction,
	 * 3, 2 or 1 if an equal instruction is found with both, one or no equal
	 * neighbours, 0 otherwise.
	 */
	public int checkStrings( int originalString, int revisedString ){
		if( originalString >= originalStringsInstructionsNumbers.size() || originalString <= 0 ) return 0;
		if( revisedString >= revisedStringsInstructionsNumbers.size() || revisedString <= 0 ) return 0;

		TIntHashSet originalStringInstructionsNumbers = originalStringsInstructionsNumbers.get( originalString );
		TIntHashSet revisedStringInstructionsNumbers = revisedStringsInstructionsNumbers.get( revisedString );
		int result = 0;

		// Score 4: some unchanged instruction on the original line carries the same renumbered id
		// as one on the revised line.
		TIntIterator iter = originalStringInstructionsNumbers.iterator();
		while( iter.hasNext() ){
			if( revisedStringInstructionsNumbers.contains( iter.next() ) ) {
				result = 4;
				break;
			}
		}
			

		if (result != 0)
			return result;
		
		// Fallback over all instructions of the two lines, changed ones included: any pair with
		// equal text scores at least 1, and equal neighbouring instructions before and after raise
		// it to 2 or 3.
		TIntHashSet someOriginalInstructions = allOriginalStringsInstructionsNumbers.get( originalString );
		TIntHashSet someRevisedInstructions = allRevisedStringsInstructionsNumbers.get( revisedString );
			
		iter = someOriginalInstructions.iterator();
		while( iter.hasNext() ){
			int instr1 = iter.next();
			TIntIterator iter2 = someRevisedInstructions.iterator();
			while( iter2.hasNext() ){
				int instr2 = iter2.next();
				if( isInstructionsSame( instr1, instr2 ) ){
					result = Math.max( 1, result );
					Boolean previous = false;
					// Neighbours are compared only when both indices have one; an instruction at
					// the start or end of either list counts as having an unequal neighbour on
					// that side.
					if( instr1 != 0 && instr2 != 0 ){
						previous =  isInstructionsSame( instr1 - 1, instr2 - 1 );
					}

					Boolean next = false;
					if( instr1 != originalInstructions.size() - 1 && instr2 != revisedInstructions.size() - 1 ) {
						next = isInstructionsSame( instr1 + 1, instr2 + 1 );
					}
					if( previous || next ){
						result = Math.max( 2, result );
					}
					if( previous && next ){
						result = Math.max( 3, result );
						// 3 is the highest this loop can give, so the inner search stops and the
						// check below ends the outer loop too.
						break;
					}
				}
			}
			if (result == 3) break;
		}

		SvLog.debug.println( originalString + " " + revisedString + ": " + result );
		return result;
	}

	/**
	 * Reads with the platform default charset, numbering lines from 1 and appending '\n' to each,
	 * which the comment and directive states of cleanAndSplit use to find a line end. The count
	 * goes into size[0]; an empty stream gives an empty list and 0. The reader is closed even when
	 * reading fails, and an IOException is rethrown unchecked.
	 */
	private List<SourceLine> readFile( InputStream fileStream, int[] size ){
		List<SourceLine> result = new ArrayList<SourceLine>();
		BufferedReader in;
		int i = 1;

		try {
			in = new BufferedReader( new InputStreamReader( fileStream ) );

			String s;

			try {
				while ((s = in.readLine()) != null)
				{
					char[] line = new char[s.length() + 1];
					System.arraycopy( s.toCharArray(), 0, line, 0, line.length - 1 );
					line[line.length - 1] = '\n';
					result.add( new SourceLine( line, i++ ) );
				}

			} finally {
				in.close();
			}

		} catch (IOException e) {
			throw new RuntimeException( e );  // rethrow as unchecked
		}

		size[0] = i - 1;
		return result;
	}



	/**
	 * States of the scanner in cleanAndSplit; the state carries over from line to line, so a block
	 * comment, a literal or a directive continued with a backslash can span several lines.
	 */
	enum State{
		free,
		slash,
		string,
		backSlashWithinString,
		character,
		backSlashWithinCharacter,
		slashStarComment,
		starWithinSlashStarComment,
		lineSkipper,
		withinDirective,
		backSlashWithinDirective,
	}

	/**
	 * Splits the source into instructions ending at ';', '{', '}' or at the end
	 * of a preprocessor directive, dropping whitespace and comments.
	 */
	private ArrayList<Instruction> cleanAndSplit( List<SourceLine> data ){
		// t buffers the current instruction's characters with idx as the fill count, and onLines
		// collects the number of each line that contributed a character to it.
		ArrayList<Instruction> result = new ArrayList<Instruction>();
		char[] t = new char[10];
		int idx = 0;
		TIntHashSet onLines = new TIntHashSet();
		State state = State.free;

		for (SourceLine sourceLine: data) {
			boolean addStrNumber = true;
			int n = sourceLine.number;
			// Reset on every line and cleared by any non-blank character, so a '#' counts as a
			// directive start only when just blanks precede it on its line.
			boolean firstSymbolInLine = true;
			for (char c : sourceLine.data) {
				switch ( state ){
					case free:
							switch ( c ){
								case ';':
								case '{':
								case '}':
									// Terminators are stored in the instruction and close it at
									// once; the buffer is trimmed to idx so the stored text has no
									// unused slots.
									t[idx++] = c;
									if( addStrNumber ){
										onLines.add( n );
									}
									firstSymbolInLine = false;

									if (idx != t.length) {
										char[] newt = new char[idx];
										System.arraycopy( t, 0, newt, 0, idx );
										t = newt;
									}

									if (t.length != 0) {
										result.add(new Instruction(t, onLines ) );
									}

									t = new char[10];
									idx = 0;
									onLines = new TIntHashSet();
									addStrNumber = true;
									continue;

								case '#':
									// A '#' starts a directive only as the first non-blank on its
									// line and when no instruction text is pending; otherwise the
									// break lets it fall through to the ordinary copy below.
									if ( firstSymbolInLine && onLines.isEmpty()) {
										firstSymbolInLine = false;
										state = State.withinDirective;
										t[idx++] = c;
										onLines.add( n );
										if (idx == t.length) {
											t = increaseSize( t );
										}
										continue;
									}
									break;

								// Blanks outside literals and directives are dropped entirely, so
								// "int a" and "inta" give the same instruction text.
								case '\t':
								case '\n':
								case ' ':
									continue;

								// The slash is held back until the next character shows whether it
								// opens a comment.
								case '/':
									firstSymbolInLine = false;
									state = State.slash;
									continue;

								case '\'':
									firstSymbolInLine = false;
									state = State.character;
									t[idx++] = c;
									if( addStrNumber ){
										onLines.add( n );
									}
									if (idx == t.length) {
										t = increaseSize( t );
									}
									continue;

								case '"':
									firstSymbolInLine = false;
									state = State.string;
									t[idx++] = c;
									if( addStrNumber ){
										onLines.add( n );
									}
									if (idx == t.length) {
										t = increaseSize( t );
									}
									continue;
							}
						firstSymbolInLine = false;
						t[idx++] = c;
						if( addStrNumber ){
							onLines.add( n );
						}
						// Growing right after a write whenever the buffer fills keeps at least one
						// free slot, so the next t[idx++] cannot overflow; the terminator write
						// above skips this because the buffer is replaced right after.
						if (idx == t.length) {
							t = increaseSize( t );
						}
						continue;

					case character:

						// Inside a character literal every character, blanks included, is copied;
						// only an unescaped quote returns to free.
						switch( c ){
							case '\'':
								state = State.free;
								t[idx++] = c;
								if( addStrNumber ){
									onLines.add( n );
								}
								if (idx == t.length) {
									t = increaseSize( t );
								}
								continue;

							case '\\':
								state = State.backSlashWithinCharacter;
								t[idx++] = c;
								if( addStrNumber ){
									onLines.add( n );
								}
								if (idx == t.length) {
									t = increaseSize( t );
								}
								continue;
						}
						t[idx++] = c;
						if( addStrNumber ){
							onLines.add( n );
						}
						if (idx == t.length) {
							t = increaseSize( t );
						}
						continue;

					// The escaped character is copied without being examined, so an escaped quote
					// does not close the literal.
					case backSlashWithinCharacter:
						state = State.character;
						t[idx++] = c;
						if( addStrNumber ){
							onLines.add( n );
						}
						if (idx == t.length) {
							t = increaseSize( t );
						}
						continue;

					case backSlashWithinString:
						state = State.string;
						t[idx++] = c;
						if( addStrNumber ){
							onLines.add( n );
						}
						if (idx == t.length) {
							t = increaseSize( t );
						}
						continue;

					case slash:
						// Both comment forms are dropped without storing anything. Otherwise the
						// held '/' is stored; a following blank is discarded, and any other
						// character is copied as is without being examined in the free state, so a
						// terminator or quote right after '/' does not end an instruction or start
						// a literal.
						switch( c ){
							case '/':
								state = State.lineSkipper;
								continue;
							case '*':
								state = State.slashStarComment;
								continue;
							case '\t':
							case '\n':
							case ' ':							
								state = State.free;
								t[idx++] = '/';
								if( addStrNumber ){
									onLines.add( n );
								}
								if (idx == t.length) {
									t = increaseSize( t );
								}
								continue;
							}
						state = State.free;
						t[idx++] = '/';
						if( addStrNumber ){
							onLines.add( n );
						}
						if (idx == t.length) {
							t = increaseSize( t );
						}
						t[idx++] = c;
						if( addStrNumber ){
							onLines.add( n );
						}
						if (idx == t.length) {
							t = increaseSize( t );
						}
						continue;

					// A line comment lasts up to the '\n' that readFile appended.
					case lineSkipper:
						switch( c ){
							case '\n':
								state = State.free;
								continue;
						}
						state = State.lineSkipper;
						continue;

					case slashStarComment:
						switch( c ){
							case '*':
								state = State.starWithinSlashStarComment;
								continue;
						}
						continue;

					// Directive text keeps its blanks and is closed as one instruction at the end
					// of its line, with no terminator character needed.
					case withinDirective:
						switch( c )	{
							case '\\':
								state = State.backSlashWithinDirective;
								continue;
							case '\n':
								state = State.free;

								if (idx != t.length) {
									char[] newt = new char[idx];
									System.arraycopy( t, 0, newt, 0, idx );
									t = newt;
								}

								if (t.length != 0) {
									result.add(new Instruction(t, onLines ) );
								}

								t = new char[10];
								idx = 0;
								onLines = new TIntHashSet();
								addStrNumber = true;
								continue;							
						}
						t[idx++] = c;
						if( addStrNumber ){
							onLines.add( n );
						}
						if (idx == t.length) {
							t = increaseSize( t );
						}
						continue;

					// A backslash right before the line end continues the directive on the next
					// line and neither character is stored; any other escaped character is stored
					// along with its backslash.
					case backSlashWithinDirective:
						switch( c ){
							case '\n':
								state = State.withinDirective;
								break;
							default:
								state = State.withinDirective;
								t[idx++] = '\\';
								if( addStrNumber ){
									onLines.add( n );
								}
								if (idx == t.length) {
									t = increaseSize( t );
								}
								t[idx++] = c;
								if( addStrNumber ){
									onLines.add( n );
								}
								if (idx == t.length) {
									t = increaseSize( t );
								}
								break;
						}
						continue;

					case starWithinSlashStarComment:
						switch( c ){
							case '/':
								state = State.free;
								continue;
							case '*':
								continue;
						}
						state = State.slashStarComment;
						continue;

					// String literals are copied whole, blanks included, with the same escape
					// handling as character literals.
					case string:
						switch( c ){
							case '\\':
								state = State.backSlashWithinString;
								t[idx++] = c;
								if( addStrNumber ){
									onLines.add( n );
								}
								if (idx == t.length) {
									t = increaseSize( t );
								}
								continue;
							case '"':
								state = State.free;
								t[idx++] = c;
								if( addStrNumber ){
									onLines.add( n );
								}
								if (idx == t.length) {
									t = increaseSize( t );
								}
								continue;
						}
						t[idx++] = c;
						if( addStrNumber ){
							onLines.add( n );
						}
						if (idx == t.length) {
							t = increaseSize( t );
						}
						continue;


				}

			}

		}

		// Text left after the last terminator is kept as a final instruction if any was collected.
		if (idx != t.length) {
			char[] newt = new char[idx];
			System.arraycopy( t, 0, newt, 0, idx );
			t = newt;
		}

		if (t.length != 0) {
			result.add(new Instruction(t, onLines ) );
		}

		return result;
	}


	/**
	 * Doubles the buffer, keeping the first t.length characters.
	 */
	private char[] increaseSize( char[] t ) {
		char[] newt = new char[t.length * 2];
		System.arraycopy( t, 0, newt, 0, t.length );
		return newt;
	}

	/**
	 * Turns each instruction into one string, so DiffUtils compares instructions as whole items
	 * where it would otherwise compare source lines.
	 */
	private List<String> recreate( List<Instruction> data ){
		List<String> result = new ArrayList<String>();

		for (Instruction instruction : data) {
			result.add( new String( instruction.data ) );
		}

		return result;
	}

	private ArrayList<TIntHashSet> generateMapping( List<Instruction> data, TIntHashSet notInclude, int size ) {

		ArrayList<TIntHashSet> result = new ArrayList<TIntHashSet>( size );

		for (int j = 0; j <= size; j ++) {
			result.add( new TIntHashSet() );
		}

		int i = 0;
		for (Instruction instruction : data) {
			if( !notInclude.contains( i ) ){
				TIntIterator iterator = instruction.lines.iterator();
				while ( iterator.hasNext() ){
					result.get( iterator.next() ).add( i );
				}
			}
			i++;
		}

		return result;
	}

	/**
	 * Replaces instruction indices with a running counter, walking lines in order and each set in
	 * its iteration order; the counter advances whenever the index read differs from the last one
	 * read, across line boundaries too. Example: lines {0}, {0}, {2} become {0}, {0}, {1}, so an
	 * instruction spanning lines keeps one number and gaps left by removed instructions close up.
	 */
	private ArrayList<TIntHashSet> fixNumbers( ArrayList<TIntHashSet> tofix ){
		int i = -1;
		int number;
		int previous = -1;

		ArrayList<TIntHashSet> fixed = new ArrayList<TIntHashSet>( tofix.size() );

		for( int j = 0; j < tofix.size(); j++ ){
			fixed.add( new TIntHashSet( ) );
			TIntHashSet set = tofix.get( j );
			TIntHashSet fixset = fixed.get( j );
			TIntIterator iter = set.iterator();
			while( iter.hasNext() ){
				number = iter.next();
				if( number != previous ){
					previous = number;
					i++;
				}
				fixset.add( i );
			}
		}
		return fixed;
	}


	/**
	 * One input line with its number from 1 and its characters, including the appended '\n'.
	 */
	static class SourceLine{
		public final int number;
		public final char[] data;
		public SourceLine( final char[] data, final int number ) {
			this.data = data;
			this.number = number;
		}
		
		public String toString(){
			return number + ": " + new String( data );
		}
	}

	/**
	 * A scanned instruction: its text without blanks and comments outside literals and directives,
	 * and the numbers of the lines it has characters on.
	 */
	static class Instruction{
		public final char[] data;
		public final TIntHashSet lines;
		
		public Instruction( final char[] data, final TIntHashSet lines ){
			this.data = data;
			this.lines = lines;
		}
		
		public String toString(){
			StringBuilder data = new StringBuilder();
			TIntIterator iterator = lines.iterator();
			while (iterator.hasNext()) {
				data.append( iterator.next() ).append(",");
			}
			data.setLength( data.length() - 1 );
			data.append(": ").append( this.data );
			return data.toString();
		}
	}
	
	/**
	 * Returns a Diff with no tables that rates a pair 4 when the two line numbers are equal and 0
	 * otherwise, treating both files as matching line for line.
	 */
	public static Diff makeEqualDiff(){
		return new Diff() {
			
			@Override
			public int checkStrings(int originalString, int revisedString) {
				if (originalString == revisedString)
					return 4;
				else
					return 0;
			}
		};
	}

}
