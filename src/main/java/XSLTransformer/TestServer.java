/*
 * Load-tests an XSLTServer over raw sockets. main starts the given number of threads, and each one
 * reads the same XML file, sends it as one message with an encoding label and a stylesheet name,
 * and prints the reply lines until the end marker returns or the server closes. main joins every
 * thread and prints the elapsed time in whole seconds.
 */
package XSLTransformer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.GregorianCalendar;

import javax.net.SocketFactory;

public
class TestServer implements Runnable {

   /**
    * Requests each worker thread sends, each on a fresh socket.
    */
   public static final int MAX_TIMES = 1;

   private String host;
   private int port;
   private File xml;
   private String xsl;

   private
   TestServer(String host, int port, File xml, String xsl) {
      this.host = host;
      this.port = port;
      this.xml = xml;
      this.xsl = xsl;
   }

   public void
   run() {
      Socket socket = null;
      PrintWriter out = null;
      BufferedReader in = null;
      String hello = null;
      String line = null;
      // The file length in bytes serves only as a capacity hint; lines are rejoined with \n, so
      // the file's own line endings become \n.
      StringBuilder sb = new StringBuilder((int)xml.length());
      OutputStream os = null;

      try {
         // read xml document
         in = new BufferedReader(new FileReader(xml));
         while(true){
            line = in.readLine();
            if(line == null){
               break;
            }
            sb.append(line);
            sb.append("\n");
         }
         in.close();
         //send xml document to server
         hello = "ISO-8859-1:" + xsl + ":" + sb.toString();
         for(int counter = 0;counter < MAX_TIMES;counter++){
            socket = SocketFactory.getDefault().createSocket(host,port);
            os = socket.getOutputStream();
            out = new PrintWriter(os,true);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out.println(hello);
            out.println(XSLTServer.END_OF_MESS_SYMBOL);
            out.flush();
            while(true){
               line = in.readLine();
               // Also stops at EOF, so a server that closes without sending the marker does not
               // leave this thread waiting.
               if(line == null || line.compareTo(XSLTServer.END_OF_MESS_SYMBOL) == 0){
                  break;
               }
               System.out.println(line);
            }
            out.close();
            in.close();
            socket.close();
            System.out.println("[" + Thread.currentThread().getName() + "," + counter + "]");
         }
      }
      catch(Exception ex) {
         // A failure ends only this thread; the others keep running, and main still joins it.
         System.err.println("run/" + Thread.currentThread().getName() + "/" + ex);
      }
   }

   public static void
   main(String args[])
           throws Exception {

      if(args.length != 5){
         System.out.println("usage: TestServer <host> <port> <xml_file> <xsl_name> <threads>");
         System.exit(1);
      }
      String host = args[0];
      int port = Integer.parseInt(args[1]);
      File xml = new File(args[2]);
      String xsl = args[3];
      int threads = Integer.parseInt(args[4]);
      long start_time = new GregorianCalendar().getTimeInMillis();
      long end_time = 0;
      Thread[] workers = new Thread[threads];

      for(int counter = 0;counter < threads;counter++){
         workers[counter] = new Thread(new TestServer(host,port,xml,xsl));
         workers[counter].start();
         System.out.println("starting thread:" + counter);
      }
      for(Thread worker : workers){
         worker.join();
      }
      end_time = new GregorianCalendar().getTimeInMillis();
      // Integer division truncates, so 2500 ms prints as 2 seconds.
      System.out.println("elapsed time = " + ((end_time - start_time) / 1000) + " seconds.");
   }
}
