/*
 * Exercises `RingBuffer` in two ways. Two tests stream a randomly filled 100 MB file through a
 * 30,000-byte ring buffer, with the main thread writing and a second thread draining into an
 * output file; they then compare MD5 digests of the input and output files. A third test checks
 * size accounting and the contiguous read views around the wrap point on a 30-byte buffer.
 * `@Before` creates the input file before each test, and `@After` deletes both files.
 */
package com.norvanix.media.stats.tests;

import com.norvanix.media.stats.RingBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ChannelBufferTest {

    public static final String INPUT_FILE = "testdata.bin";
    public static final String OUTPUT_FILE = "outdata.bin";
    public static final int BLOCK_COUNT = 100;

    @Before
    public void createTestFile() throws IOException {
        try (FileChannel channel = new FileOutputStream(INPUT_FILE).getChannel()) {

            Random random = new Random();
            ByteBuffer buffer = ByteBuffer.allocate(1024);

            // Each pass writes 256 ints of 4 bytes = 1024 bytes, and 1024 × 100 passes give
            // 104,857,600 bytes, which is what the length assert checks.
            for (int i = 0; i < 1024 * BLOCK_COUNT; i++) {
                buffer.clear();
                for (int j = 0; j < 256; j++) {
                    // The values are non-negative random ints. Only equality of the two files'
                    // digests matters, not the content.
                    buffer.putInt(random.nextInt(Integer.MAX_VALUE));
                }
                buffer.flip();;
                channel.write(buffer);
            }
        }
        File inFile = new File(INPUT_FILE);
        assertTrue(inFile.exists());
        assertTrue(inFile.isFile());

        // 100 MB
        assertEquals(inFile.length(), 1024L * BLOCK_COUNT * 1024);
    }

    @After
    public void deleteTestFiles() {
        File inFile = new File(INPUT_FILE);
        inFile.delete();

        File outFile = new File(OUTPUT_FILE);
        outFile.delete();
    }

    @Test
    public void testBlockingTransfer() throws IOException, InterruptedException, NoSuchAlgorithmException
    {
        runTransfer(true);
    }

    @Test
    public void testNonBlockingTransfer() throws IOException, InterruptedException, NoSuchAlgorithmException
    {
        runTransfer(false);
    }

    private void runTransfer(boolean blocking) throws IOException, InterruptedException, NoSuchAlgorithmException
    {
        // The capacity is far below the file size, so the writer and reader must interleave, and
        // writes repeatedly run into a full buffer.
        RingBuffer rb = new RingBuffer(30_000);
        byte[] data = new byte[100];

        File file = new File(OUTPUT_FILE);
        file.delete();

        // Opened before the drain thread starts and shared with it. It is closed only after
        // `join`, so every write by the drain thread has finished.
        final FileChannel outChannel = new FileOutputStream(OUTPUT_FILE).getChannel();
        Thread writeThread = new Thread(() ->{
            int loop = 0;
            // The drain thread has no end-of-data signal and stops only after the buffer stays
            // empty long enough. In blocking mode that means 2 consecutive null results from
            // `awaitData(1000L)`. In non-blocking mode it means 200 null read views with 3 ms
            // sleeps, about 600 ms.
            while (loop < (blocking ? 2 : 200)) {
                ByteBuffer buff = null;
                try {
                    if (blocking) {
                        buff = rb.awaitData(1000L);
                    } else {
                        // `getReadView` returns null when the buffer is empty, as
                        // `testBufferAccounting` asserts, which drives the idle counter below.
                        buff = rb.getReadView();
                    }
                }
                catch (Exception e) {
                    System.out.println(e.getMessage());
                    return;
                }
                if (buff != null) {
                    try {
                        // The channel may write fewer bytes than the view holds, so only the
                        // written count is consumed; the remainder is offered again on the next
                        // pass.
                        int count = outChannel.write(buff);
                        rb.consume(count);
                    } catch (IOException e) {
                        System.err.println("Can not write");
                    }
                    // Any successful read resets the idle count, so only a continuous idle period
                    // ends the thread.
                    loop = 0;
                } else {
                    loop++;
                    try {
                        Thread.sleep(3);
                    } catch (InterruptedException e) {
                        System.out.println("I am wait....");
                    }
                }
            }
        });
        writeThread.start();

        try (InputStream is = new FileInputStream(INPUT_FILE)) {
            // `Math.random() * 100` lies in [0, 100), so `len` is 1 to 100 and always fits the
            // 100-byte `data` array. Varying chunk sizes make writes land on the wrap point at
            // many offsets.
            int len = (int) (1 +Math.random()*100);
            int c = is.read(data, 0, len);
            // `read` returns -1 at end of file. Since `len` is at least 1, a 0 result does not
            // occur before end of file.
            while (c > 0) {
                while (c > 0) {
                    try {
                        // `write` throws `BufferOverflowException` while the c bytes do not fit.
                        // The loop retries every 4 ms until the drain thread frees space, and `c =
                        // 0` marks the chunk as written.
                        rb.write(data, c);
                        c = 0;
                    } catch (BufferOverflowException e) {
                        // wait 4ms
                        try {
                            Thread.sleep(4);
                        } catch (InterruptedException e2) {
                            // do nothing
                        }
                    }
                }
                len = (int) (1 +Math.random()*100);
                c = is.read(data, 0, len);
            }
        } catch (IOException e) {
            System.out.println("Can not open file: " + e.getMessage());
        }

        // Waits for the drain thread's idle timeout, so all buffered bytes have reached the
        // channel before it is closed and hashed.
        writeThread.join();
        outChannel.close();

        // compare MD5 sum of both files
        assertEquals(computeMd5(INPUT_FILE), computeMd5(OUTPUT_FILE));
    }

    /**
     * Reading through `DigestInputStream` updates `md` with every byte read, so draining the
     * stream is enough. The signum 1 makes the digest a positive number, so equal files give equal
     * values.
     */
    private BigInteger computeMd5(String fileName) throws IOException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        try (DigestInputStream dis = new DigestInputStream(new FileInputStream(fileName), md)) {
            byte[] buff = new byte[1000];
            while (dis.read(buff) != -1) {
                // do nothing
            }
        }

        return new BigInteger(1, md.digest());
    }

    /**
     * Traces the offsets using the sizes from the asserts. After 30 written, 20 + 10 + 1 + 18 = 49
     * bytes are consumed in total. 49 mod 30 = 19, so the final 30-byte write is read back as 30 −
     * 19 = 11 bytes before the wrap and 19 after it.
     */
    @Test
    public void testBufferAccounting() throws IOException {
        byte[] b = new byte[100];
        RingBuffer rb = new RingBuffer(30);

        assertEquals(rb.getCapacity(), 30L);
        assertEquals(rb.getSize(), 0L);

        // Put 30 bytes.
        rb.write(b, 30);
        assertEquals(rb.getSize(), 30L);

        // Read it back
        ByteBuffer read = rb.getReadView();
        // Taking a read view does not consume anything; only `consume` lowers the size.
        assertEquals(rb.getSize(), 30L);

        // Consume all but 10 bytes
        rb.consume(20);
        assertEquals(rb.getSize(), 10L);

        // Write 19 bytes
        rb.write(b, 19);
        assertEquals(rb.getSize(), 29L);

        // Read it out in 2 parts
        read = rb.getReadView();
        // The view length is limit minus position. Here that is the 10 bytes left before the end
        // of the array, not all 29 stored bytes, leaving 19.
        int consumed = read.limit() - read.position();
        rb.consume(consumed);
        assertEquals(rb.getSize(), 19L);
        rb.consume(1);
        assertEquals(rb.getSize(), 18L);
        read = rb.getReadView();
        consumed = read.limit() - read.position();
        rb.consume(consumed);
        assertEquals(rb.getSize(), 0L);

        // The buffer is now empty, so returning a read view should return null.
        read = rb.getReadView();
        assertNull(read);

        // Now put 30 bytes again
        rb.write(b, 30);
        assertEquals(rb.getSize(), 30L);

        // Read back 30 bytes in 2 parts of 11 and 19.
        read = rb.getReadView();
        consumed = read.limit() - read.position();
        assertEquals(consumed, 11L);
        rb.consume(11);
        read = rb.getReadView();
        consumed = read.limit() - read.position();
        assertEquals(consumed, 19L);
        rb.consume(19);
        assertEquals(rb.getSize(), 0L);
    }
}
