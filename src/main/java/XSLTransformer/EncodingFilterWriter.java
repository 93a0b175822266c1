/*
 * Wraps a writer so that each char with code 256 or above is written as a decimal character
 * reference, while lower chars pass through unchanged; the string and array writes all go through
 * the same per-char rule.
 */
package XSLTransformer;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * A writer that transform a non ISO-8859-1 char into unicode.
 */
public
class EncodingFilterWriter extends FilterWriter {

   public
   EncodingFilterWriter(Writer out) {
      super(out);
   }

   /**
    * Checks only for a null array and negative arguments, then walks len chars starting at off. A
    * char of 233 is written as is, and a char of 1055 becomes &#1055;.
    */
   public void
   write(char cbuf[],int off,int len)
         throws IOException {
      char c = 0;
      int index = off;
      int length = len;

      if (cbuf == null){
         throw new IOException("write/null cbuf");
      }
      if (off < 0){
         throw new IOException("write/off[" + off + "] < 0");
       }
      if (len < 0){
         throw new IOException("write/len[" + len + "] < 0");
      }

      while(length > 0){
         c = cbuf[index];
         if(c< 256){
            super.write(c);
         }
         else {
            super.write("&#" + (int)c + ";");
         }
         length--;
         index++;
      }
   }

   public void
   write(int c)
        throws IOException {
      if(c < 256){
         super.write((char)c);
      }
      else{
         super.write("&#" + c + ";");
      }
   }

   public void
   write(String str,int off,int len)
        throws IOException {
      if(str == null){
         throw new IOException("write/null string");
      }
      // The whole string becomes an array, so off and len index into it exactly as they would
      // index the string.
      char cbuf[] = str.toCharArray();

      write(cbuf,off,len);
   }
}
