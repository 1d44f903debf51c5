/*
 * Carries one SvaceObject's bytes over the network, together with the hash and task ID that the
 * base class handles. On the receiving side, the stream constructor reads a long length after the
 * base class has consumed its part of the stream. It checks that length against the bounds and
 * buffers the payload in memory: a single array for up to 65000 bytes, a chain of chunks beyond
 * that. The object is then rebuilt through the factory. On the sending side, doSendObjectWork
 * writes the length and then the object's own stream, and reports the size to the talker.
 * applyToContext hands a received object to a waiting ReceiveObjectTask.
 */
package ru.lanbetor.svace.projectdir.network.packets.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.lanbetor.svace.projectdir.exceptions.SvaceProjectException;
import ru.lanbetor.svace.projectdir.network.packets.PacketType;
import ru.lanbetor.svace.projectdir.network.streams.SvaceInputStream;
import ru.lanbetor.svace.projectdir.network.streams.SvaceOutputStream;
import ru.lanbetor.svace.projectdir.network.tasks.NetworkTask;
import ru.lanbetor.svace.projectdir.network.tasks.ReceiveObjectTask;
import ru.lanbetor.svace.projectdir.network.workers.NDTalker;
import ru.lanbetor.svace.projectdir.objects.SvaceObject;
import ru.lanbetor.svace.projectdir.objects.SvaceObjectFactory;
import ru.lanbetor.svace.projectdir.util.readers.ManyByteArrayInputStream;
import ru.lanbetor.svace.util.ShorthandUtils;

/**
 * Transfers SvaceObject through net
 */
public class TransferObjectPacket extends ISvaceObjectPacket {
    protected final SvaceObject object;
    /**
     * Set only by the sending constructors; the receiving constructor leaves it null, and
     * doSendObjectWork calls it unconditionally.
     */
    private final NDTalker sendListener;

    private static final int MIN_BUF_SIZE = 0;
    /**
     * Payloads up to this size fit in one array; larger payloads are read in chunks of at most
     * this size.
     */
    private static final int MAX_BUF_SIZE = 65000;
    /**
     * Upper bound on the declared length; a larger length fails the strict check before any buffer
     * is allocated.
     */
    private static final long MAX_OBJECT_SIZE = 8589934588L;


    public TransferObjectPacket(SvaceInputStream input) throws IOException, SvaceProjectException {
        this(input, PacketType.OBJECT_TRANSFER);
    }

    protected TransferObjectPacket(SvaceInputStream input, PacketType type) throws IOException, SvaceProjectException {
        super(type, input);

        long size = input.readLong();

        // Both checks run before any array is sized from the declared length, so negative or
        // oversized lengths never reach allocation; a size of 0 passes and yields an empty stream.
        ShorthandUtils.checkStrict(size <= MAX_OBJECT_SIZE,
                "Too big object: size = " + size + ", max size = " + MAX_OBJECT_SIZE);
        ShorthandUtils.checkStrict(size >= MIN_BUF_SIZE,
                "Incorrect object: size = " + size + ", min buf size = " + MIN_BUF_SIZE);

        final InputStream objectStream;
        // Example: a size of 65000 takes the single-array branch, while 65001 goes to the chunked
        // reader, which fills a 65000-byte chunk and then a 1-byte chunk.
        if (size > MAX_BUF_SIZE) {
            objectStream = readToManyByteArrayInputStream(input, size);
        } else {
            // The cast cannot truncate here because size is at most 65000 on this branch.
            byte[] data = new byte[(int) size];
            input.readFully(data);
            objectStream = new ByteArrayInputStream(data);
        }
		object = SvaceObjectFactory.generateObject(getSvaceHash(), objectStream, size);
        // The status is PARTIAL when the object's closure yields at least one element, and
        // COMPLETE when the closure is empty.
        object.setClosureStatus(object.getClosure().iterator().hasNext()
                            ? SvaceObject.ClosureStatus.PARTIAL
                            : SvaceObject.ClosureStatus.COMPLETE);
        sendListener = null;
    }

    /**
     * Reads exactly size bytes into a chain of chunks and throws IOException if the stream ends
     * first.
     */
    public static InputStream readToManyByteArrayInputStream(SvaceInputStream input, final long size) throws IOException {
        final int blockSize = MAX_BUF_SIZE;
        final ManyByteArrayInputStream is = new ManyByteArrayInputStream();

        // num counts the bytes read so far; each buffer is sized to min(remaining, 65000), so no
        // read asks for bytes past the object's end.
        long num = 0;
        byte[] data = createBuffer(size, blockSize, num);
        reading_loop: while (num < size) {
            final int len = input.read(data);
            switch (len) {
                // A zero-length read makes no progress, so the same buffer is retried.
                case 0:
                    continue reading_loop;
                case -1:
                    System.err.println("Server: read all available data, but number of read bytes (" + num + ") is not equal to size("+size+")");
                    throw new IOException("Server: read all available data, but number of read bytes (" + num + ") is not equal to size("+size+")");
            }
            num += len;

            // A full buffer is handed to the chunk list and replaced by a new one. A short read is
            // trimmed into a copy holding only len bytes. Example: with size 100000, a first read
            // returning 40000 of 65000 stores a 40000-byte copy, sets num to 40000, and the next
            // buffer is min(60000, 65000) = 60000 bytes.
            if (len == data.length) {
                is.add(data);
                data = createBuffer(size, blockSize, num); // fixme: reuse buffer
            } else {
                byte[] dataCopy = new byte[len]; // todo: It's dummy way to fix byte array size, fix it
                System.arraycopy(data, 0, dataCopy, 0, len);
                is.add(dataCopy);
                data = createBuffer(size, blockSize, num);
            }
        }
        return is;
    }


