/*
 * Runs each program end to end through its own main method and checks what it prints or writes.
 * Before every test System.out is swapped for a stream over an in-memory buffer, and after it the
 * saved stream is put back, so printed() and count() can read everything the programs and their
 * threads wrote. The server test starts XSLTServer on a free loopback port in a background thread,
 * waits for its listening line, then runs TestServer against it. The load test serves a tiny local
 * HTTP endpoint to StressScieloServer, and the last two tests check ExtraiUrls' output file and
 * XSLTransformer_2's lookup by ini name or by path.
 */
package XSLTransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * One test a job, through the programs' own main methods.
 */
public class JobsTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private PrintStream savedOut;
   private ByteArrayOutputStream out;

   @Before
   public void
   captureOut() {
      savedOut = System.out;
      out = new ByteArrayOutputStream();
      System.setOut(new PrintStream(out,true));
   }

   @After
   public void
   restoreOut() {
      System.setOut(savedOut);
   }

   private String
   printed() {
      // PrintStream's write methods lock the stream itself, so holding the same lock keeps this
      // read from landing in the middle of a print from another thread.
      synchronized(System.out){
         return out.toString();
      }
   }

   private int
   count(String regex) {
      // MULTILINE lets ^ and $ match at each line break, so a pattern counts printed lines rather
      // than matching the whole buffer once.
      Matcher m = Pattern.compile(regex,Pattern.MULTILINE).matcher(printed());
      int n = 0;

      while(m.find()){
         n++;
      }
      return n;
   }

   @Test(timeout = 20000)
   public void
   serverAnswersEveryClientWhenMoreThreadsThanWorkers()
          throws Exception {
      int port;
      // Binding port 0 lets the system pick a free port; the socket is closed before the server
      // starts so that the server can bind that port.
      try(ServerSocket free = new ServerSocket(0,1,InetAddress.getLoopbackAddress())){
         port = free.getLocalPort();
      }
      final String[] args = {String.valueOf(port),"conf/xslt.ini","1"};
      Thread server = new Thread(() -> {
         try{
            XSLTServer.main(args);
         }
         catch(Exception ex) {
            ex.printStackTrace();
         }
      });
      // A daemon thread lets the JVM exit while the server is still running.
      server.setDaemon(true);
      server.start();
      // Polls the buffer until the server reports it is listening; if it never does, the 20 second
      // timeout ends the test.
      while(!printed().contains("XSLTServer listening on port:" + port)){
         Thread.sleep(20);
      }

      // a document whose line breaks the server must keep
      File xml = tmp.newFile("greeting.xml");
      Files.write(xml.toPath(),"<greeting\nid=\"1\"><name>World</name></greeting>\n".getBytes());
      TestServer.main(new String[] {"localhost",String.valueOf(port),xml.getPath(),"hello","4"});
      // Expects exactly four whole lines, matching the "4" given to TestServer, each the
      // transformed greeting with its ISO-8859-1 declaration.
      assertEquals(4,count("^<\\?xml version=\"1.0\" encoding=\"ISO-8859-1\"\\?><p>Hello, World!</p>$"));
      // The end-of-message marker must not leak into the printed answers.
      assertFalse(printed().contains(XSLTServer.END_OF_MESS_SYMBOL));
   }

   @Test(timeout = 20000)
   public void
   loadTesterCountsHitsAndErrors()
          throws Exception {
      // Port 0 picks a free port, and backlog 0 asks for the system default.
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1",0),0);
      http.createContext("/",exchange -> {
         // Only the path /ok answers 200; every other path gets 404.
         int code = exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404;
         byte[] body = "body".getBytes();
         exchange.sendResponseHeaders(code,body.length);
         exchange.getResponseBody().write(body);
         exchange.close();
      });
      http.start();
      try{
         String base = "http://127.0.0.1:" + http.getAddress().getPort();
         File urls = tmp.newFile("urls.txt");
         // Three lines: one that succeeds, one that answers 404 and one that is not a URL at all.
         Files.write(urls.toPath(),(base + "/ok\n" + base + "/missing\nnot a url\n").getBytes());

         StressScieloServer.main(new String[] {"file=" + urls.getPath(),"2","1"});
      }
      finally {
         // Stopping in finally, with no delay, frees the port even if main throws.
         http.stop(0);
      }
      // the last hit's line may come after the summary: wait for all six
      while(count(",\\d+\\] - ") < 6){
         Thread.sleep(20);
      }
      assertTrue(printed().contains("total hits = 6"));
      // Four of the six hits are errors, the two 404s and the two bad lines, and 4/6 printed as a
      // float is 0.6666667.
      assertTrue(printed().contains("error frequency = 0.6666667"));
      // A line that is not a URL is logged with status -1 and null in place of the URL.
      assertEquals(2,count(",-1,\\d+\\] - null$"));
      assertEquals(2,count(",200,\\d+\\] - .*/ok$"));
      assertEquals(2,count(",404,\\d+\\] - .*/missing$"));
   }

   @Test
   public void
   extraiUrlsWritesPrefixedUrls()
          throws Exception {
      File log = tmp.newFile("access.log");
      // The path comes from the quoted GET request on each line, and the query string is kept.
      Files.write(log.toPath(),"1.2.3.4 - \"GET /a.html\" 200\nx \"GET /b?c=d\"\n".getBytes());

      // The result goes to a file named after the log plus ".out".
      ExtraiUrls.main(new String[] {log.getPath(),"http://127.0.0.1:8080"});
      assertEquals("http://127.0.0.1:8080/a.html\nhttp://127.0.0.1:8080/b?c=d\n",
                   new String(Files.readAllBytes(new File(log.getPath() + ".out").toPath())));
   }

   @Test
   public void
   transformerUsesIniNameOrStylesheetPath()
          throws Exception {
      // The relative path assumes the tests run from the project root.
      XSLTransformer_2 transformer = new XSLTransformer_2("conf/xslt.ini");
      // The euro sign is U+20AC, above 255, so both outputs must carry it as &#8364;.
      String xml = "<greeting><name>\u20ac</name></greeting>";
      StringWriter byName = new StringWriter();
      StringWriter byPath = new StringWriter();
      StringWriter errors = new StringWriter();
      BufferedWriter errorsOut = new BufferedWriter(errors);
      File outside = new File(tmp.getRoot(),"hello.xsl");
      // The copy lives outside conf, which is the ini file's folder, so lookup by this path must
      // fail.
      Files.copy(new File("conf/hello.xsl").toPath(),outside.toPath());

      transformer.transform("UTF-8","hello",xml,new BufferedWriter(byName));
      transformer.transform("ISO-8859-1","conf/hello.xsl",xml,new BufferedWriter(byPath));
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><p>Hello, &#8364;!</p>",byName.toString());
      assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><p>Hello, &#8364;!</p>",byPath.toString());
      // a path outside the ini file's folder, then a broken document: the output tells the error
      transformer.transform("UTF-8",outside.getPath(),xml,errorsOut);
      transformer.transform("UTF-8","hello","<greeting>",errorsOut);
      errorsOut.flush();
      // Exactly two lines: the not-found message naming the path, then an error line for the
      // unclosed document.
      assertTrue(errors.toString().matches("ERROR: xslt <" + outside.getPath() + "> not found.\nERROR: .+\n"));
   }
}
