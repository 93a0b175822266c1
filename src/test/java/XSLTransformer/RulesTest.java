/*
 * Checks the rules the jobs rest on: Statistics' median, error frequency, minimum, maximum and
 * average; EncodingFilterWriter's escaping of characters above 255; and XSLTransformer_2 refusing
 * an ini line that has no path.
 */
package XSLTransformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on.
 */
public class RulesTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void
   statisticsMedianAndErrorFrequency() {
      Statistics stat = new Statistics(new Object(),4,1);

      stat.stat(30,true);
      stat.stat(10,false);
      stat.stat(20,true);
      // The values 30, 10, 20 sort to 10, 20, 30, so the median is the middle one, 20.
      assertEquals(20,stat.getMediana());
      stat.stat(50,true);
      // With 50 the list is 10, 20, 30, 50, and the median is the mean of the two middle values:
      // (20+30)/2 = 25.
      assertEquals(25,stat.getMediana());
      // Only one of the four calls passed false, so false counts as an error: 1/4 = 0.25.
      assertEquals(0.25f,stat.getErrorFrequency(),0f);
      assertEquals(10,stat.getMin());
      assertEquals(50,stat.getMax());
      // (30+10+20+50)/4 is 27.5, reported as 27, so the average drops the fraction.
      assertEquals(27,stat.getAverage());
   }

   @Test
   public void
   encodingFilterWriterEscapesCharactersFrom256()
          throws Exception {
      StringWriter sw = new StringWriter();
      EncodingFilterWriter writer = new EncodingFilterWriter(sw);

      // 'a' and é (233) pass through unchanged, while U+0100 (256) and € (8364) become decimal
      // character references.
      writer.write("a\u00e9\u0100\u20ac",0,4);
      // The single-character write escapes too: 0x3b1 is 945.
      writer.write(0x3b1);
      writer.flush();
      assertEquals("a\u00e9&#256;&#8364;&#945;",sw.toString());
   }

   @Test
   public void
   iniFileWithoutPathIsRefused()
          throws Exception {
      File ini = tmp.newFile("bad.ini");
      // The second line gives a name with no stylesheet path.
      Files.write(ini.toPath(),"hello conf/hello.xsl\nlonely\n".getBytes());

      try{
         new XSLTransformer_2(ini.getPath());
         fail("no exception");
      }
      catch(Exception ex) {
         // The error message quotes the line it rejected.
         assertTrue(ex.getMessage().contains("invalid xslt ini file format:lonely"));
      }
   }
}
