package XSLTransformer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * This class is a wrapper over JAXP.
 * This class transforms XML documents with XSL files declared in the xslt_ini file
 * (specified as parameter of the constructor).
**/

public class XSLTransformer_2 {
    //XSLT file filter
    class XSLTFileFilter implements FileFilter {
        final String EXT1 =".XSL";
        final String EXT2 =".XSLT";

        public boolean accept( File pathname) {
            assert pathname != null : "XSLTFileFilter/null pathname";
            String name = null;
            name = pathname.getName().toUpperCase();
            return ( pathname.isFile()&&
                    (name.endsWith( EXT1 )||
                     name.endsWith( EXT2 )
                    )
                   );
        }
    }

    private static Logger logger =
        Logger.getLogger( "XSLTransformer.XSLTransformer");
    //Templates cache
    private Map <String,Templates> cache;
    //Folder of the ini file, the only one whose xslt files are read by path
    private String folder;

    /**
     * Create a new XSLTransformer_2 object
     * reading xslt ini file.
     * @param xslt_ini  xsl names-files to read.
     * @throws Exception When any error occurs reading xslt ini file.
    **/
    public XSLTransformer_2( String xslt_ini ) throws Exception {
        if ( xslt_ini == null ) {
            throw new NullPointerException( "XSLTServer/null xslt ini file" );
        }
        //Initialize cache
        cache  =new HashMap < String,Templates > ();
        folder = new File( xslt_ini ).getCanonicalFile().getParent();

        //Read xslt ini file
        readXSLT( xslt_ini );
        logger.fine( "XSLTransformer/object created" );
    }

    /**
     * Transforms a XML document
     * using a predefined transform specification.
     * @param  encoding Output encoding
     * @param  xsltName xslt name
     * @param  inXml    Input XML document
     * @param  outXml   BufferedWriter object where to write the result
    **/
    public void transform( 
        String encoding
        ,String xsltName
        ,String inXml
        ,BufferedWriter outXml ) {

        //Check parameters
        if ( encoding == null ) {
            logger.warning( "transform/null output encoding" );
            throw new NullPointerException( "transform/null output encoding" );
        }

        if ( xsltName == null ) {
            logger.warning( "transform/null xslt name" );
            throw new NullPointerException( "transform/null xslt name" );
        }

        if ( inXml == null ) {
            logger.warning( "transform/null input document" );
            throw new NullPointerException( "transform/null input document" );
        }

        if ( outXml == null ) {
            logger.warning( "transform/null OutputStream" );
            throw new NullPointerException( "transform/null BufferedWriter" );
        }

        //Transforming ...
        try{
            Transformer transformer = null;

            //Get Transformer object
            transformer = getTransformer( xsltName );
            if ( transformer == null ) {
                throw new Exception ("xslt <"+xsltName+"> not found.");
            }

            //Set output encoding
            transformer.setOutputProperty( OutputKeys.ENCODING, encoding );

            //Transform document
            transformer.transform (
                 new StreamSource ( new StringReader( inXml ) )
                ,new StreamResult( new EncodingFilterWriter( outXml ))
            );
        }catch( Exception ex ) {
            logger.warning(
             "transform/xsltName[" + xsltName + "]/" + ex );
             System.err.println( "transform/" + ex );
             try {
                 outXml.write( "ERROR: " + ex.getMessage() + "\n" );
             }catch( IOException ioex ) {
                 logger.warning( "transform/" + ioex );
             }
        }
        logger.fine( "transform/ok" );
    }

    /**
     * Reads the xslt ini file
     * and loads a templates cache.
     * @param xslt_ini Filename of the ini file.
     * @throws Exception When any exception occurs reading setup file.
    **/
    private void readXSLT( String xslt_ini ) throws Exception {
        assert xslt_ini != null : "readXSLT/null xslt ini file";
        File file = new File( xslt_ini);
        BufferedReader br = new BufferedReader( new FileReader( file ) );
        String line       = null;
        String[] elems    = null;
        while(( line = br.readLine()) != null ) {
            if ( line.trim().length() == 0 ) {
                continue;
            }
            elems = line.trim().split( "[ +\\t+,;]", 2 );
            switch ( elems.length ) {
                case 2:
                    putXSLT( elems[0].trim(), elems[1].trim());
                    break;
                default:
                    //Error - invalid file
                    throw new Exception(
                        "readXSLT/invalid xslt ini file format:" + line );
            }
        }
        br.close();
        logger.fine( "readXSLT/ok" );
    }

