/*
 * Reads, writes and hashes a directory tree object. Its stored form is a fixed "tree " header, the
 * decimal body length and a zero byte, then one entry per child holding mode digits, a name and a
 * 20-byte hash. parseStream turns stored bytes into a sorted set of items. The in-memory factory
 * instead derives the hash and size from the children. Both paths end in createTreeObjectImpl,
 * which fixes the items in an unmodifiable list and chooses how getChild searches them. getStream
 * and getTreeHash walk that same item order, and enumerateSourceHashesRec follows subtrees through
 * an object pool.
 */
package ru.lanbetor.svace.projectdir.objects.implementations;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import ru.lanbetor.svace.projectdir.exceptions.BrokenObjectException;
import ru.lanbetor.svace.projectdir.exceptions.InternalSvaceProjectException;
import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.objects.SvaceHash;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectsType;
import ru.lanbetor.svace.projectdir.objects.implementations.tree.treeItem;
import ru.lanbetor.svace.projectdir.objects.implementations.util.ByteArraysConcatStream;
import ru.lanbetor.svace.projectdir.poolkernel.IObjectPool;
import ru.lanbetor.svace.util.CollectionUtils;
import ru.lanbetor.svace.util.Utils;

public class TreeObject extends AbstractFileObject implements Iterable<treeItem> {
	private static final byte[] header = new byte[] { 't', 'r', 'e', 'e', ' ' };

	private final List<treeItem> items;

	private TreeObject(SvaceHash hash, long size, List<treeItem> items) throws InternalSvaceProjectException {
		super(hash, size);
		this.items = items;
	}

    private static List<treeItem> set2list(SortedSet<treeItem> set) {
        // Copying into a new list detaches the object from the caller's set, so later changes to
        // that set do not reach it.
        List<treeItem> list = new ArrayList<>(set);
        return Collections.unmodifiableList(list);
    }

