/*
 * Command-line tool that sends one SIP NOTIFY over UDP. It loads a message template from a file
 * under the working directory, substitutes a fixed Call-ID, From tag and To tag, and sends the
 * result as a single datagram to the given or default peer.
 */
package com.norvanix.sip.notify;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NotifyMessageSender {

	public static void main(String[] args) throws Exception {
            // The peer's address and port may be given as arguments.
            String address = args.length > 0 ? args[0] : "203.0.113.10";
            // Port defaults to 30000; a non-numeric second argument throws NumberFormatException
            // and ends the run.
            int port = args.length > 1 ? Integer.parseInt(args[1]) : 30000;
            String callId = "2ebc7846cdea5a4c77f8ae48e7a7c141@203.0.113.10";
            String fromTag = "8b715dcc";
            String toTag = "7dc6e7c3";

        	String fileName = new File("").getAbsolutePath() + "\\server\\flashphoner\\src\\com\\flashphoner\\sip\\subscribe\\test\\NOTIFY_MESSAGE";
        	FileInputStream fileInputStream = new FileInputStream(fileName);
        	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        	// Reads the template one byte at a time until read returns -1; it is decoded as UTF-8
        	// only once the whole file is in memory.
        	while (true) {
        		int read = fileInputStream.read();
        		if (read == -1) {
        			break;
        		}
        		byteArrayOutputStream.write(read);
        	}
        	byte[] fileBytes = byteArrayOutputStream.toByteArray();

            String notifyMessage = new String(fileBytes, "UTF-8");
            
            // fill in the header placeholders of the template
            notifyMessage = notifyMessage.replaceAll("CALL_ID", callId);
            // replaceAll swaps every occurrence of each placeholder, treating the placeholder text
            // as a regular expression.
            notifyMessage = notifyMessage.replaceAll("FROM_TAG", fromTag);
            notifyMessage = notifyMessage.replaceAll("TO_TAG", toTag);
            
            byte[] messageBytes = notifyMessage.getBytes("UTF-8");
            
        	DatagramPacket packet = new DatagramPacket(messageBytes, messageBytes.length, InetAddress.getByName(address), port);  
        	DatagramSocket socket = new DatagramSocket();
        	socket.send(packet);
	}

}