   /**
    * Puts a named Templates to cache
    * Preconditions : parameters different of null
    *                 a valid path
    * @param  name       Transformation name
    * @param  path       Transformation filename
    * @return Templates  Templates cached relative to path.
    * @throws Exception  If path is not a file
    *                    If the templates cannot be created
   **/
   private synchronized Templates putXSLT (
    String name
   ,String path
   ) throws Exception {
        assert name != null : "putXSLT/null name";
        assert path != null : "putXSLT/null path";

        File  file  = new File( path );
        TransformerFactory factory = null;
        Templates templates = cache.get(name);

        //Check file
        if ( !file.isFile() ) {
            throw new Exception( "putXSLT/ "+path+" is not a file" );
        }

        //If no cached, parse xslt template
        //and put to cache.
        if ( templates == null ) {
            //Constructs Templates object
            factory = TransformerFactory.newInstance();
            //Documents may not read external DTDs or entities
            factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
            templates =
                factory.newTemplates( new StreamSource( file ) );
            logger.info( "reading xslt file:" + name );
            //Puts in cache
            cache.put( name, templates );
            logger.fine( "putXSLT/putting template - " + name);
        }
        logger.fine( "putXSLT/ok" );
        return templates;
   }

    /**
     * Gets a transformer for the xslt document.
     * If the name is not cached, it is read as an xslt file path
     * inside the ini file's folder.
     * @param  name xslt document name
     * @throws Exception If the xslt file cannot be read
     *                   If the transformer cannot be created
     * @return  Transformer object, <code>null</code> if no xslt entry is found.
    **/
    private synchronized Transformer getTransformer( String name )
    throws Exception {
        assert name != null : "getTransformer/null name";
        Transformer transformer = null;
        String tname = name.trim();
        Templates templates = cache.get( tname );
        //If no template in cache, read template inside the ini file's folder
        if ( templates == null
             && new File( tname ).getCanonicalPath().startsWith( folder + File.separator ) ) {
            templates = putXSLT( tname, tname);
        }

        if ( templates == null ) {
            logger.warning( "getTransformer/XSLT specification[" + tname +"]not found" );
        }else{
            //Get a transformer
            transformer = templates.newTransformer();
            logger.fine( "getTransformer/ok" );
        }
        return transformer;
    }

    /**
     * Changes the file pathname extension
     * @param filename  filename to change
     * @param extension new file extension. '.' is optional
     * @return the path with the extension changed.
    **/
    private static String changeFileExtension (
     String filename
    ,String extension ) {
        assert filename != null : "changeFileExtension/null file name";
        String[] parts = null;// Filename's parts
        String ext = ( extension == null ? "" : extension.trim() );// Extension without spaces
        int len = 0;// Index of the last filename part
        StringBuilder sb = new StringBuilder();
        String last = null;
        //Splits parts
        parts = filename.split("\\.");
        len = parts.length - 1;
        //Builds non-extension name
        sb.append( parts[0].trim() );
        for (int counter = 1; counter < len; counter++) {
            sb.append("." );
            sb.append( parts[counter].trim() );
        }
        //Verify whether last part is a dir name or not
        if ( len > 0 ) {
            last = parts[len];
            if ( ( last.contains("/")) || ( last.contains("\\") ) ) {
                sb.append("." );
                sb.append( last.trim() );
            }
        }
        //Adds the extension to name
        if ( ext.length() > 0 ) {
            if ( ext.charAt( 0 ) != '.' ) {
                sb.append("." );
            }
            sb.append( ext );
        }
        return sb.toString();
    }
}
