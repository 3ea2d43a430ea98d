/*
 * Reads one text file of semicolon-separated records, each with comma-separated id, codec and
 * sample-count fields. It skips records with a zero count and prints every other record. It then
 * prints totals per codec kind. For opus and mpeg4-generic, the sign of the count decides the
 * category: negative counts as an encoder, positive as a decoder.
 */
package com.norvanix.media.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class NativeResourceReader {

    public static void main(String[] args) throws IOException {

       // The whole file is read into memory as UTF-8 from a fixed path.
       String s = IOUtils.toString(new FileInputStream(new File("C://tmp/16/file.txt")), "UTF-8");
        String rez[] = s.split(";");
       int encodersH264 = 0;
       int decodersH264 = 0;
       int decodersAAC = 0;
        int encodersAAC = 0;
        int encodersOpus = 0;
        int decodersOpus = 0;
        int resamplers = 0;

       for (int i = 0 ; i< rez.length;i++) {
            String s1  = rez[i];
           // Each record needs at least three comma fields. With fewer, indexing throws
           // ArrayIndexOutOfBoundsException and the run ends.
           String parts[] = s1.split(",");

            String id = parts[0];
            String codec = parts[1];
            String samples = parts[2];

            // Zero-count records are skipped before any category test or printing.
            if (samplesInt(samples) == 0) {
                   continue;
           }

            // H264 entries are matched by an explicit encoder or decoder label, whatever the sign
            // of the count.
            if (codec.equals("DECODER:H264")) {
                decodersH264++;
           } else if(codec.equals("ENCODER:H264")) {
               encodersH264++;
           } else if(codec.equals("opus")  && samplesInt(samples) < 0) {
               encodersOpus++;
           } else if(codec.equals("opus")  && samplesInt(samples) > 0) {
               decodersOpus++;
           } else if(codec.equals("mpeg4-generic")  && samplesInt(samples) > 0) {
               decodersAAC++;
           } else if(codec.equals("mpeg4-generic") && samplesInt(samples) < 0) {
               encodersAAC++;
           } else if(codec.indexOf("RESAMPLER") != -1)   {
               resamplers++;
           }
           // Zero counts were already skipped, so every remaining record is printed, including
           // ones that fall into no category.
           if (samplesInt(samples) != 0) {
               System.out.println(s1);
           }

       }
        System.out.println("============================");
        System.out.println("encodersH264: " + encodersH264);
        System.out.println("decodersH264: " + decodersH264);

        System.out.println("encodersAAC: " + encodersAAC);
        System.out.println("decodersAAC: " + decodersAAC);

        System.out.println("encodersOpus: " + encodersOpus);
        System.out.println("decodersOpus: " + decodersOpus);

        System.out.println("Resamplers: " + resamplers);



   }

   /**
    * parseInt does no trimming, so a count with spaces or a non-numeric value throws
    * NumberFormatException and ends the run.
    */
   private static int samplesInt(String s) {
       return Integer.parseInt(s);
   }


}
