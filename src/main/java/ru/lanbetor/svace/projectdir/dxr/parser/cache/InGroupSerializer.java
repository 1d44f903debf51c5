/*
 * Converts integer sets to and from the byte records that TinyCache stores, four big-endian bytes
 * per element and no header, because TinyCache already records the length.
 */
package ru.lanbetor.svace.projectdir.dxr.parser.cache;

import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

import java.io.File;
import java.io.IOException;

public class InGroupSerializer extends TinyCache<TIntHashSet> {
	public InGroupSerializer(File cacheDir) throws IOException {
		super(new File(cacheDir,"qualgroups"));
	}

	@Override
	public byte[] write(TIntHashSet data) {
		// Each element takes four bytes, so the set {1, 2} becomes 8 bytes and an empty set
		// becomes an empty array.
		final byte[] result=new byte[4*data.size()];
		data.forEach(new TIntProcedure() {
			int offset=0;

			@Override
			public boolean execute(int data) {
				toByta(data,result,offset);
				offset+=4;

				return true;
			}
		});
		return result;
	}

	@Override
	public TIntHashSet read(byte[] data) {
		TIntHashSet result=new TIntHashSet();

		int offset=0;
		while (offset<data.length) {
			result.add(toInt(data,offset));
			offset+=4;
		}

		return result;
	}
}
