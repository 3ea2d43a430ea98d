/*
 * Models an AMF0 command as a name, a transaction id, one command object and any number of
 * arguments. encode writes them in that order and decode reads them back in the same order.
 * getArgument lets callers probe optional trailing arguments without checking the list size.
 */
package com.norvanix.server.rtmp.rtmp.message;

import com.norvanix.server.rtmp.rtmp.MessageType;
import com.norvanix.server.rtmp.rtmp.RtmpMessage;
import com.norvanix.server.rtmp.rtmp.amf.Amf0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * AMF0 command: name, transaction id, command object, then the arguments.
 */
public class CommandMessage extends RtmpMessage {

    private String name;
    private double transactionId;
    private Object commandObject;
    private List<Object> arguments = new ArrayList<>();

    public CommandMessage() {
        super(MessageType.COMMAND_AMF0, CHANNEL_COMMAND);
    }

    public CommandMessage(String name, double transactionId, Object commandObject, Object... arguments) {
        this();
        this.name = name;
        this.transactionId = transactionId;
        this.commandObject = commandObject;
        // The varargs are copied into an ArrayList so the list can grow; passing no arguments
        // gives an empty list.
        this.arguments = new ArrayList<>(Arrays.asList(arguments));
    }

    public String getName() {
        return name;
    }

    public double getTransactionId() {
        return transactionId;
    }

    public Object getCommandObject() {
        return commandObject;
    }

    public List<Object> getArguments() {
        return arguments;
    }

    public Object getArgument(int index) {
        // Indexes at or past the size return null instead of throwing.
        return index < arguments.size() ? arguments.get(index) : null;
    }

    @Override
    public ChannelBuffer encode() {
        ChannelBuffer out = ChannelBuffers.dynamicBuffer();
        // The command object is always written, even when null, so the arguments start at the
        // fourth value on the wire.
        Amf0.writeAll(out, name, transactionId, commandObject);
        for (Object argument : arguments) {
            Amf0.write(out, argument);
        }
        return out;
    }

    @Override
    public void decode(ChannelBuffer body) {
        List<Object> values = Amf0.readAll(body);
        name = (String) values.get(0);
        // A missing or non-numeric transaction id reads as 0; the first value must be present and
        // a string, since the get or the cast throws otherwise.
        transactionId = values.size() > 1 && values.get(1) instanceof Number ? ((Number) values.get(1)).doubleValue() : 0;
        commandObject = values.size() > 2 ? values.get(2) : null;
        // Values after the third become the arguments, so a decoded list of five values gives two
        // arguments.
        arguments = values.size() > 3 ? new ArrayList<>(values.subList(3, values.size())) : new ArrayList<>();
    }

    @Override
    public String toString() {
        return super.toString() + " " + name + " " + transactionId + " " + commandObject + " " + arguments;
    }
}
