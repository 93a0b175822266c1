/*
 * Reads a text file line by line and writes, to the input path with .out appended, the given
 * prefix followed by text cut from inside the first pair of double quotes. A line without two
 * quotes closes the output and aborts the run.
 */
package XSLTransformer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;

public
class ExtraiUrls {

   public static void
   main(String args[])
       throws Exception {
       if(args.length != 2){
           System.err.println("usage: ExtraiUrls < file> <prefix>");
           System.exit(1);
       }
       FileReader fr = new FileReader(args[0]);
       BufferedReader br = new BufferedReader(fr);
       String line = null;
       FileWriter fw = new FileWriter(args[0] + ".out");
       BufferedWriter bw = new BufferedWriter(fw);
       int pos1 = 0;
       int pos2 = 0;
       String str = null;

       while(true){
           line = br.readLine();
           if(line == null){
               break;
           }
           pos1 = line.indexOf('"');
           pos2 = line.indexOf('"', pos1 + 1);
           if(pos1 == -1 || pos2 == -1){
               bw.close();
               throw new Exception("invalid line format [" + line + "]");
           }
           // pos1 + 5 skips the opening quote and four further characters; the text runs up to,
           // but not including, the second quote.
           str = line.substring(pos1 + 5, pos2);
           bw.write(args[1] + str);
           bw.newLine();
       }
       fr.close();
       bw.close();
   }
}