    /**
     * Same as the three-argument reader with a block size of 65000.
     */
    public static InputStream readToManyByteArrayInputStream(InputStream input, final long size) throws IOException {
        final int blockSize = MAX_BUF_SIZE;
        return readToManyByteArrayInputStream(input, size, blockSize);
    }

    /**
     * Unlike the SvaceInputStream overload, end of stream here logs and stops the loop, returning
     * whatever was read, possibly fewer than size bytes, instead of throwing.
     */
    public static InputStream readToManyByteArrayInputStream(InputStream input, final long size, int bufSize) throws IOException {
        final int blockSize = bufSize;
        final ManyByteArrayInputStream is = new ManyByteArrayInputStream();

        long num = 0;
        byte[] data = createBuffer(size, blockSize, num);
        reading_loop: while (num < size) {
            final int len = input.read(data);
            switch (len) {
                case 0:
                    continue reading_loop;
                case -1:
                    System.err.println("Server: read all available data, but number of read bytes (" + num + ") is not equal to size("+size+")");
                    break reading_loop;
            }
            num += len;

            if (len == data.length) {
                is.add(data);
                data = createBuffer(size, blockSize, num); // fixme: reuse buffer
            } else {
                byte[] dataCopy = new byte[len]; // todo: It's dummy way to fix byte array size, fix it
                System.arraycopy(data, 0, dataCopy, 0, len);
                is.add(dataCopy);
                data = createBuffer(size, blockSize, num);
            }
        }
        return is;
    }


    private static byte[] createBuffer(final long size, int bufSize, long num) {
        // Example: with size 130001 and num 130000, the buffer is min(1, bufSize) = 1 byte.
        final long dataSize = Math.min(size - num, bufSize);
        final byte[] buffer = new byte[(int) dataSize]; // fixme: reuse buffer
        return buffer;
    }

    /**
     * Same sizing with MAX_BUF_SIZE as the cap; sendObject calls it with num 0.
     */
    private static byte[] createBuffer(final long size, long num) {
        final long dataSize = Math.min(size - num, MAX_BUF_SIZE);
        final byte[] buffer = new byte[(int) dataSize]; // fixme: reuse buffer
        return buffer;
    }

    public TransferObjectPacket(SvaceObject responceData, long taskID, NDTalker context) {
        this(responceData, taskID, context, PacketType.OBJECT_TRANSFER);
    }

    protected TransferObjectPacket(SvaceObject responceData, long taskID, NDTalker context, PacketType type) {
        super(responceData.getHash(), type, taskID);
        object = responceData;
        sendListener = context;
    }

    @Override
    protected void doSendObjectWork(SvaceOutputStream stream) throws SvaceProjectException, IOException {
        // This size is written as the length prefix that the receiving constructor checks.
        final long size = object.getSize();
        sendObject(stream, object, size);
        sendListener.objectSent(size);
    }

    /**
     * Writes the length, then copies the object's stream in buffers of at most 65000 bytes until
     * size bytes are counted; the object stream is closed in finally and close errors are ignored.
     */
    private static void sendObject(SvaceOutputStream out, SvaceObject object, final long size) throws IOException {
        out.writeLong(size);
        final InputStream in = object.getStream();

        byte[] buf = createBuffer(size, 0);
        int read;
        long remaining = size;
        try {
            // A zero-size object sends only its length prefix and never reads its stream.
            if (remaining != 0) {
                do {
                    read = in.read(buf);
                    remaining -= read;
                    out.write(buf, read);
                } while (remaining > 0l);
            }
        } finally {
            try {
                in.close();
            } catch (IOException e) { /* ignored */ }
        }
    }

    @Override
    public void applyToContext(NDTalker context, NetworkTask task)
            throws InterruptedException, SvaceProjectException {
        // Packets arriving for any other kind of task are ignored.
        if (!(task instanceof ReceiveObjectTask)) {
            return;
        }
        ReceiveObjectTask taskInstance = (ReceiveObjectTask) task;
        // The task is woken before the object is handed over.
        task.wakeOnResponce();
        taskInstance.acceptObject(object, context);
    }
}
