/*
 * Hands out namespace-aware DocumentBuilders from one shared static factory, set to ignore
 * element-content whitespace and to refuse external entities, external DTDs and XInclude. Each
 * call reconfigures the factory and creates its builder under a lock, so the validating flag
 * chosen by one caller is the one baked into that caller's builder.
 */
package tq.TQServerConnection.DocumentBuilderServer;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Provides access to the DocumentBuilder.
 *
 */
public class DocumentBuilderServer
{
  private static DocumentBuilderFactory sm_DocBuildFactory = DocumentBuilderFactory.newInstance();

  public static DocumentBuilderFactory getDocumentBuilderFactory()
  {
    return sm_DocBuildFactory;
  }

  public static DocumentBuilder getDocumentBuilder(boolean fp_bValidating) throws ParserConfigurationException
  {
    DocumentBuilder docBuilder = null;

    // The factory's settings are mutable shared state, so setting them and creating the builder
    // must happen inside the same lock.
    synchronized (sm_DocBuildFactory)
    {
      sm_DocBuildFactory.setValidating(fp_bValidating);

      sm_DocBuildFactory.setNamespaceAware(true);

      sm_DocBuildFactory.setIgnoringElementContentWhitespace(true);

      //Do not resolve external general entities
      setFeatureIfSupported("http://xml.org/sax/features/external-general-entities", false);

      //Do not resolve external parameter entities
      setFeatureIfSupported("http://xml.org/sax/features/external-parameter-entities", false);

      //Do not load external DTDs
      setFeatureIfSupported("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

      //Limit entity expansion and external access
      setFeatureIfSupported(XMLConstants.FEATURE_SECURE_PROCESSING, true);

      sm_DocBuildFactory.setXIncludeAware(false);

      docBuilder = sm_DocBuildFactory.newDocumentBuilder();

      // Every entity reference resolves to empty input, so no external resource is read even by a
      // parser that ignores the features above.
      docBuilder.setEntityResolver(new org.xml.sax.EntityResolver()
      {
        public org.xml.sax.InputSource resolveEntity(String publicId, String systemId)
        {
          return new org.xml.sax.InputSource(new java.io.StringReader(""));
        }
      });
    }

    // Each builder gets its own handler, which rethrows warnings too, so any parse problem
    // surfaces as an exception from parse.
    docBuilder.setErrorHandler(new DOMErrorHandler());

    return docBuilder;
  }

  /**
   * A feature the parser implementation does not support is skipped silently, and the other
   * settings still apply.
   */
  private static void setFeatureIfSupported(String fp_stFeature, boolean fp_bValue)
  {
    try
    {
      sm_DocBuildFactory.setFeature(fp_stFeature, fp_bValue);
    }
    catch (ParserConfigurationException e)
    {
      //Parser does not support the feature, continue without it
    }
  }
}
