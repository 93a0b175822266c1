/*
 * Runs a socket server that applies a named stylesheet to XML sent by clients, using a fixed pool
 * of worker threads created up front. main accepts connections one at a time and hands each socket
 * to the first free worker found by a round-robin scan. That worker reads the header and document
 * up to the end marker, writes the transformed output in the requested encoding followed by the
 * marker, then closes the socket and waits again. The acceptor and each worker coordinate through
 * the worker's monitor object and its available flag.
 */
package XSLTransformer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * XSLT Server.
 * It will take care of each incoming client by using this protocol between XSLTServer and its clients:
 *   1. Send-> <encoding_name> : <xslt name> : <xml_document>" + "\n" + symbol of end of message
 *   2. Receive-><xml_transformed_document>" + "\n" + symbol of end of message
 */
public
class XSLTServer {

   public static final String END_OF_MESS_SYMBOL = "?<==>?";

   /**
    * Pooled worker: it sleeps on monitor until setSocket gives it a socket, serves that one
    * connection, then nulls socket and returns to waiting.
    */
   class XSLTClient
         extends Thread {
      private Socket socket;
      private Integer monitor;
      /**
       * Volatile because the acceptor reads it through isAvailable without taking monitor.
       */
      private volatile boolean available;

      /**
       * As an inner class it uses the outer transformer, which the outer constructor assigns
       * before it creates any worker.
       */
      XSLTClient()
                 {
         assert transformer != null : "XSLTClient/null transformer";

         socket = null;
         monitor = new Integer(1);
         available = true;
      }

      public void
      setSocket(Socket socket)
                 throws Exception {
         if(socket == null){
            logger.warning("setSocket/null socket");
            throw new Exception("setSocket/null socket");
         }

         // Testing and clearing available under monitor keeps two handoffs from reaching the same
         // worker; notifyAll wakes the worker blocked in run.
         synchronized(monitor){
            if(available == false){
               logger.warning("setSocket/client not available");
               throw new Exception("setSocket/client not available");
            }
            available = false;
            this.socket = socket;
            monitor.notifyAll();
         }
      }

      public boolean
      isAvailable() {
         return available;
      }

      public void
      run() {
         BufferedWriter out = null;
         String[] encoding = new String[1];
         String[] xsltName = new String[1];
         String[] document = new String[1];

         while(true){
            try{
               synchronized(monitor){
                  // available becomes true only here, after the previous socket was closed and
                  // nulled, so setSocket refuses this worker while a connection is still being
                  // served.
                  while(socket == null){
                     available = true;
                     monitor.wait();
                  }
               }
               assert socket != null : "run/null socket";

               logger.fine("[" + Thread.currentThread().getName() + "] - start");
               logger.finest(getStatus());
               leDocument(encoding,xsltName,document);
               // If the header was bad, no line arrived or reading failed, one of the parts is
               // null; no reply is written and finally just closes the socket.
               if(encoding[0] != null && xsltName[0] != null && document[0] != null){
                  // The reply is encoded with the client's encoding name; an unknown name throws,
                  // which is logged, and the connection is closed without a reply.
                  out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(),encoding[0]));
                  assert out != null : "run/null output stream";
                  transformer.transform(encoding[0],xsltName[0],document[0],out);
                  out.newLine();
                  out.write(END_OF_MESS_SYMBOL);
                  out.newLine();
                  out.flush();
               }
            }
            catch(Exception ex) {
               logger.warning("run/" + ex);
            }
            finally {
               // Closing and nulling socket is what returns the worker to the waiting loop on the
               // next pass.
               try{
                  socket.close();
                  socket = null;
               }
               catch(Exception ex2) {
                  logger.warning("run/" + ex2);
               }
            }
            logger.fine("[" + Thread.currentThread().getName() + "] - end");
         }
      }

      /**
       * Fills the three one-element arrays as out-parameters. The first line splits at its first
       * two colons into encoding, stylesheet name and the start of the document, and each later
       * line is appended after a \n. Input is decoded as ISO-8859-1 whatever encoding is declared.
       * For example, 'UTF-8 : page.xsl : <a>' gives UTF-8, page.xsl and ' <a>', since the document
       * part is not trimmed.
       */
      private void
      leDocument(String[] encoding,String[] xslt,String[] doc) {
         assert socket != null : "leDocument/null socket";
         assert encoding != null : "leDocument/null encoding";
         assert xslt != null : "leDocument/null xslt";
         assert doc != null : "leDocument/null doc";

         boolean endOfMess = false,first = true;
         StringBuilder document = null;
         BufferedReader in = null;
         String inputLine = null;
         String[] split = null;

         encoding[0] = null;
         xslt[0] = null;
         doc[0] = null;
         try{
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"ISO-8859-1"));
            while(true){
               inputLine = in.readLine();
               if(inputLine == null || inputLine.compareTo(END_OF_MESS_SYMBOL) == 0){
                  break;
               }
               logger.finest(debugaString(inputLine));
               if(first){
                  // A limit of 3 keeps any colons inside the XML in the third part.
                  split = inputLine.split(":",3);
                  if(split.length != 3){
                     logger.warning("leDocument/leDocument/invalid message format- <encoding> : <xslt name> : <xml>");
                     throw new Exception("leDocument/invalid message format- <encoding> : <xslt name> : <xml>");
                  }
                  encoding[0] = split[0].trim();
                  xslt[0] = split[1].trim();
                  document = new StringBuilder();
                  document.append(split[2]);
                  first = false;
               }
               else{
                  document.append("\n");
                  document.append(inputLine);
               }
            }
            // If the marker or EOF comes before any line, document is still null; the resulting
            // exception is logged and doc[0] stays null.
            doc[0] = document.toString();
         }
         catch(Exception ex) {
            logger.warning("leDocument/" + ex);
         }
      }
   }

   private static Logger logger = Logger.getLogger("XSLTransformer.XSLTServer");
   private int port;
   private String ini;
   private XSLTransformer_2 transformer;
   private int maxClients;
   /**
    * Persists between calls, so each search starts at the worker that received the previous
    * socket.
    */
   private int curIndex;
   private XSLTClient[] clients;

   public
   XSLTServer(int port,String xslt_ini,int maxClients)
                throws Exception {
      if(port < 1){
         logger.warning("XSLTServer/port[" + port + "] < 1");
         throw new Exception("XSLTServer/port[" + port + "] < 1");
      }
      if(xslt_ini == null){
         logger.warning("XSLTServer/null xslt ini file");
         throw new NullPointerException("XSLTServer/null xslt directory");
      }
      if(maxClients < 1){
         logger.warning("XSLTServer/maxClients[" + maxClients + "] < 1");
         throw new Exception("XSLTServer/maxClients[" + maxClients + "] < 1");
      }
      this.port = port;
      this.ini = xslt_ini;
      // Has to be set before the workers are built, since their constructor asserts it.
      this.transformer = new XSLTransformer_2(this.ini);
      this.maxClients = maxClients;
      curIndex = 0;
      // -- create one client thread for each max clients
      clients = new XSLTClient[this.maxClients];

      for(int counter = 0;counter < maxClients;counter++){
         clients[counter] = new XSLTClient();
         clients[counter].start();
      }
      logger.info("XSLTServer/server listening port=" + port + " maxClients=" + maxClients);
   }

   /**
    * Loops without sleeping until some worker is available; while all workers are busy, the accept
    * loop stalls here and new connections wait in the server socket's backlog.
    */
   private void
   transform(Socket socket) {
      assert socket != null : "transform/null socket";

      while(true){
         if(curIndex == maxClients){
            curIndex = 0;
         }

         if(clients[curIndex].isAvailable()){
            logger.finer("getClient/ok");
            try{
               // Whether or not setSocket throws, the loop then ends, so this socket goes to at
               // most one worker.
               clients[curIndex].setSocket(socket);
            }
            catch(Exception ex) {
               logger.warning("getClient/" + ex);
            }
            break;
         }
         curIndex++;
      }
   }

   private String
   getStatus() {
      Runtime runT = Runtime.getRuntime();

      return "[total=" + runT.totalMemory() + ", max=" + runT.maxMemory() + ", free=" + runT.freeMemory() + "]";
   }

   /**
    * The server, and so every worker thread, is built before the port is bound. Any exception from
    * parsing, setup or accept is logged, printed and ends the process with status 1.
    */
   public static void
   main(String args[])
          throws Exception {
      if(args.length != 3){
         System.out.println("usage: XSLTServer <port> <xslt_ini_file> <max_clients>");
         System.exit(1);
      }

      ServerSocket serverSocket = null;

      try{
         int port = Integer.parseInt(args[0]);
         XSLTServer server = new XSLTServer(port,args[1],Integer.parseInt(args[2]));
         Socket clientSocket = null;

         serverSocket = new ServerSocket(port);
         System.out.println("XSLTServer listening on port:" + port);

         while(true){
            logger.finer("before accepting a new client");
            clientSocket = serverSocket.accept();
            logger.finer("accepting a new client");
            server.transform(clientSocket);
            logger.finer("after transformation");
         }

      }
      catch(Exception ex) {
         logger.warning("main/" + ex);
         System.err.println("main/" + ex);
         System.exit(1);
      }
      finally {
         if(serverSocket != null){
            serverSocket.close();
         }
      }
   }

   /**
    * Builds a trace of a line: each char paired with its numeric code, e.g. 'ab' gives
    * (a,97)(b,98), then the raw line in braces and a separator.
    */
   private String
   debugaString(String linha) {
      assert linha != null : "linha nula";
      int len = linha.length();
      int c = 0;
      StringBuffer sb = new StringBuffer();

      sb.append("\n{");
      for(int index = 0;index < len;index++){
         c = linha.charAt(index);
         sb.append("(" + (char)c + "," + c + ")");
      }
      sb.append("}");
      sb.append("{");
      sb.append(linha);
      sb.append("}\n");
      sb.append("------------------------------------------------\n");

      return sb.toString();
   }
}
