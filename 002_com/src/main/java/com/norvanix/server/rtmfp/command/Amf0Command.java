/*
 * Reads the header of an AMF message from a buffer positioned by Message.parse. The first value
 * must be a string name. For a command, a following number becomes the transaction id, and an AMF
 * null byte right after it is stepped over. Any runtime error while reading becomes a
 * ParseException. accept hands the name and the reader, left at the arguments, to the listener.
 */
package com.norvanix.server.rtmfp.command;

import com.norvanix.server.rtmfp.amf.AMF;
import com.norvanix.server.rtmfp.amf.AMFReader;
import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.command.exception.ParseException;
import com.norvanix.server.rtmfp.flow.FlowListener;

/**
 * An AMF message: its name and, for a command, the transaction id and the null command object
 * after it; the reader is left at the first argument.
 */
public class Amf0Command extends Message {

    private final String name;
    private final double transactionId;
    private final AMFReader reader;

    Amf0Command(byte type, PacketBuffer data, boolean command) throws ParseException {
        super(type, 0, data);
        reader = new AMFReader(data);
        try {
            Object value = reader.read();
            if (!(value instanceof String)) {
                throw new ParseException("AMF message without name: " + value);
            }
            name = (String) value;
            // Stays 0 for data messages, for a command with nothing after its name, or when the
            // second value is not a number.
            double id = 0;
            if (command && reader.available()) {
                Object number = reader.read();
                if (number instanceof Number) {
                    id = ((Number) number).doubleValue();
                }
                // Only a null right after the id is skipped; any other command object is left as
                // the first argument.
                if (reader.available() && data.peekByte() == AMF.AMF_NULL) {
                    data.skip(1);
                }
            }
            transactionId = id;
        } catch (RuntimeException e) {
            throw new ParseException("Broken AMF header: " + e.getMessage(), e);
        }
    }

    @Override
    public void accept(FlowListener listener) {
        listener.onReader(name, reader);
    }

    public String getName() {
        return name;
    }

    public double getTransactionId() {
        return transactionId;
    }

    public AMFReader getReader() {
        return reader;
    }
}
