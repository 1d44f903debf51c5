/*
 * Converts long-to-int maps to and from TinyCache byte records, writing each entry as an 8-byte
 * big-endian key followed by a 4-byte big-endian value.
 */
package ru.lanbetor.svace.projectdir.dxr.parser.cache;

import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.procedure.TLongIntProcedure;

import java.io.File;
import java.io.IOException;

public class LocationToGroupSerializer extends TinyCache<TLongIntHashMap> {
	public LocationToGroupSerializer(File cacheDir) throws IOException {
		super(new File(cacheDir,"qualificators"));
	}

	@Override
	public byte[] write(TLongIntHashMap data) {
		// Each entry takes twelve bytes, so a map with 3 entries becomes 36 bytes.
		final byte[] result=new byte[12*data.size()];
		data.forEachEntry(new TLongIntProcedure() {
			int offset=0;

			@Override
			public boolean execute(long key, int val) {
				toByta(key,result,offset);
				offset+=8;
				toByta(val,result,offset);
				offset+=4;

				return true;
			}
		});
		return result;
	}

	@Override
	public TLongIntHashMap read(byte[] data) {
		TLongIntHashMap result=new TLongIntHashMap();

		int offset=0;
		// Reads 12-byte entries until the end of the array; each value starts 8 bytes after its
		// key.
		while (offset<data.length) {
			result.put(toLong(data,offset),toInt(data,offset+8));
			offset+=12;
		}

		return result;
	}
}
