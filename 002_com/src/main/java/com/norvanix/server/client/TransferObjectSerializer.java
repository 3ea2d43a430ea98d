/*
 * Makes Jackson write an instance as the JSON of its data map alone, leaving out the recorded
 * types.
 */
package com.norvanix.server.client;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class TransferObjectSerializer extends JsonSerializer<TransferObject> {

	@Override
	public void serialize(TransferObject value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		jgen.writeObject(value.getData());
	}

}
