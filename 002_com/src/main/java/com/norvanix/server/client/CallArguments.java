/*
 * Holds a remote call's positional arguments in a list and reads them back by index through typed
 * accessors, which return null, or false for booleans, when the index is past the end or the value
 * has another type.
 */
package com.norvanix.server.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CallArguments {

    private List<Object> arguments = new ArrayList<>();

    public CallArguments(TransferObject object) {
        arguments.add(object);
    }

    public CallArguments(List<Object> arguments) {
        this.arguments = arguments;
    }

    public void setArgument(int position, Object argument) {
        // Inserts rather than replaces, so later elements shift up: on [a, b], setArgument(0, x)
        // yields [x, a, b].
        arguments.add(position, argument);
    }

    public Object getArgument(Integer key) {
        if (arguments != null && key < arguments.size()) {
            return arguments.get(key);
        } else {
            return null;
        }
    }

    public String getArgumentAsString(Integer key) {
        Object argument = getArgument(key);
        if (argument != null && argument instanceof String) {
            return (String)argument;
        } else {
            return null;
        }
    }

    public boolean getArgumentAsBoolean(Integer key) {
        Object argument = getArgument(key);
        // True only for a Boolean that is true; a missing index, null or any other type gives
        // false.
        return argument != null && argument instanceof Boolean && (boolean)argument;
    }

    public Map<String, Object> getArgumentAsMap(Integer key) {
        Object argument = getArgument(key);
        if (argument != null && argument instanceof Map) {
            return (Map<String, Object>)argument;
        } else {
            return null;
        }
    }

    public TransferObject getArgumentAsTransferObject(Integer key) {
        Object argument = getArgument(key);
        if (argument != null) {
            if (argument instanceof Map) {
                TransferObject object = TransferObject.create((Map<String, Object>)argument);
                // Writes the created object back into the same slot so later reads of this index
                // return that instance instead of converting the map again.
                arguments.set(key, object);
                return object;
            } else if (argument instanceof TransferObject) {
                return (TransferObject)argument;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "CallArguments{" +
                "arguments=" + arguments +
                '}';
    }
}