    private static TreeSet<treeItem> parseStream(SvaceHash hash, InputStream dataStream) throws InternalSvaceProjectException {
		DataInputStream data = new DataInputStream(dataStream);

		byte buf[] = new byte[5];
		TreeSet<treeItem> set = new TreeSet<>();

		try {
			data.readFully(buf);

			if (!Arrays.equals(buf, header))
				throw new BrokenObjectException(hash, dataStream, "wrong header");

			int datalength = 0;

			// Accumulates ASCII digits up to the zero terminator, e.g. "123" gives 1, 12, then
			// 123.
			for (int c; (c = data.read()) != 0;) {
				if (c == -1)
					throw new BrokenObjectException(hash, dataStream, "stream ended");
				if (c < '0' || c > '9')
					throw new BrokenObjectException(hash, dataStream, "wrong length");
				int digit = c - '0';
				// datalength*10+digit stays within Integer.MAX_VALUE only while datalength <=
				// (MAX_VALUE-digit)/10, so any larger value is rejected before it can wrap.
				if (datalength > (Integer.MAX_VALUE - digit) / 10)
					throw new BrokenObjectException(hash, dataStream, "wrong length");
				datalength = datalength * 10 + digit;
			}

			// The whole body is buffered first, so a stream shorter than the declared length fails
			// here with EOFException rather than partway through an entry.
			buf = readBody(data, datalength);
			for (int rd = 0, c; rd < datalength; ) {
				int mode = 0;
				int mlength = 0;

				for (; ((c = buf[rd++]) != ' '); mlength++) {
					mode = mode * 10 + (c - '0');
				}

				// A mode written with exactly five digits marks a subtree and any other digit
				// count marks a file; this choice also sets the type of the child's hash.
				boolean isTree = ((mlength == 5));

				ByteArrayOutputStream nameBuilder = new ByteArrayOutputStream();

				// Name bytes run up to the zero terminator and are decoded as UTF-8.
				while ((c = buf[rd++]) != 0) {
					nameBuilder.write(c);
				}

				String nameString = nameBuilder.toString("UTF-8");
				byte[] hashbuf = new byte[20];

				System.arraycopy(buf, rd, hashbuf, 0, 20);
				rd += 20;

				SvaceHash itmHash = SvaceHash.makeSvaceHash(hashbuf, isTree ? SvaceObjectsType.SOURCE_TREE : SvaceObjectsType.SOURCE_FILE);
                treeItem newItem = new treeItem(nameString, itmHash, isTree);
				// An entry comparing equal to one already in the set is dropped.
				set.add(newItem);
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw new BrokenObjectException(hash, dataStream, e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			throw new BrokenObjectException(hash, dataStream, "truncated entry");
		}
        return set;
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192 and throws EOFException if the stream
	 * ends first; the capped initial capacity keeps a large declared length from allocating up
	 * front.
	 */
	private static byte[] readBody(DataInputStream data, int length) throws IOException {
		byte[] chunk = new byte[8192];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int n = data.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

    /**
     * When true, every tree built by createTreeObjectImpl gets case-insensitive lookup, whatever
     * its size.
     */
    private static boolean COMPARE_CASE_INSENSITIVE = false;

	private static final int BIG_SIZE_THREASHOLD = 10;

	private static class TreeObjectDecorator extends TreeObject {
		private final Map<String, treeItem> name2item;

		TreeObjectDecorator(SvaceHash hash, long size, List<treeItem> items) {
			super(hash, size, items);
			// If two items share a name, the later one in list order wins the map entry.
			name2item = new HashMap<>(items.size());
			for (treeItem item : items) {
                String name = item.getName();
				name2item.put(name, item);
			}
		}

		@Override
		public SvaceHash getChild(String name) {
			treeItem item = name2item.get(name);
			if (item != null) return item.getHash();
			// A miss falls through to the base linear scan.
			return super.getChild(name);
		}
	}

	private static class CaseInsensitiveDecorator extends TreeObjectDecorator {
		CaseInsensitiveDecorator(SvaceHash hash, long size, List<treeItem> items) {
			super(hash, size, items);
		}

		@Override
		public SvaceHash getChild(String name) {
			// An exact match is tried first; only on a miss does the scan return the first item,
			// in sorted order, whose name matches ignoring case.
			SvaceHash res = super.getChild(name);
			if (res != null || name == null) return res;
			for (treeItem itm : this) {
				if (name.compareToIgnoreCase(itm.name) == 0)
					return itm.getHash();
			}
			return null;
		}
	}

	/**
	 * The case-insensitive flag takes precedence over size; otherwise more than 10 items selects
	 * the map, so 11 items get TreeObjectDecorator and 10 get a plain TreeObject.
	 */
	private static TreeObject createTreeObjectImpl(SvaceHash hash, long size, SortedSet<treeItem> set) {
        List<treeItem> items = set2list(set);
        if (COMPARE_CASE_INSENSITIVE)
			return new CaseInsensitiveDecorator(hash, size, items);
		else if (items.size() > BIG_SIZE_THREASHOLD)
			return new TreeObjectDecorator(hash, size, items);
		else
			return new TreeObject(hash, size, items);
	}

	public static TreeObject createTreeObject(SortedSet<treeItem> children) {
		SvaceHash hash = getTreeHash(children);
		long size = calculateSize(children);
		return createTreeObjectImpl(hash, size, children);
	}

    /**
     * The given hash and size are kept as passed and are not recomputed from the parsed entries.
     */
    public static SvaceObject createTreeObject(SvaceHash hash, InputStream dataStream, long size) throws InternalSvaceProjectException {
        TreeSet<treeItem> set = parseStream(hash, dataStream);
		return createTreeObjectImpl(hash, size, set);
	}

	@Override
	public InputStream getStream() throws SvaceProjectException {
		// Emits the header, then each item's representation in list order, fetched one at a time
		// as the stream is consumed.
		return new BufferedInputStream(new ByteArraysConcatStream(getFullHeader(items)) {
			Iterator<treeItem> iterator;

			{
				// Anonymous classes cannot declare constructors, so an instance initializer sets
				// the iterator.
				iterator = items.iterator();
			}

			@Override
			protected byte[] getNextSource() {
                if (!iterator.hasNext())
					return null;

				return iterator.next().getRepresentation();
			}
		});
	}

	/**
	 * Digests the full header and then each representation in set order, the same bytes getStream
	 * yields, so a built tree and its stored form hash alike.
	 */
	private static SvaceHash getTreeHash(SortedSet<treeItem> items) {
		MessageDigest md = SvaceHash.createDigest();
        md.update(getFullHeader(items));

        for (treeItem itm : items)
			md.update(itm.getRepresentation());

        SvaceHash resultingHash = SvaceHash.makeSvaceHash(md, SvaceObjectsType.SOURCE_TREE);
		return resultingHash;
	}

	/**
	 * Items with data lengths 30 and 40 give "tree 70" plus a zero byte, 8 bytes in all; an empty
	 * iterable gives "tree 0" plus zero.
	 */
	private static byte[] getFullHeader(Iterable<treeItem> items) {
        long length = 0;

        for (treeItem itm : items) {
			length += itm.getDataLength();
        }

        byte[] lengthBytes = Utils.toASCII(String.valueOf(length));
		byte[] fullHeader = new byte[header.length + lengthBytes.length + 1];

        System.arraycopy(header, 0, fullHeader, 0, header.length);
		System.arraycopy(lengthBytes, 0, fullHeader, header.length, lengthBytes.length);
		fullHeader[fullHeader.length - 1] = 0;
		return fullHeader;
	}

    @Override
	public Iterable<SvaceHash> getClosure() {
		TreeSet<SvaceHash> result = new TreeSet<>();
        for (treeItem itm : items)
			result.add(itm.getHash());
		return result;
	}

    @Override
    public Iterator<treeItem> iterator() {
		return items.iterator();
	}

	/**
	 * The result is the header length plus the summed data lengths, e.g. 8 + 70 = 78 for the
	 * lengths 30 and 40.
	 */
	private static long calculateSize(Collection<treeItem> children) {
		byte[] header = getFullHeader(children);
		byte[] body = Arrays.copyOfRange(header, TreeObject.header.length, header.length - 1);
		long bodylen = Long.parseLong(Utils.fromASCII(body));
		long result = header.length;
		for (treeItem child : children) {
			result += child.getDataLength();
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder resultBuilder = new StringBuilder();
		resultBuilder.append("Svace Tree ").append(hash).append("\n\n");
        for (treeItem itm : items)
			resultBuilder.append(itm.toString()).append("\n");

		return resultBuilder.toString();
	}

	/**
	 * Exact, case-sensitive linear scan; a null name or no match gives null.
	 */
	public SvaceHash getChild(String name) {
		if (name == null)
			return null;
		for (treeItem itm : items) {
			if (name.equals(itm.name))
				return itm.getHash();
		}
		return null;
	}

	/**
	 * Paths are basePath plus "/" plus the child name, so top-level files come out as "/name" and
	 * nested ones as "/dir/name". Hashes that are neither tree nor file are skipped.
	 */
	private void enumerateSourceHashesRecImpl(IObjectPool pool, String basePath, Map<String, SvaceHash> fileMap) {
        for (treeItem child : items) {
            SvaceHash hash = child.getHash();
            SvaceObjectsType type = hash.getType();

            String path = basePath + "/" + child.getName();

            if (type == SvaceObjectsType.SOURCE_TREE) {
				// The object stored under a SOURCE_TREE hash is cast to TreeObject, so any other
				// object there throws ClassCastException.
				TreeObject o = (TreeObject) pool.getObject(hash);
				o.enumerateSourceHashesRecImpl(pool, path, fileMap);
			} else if (type == SvaceObjectsType.SOURCE_FILE) {
				fileMap.put(path, hash);
			}
		}
	}

	public Map<String, SvaceHash> enumerateSourceHashesRec(IObjectPool pool) {
		Map<String, SvaceHash> fileMap = CollectionUtils.createHashMap();
		enumerateSourceHashesRecImpl(pool, "", fileMap);
		return fileMap;
	}
}
