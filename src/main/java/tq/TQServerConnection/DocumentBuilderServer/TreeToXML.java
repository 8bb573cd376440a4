/*
 * Serialises a DOM document as indented text: an XML declaration, then the DTD lines gathered
 * through addLineToDTD when the document is standalone, then the root element written recursively.
 * outputElement and outputloop call each other, each nested level adding one TAB of indentation,
 * and every emitted node ends with CRLF. The document, version and standalone flag are fixed at
 * construction, and DTD lines must be added before write to appear.
 */
package tq.TQServerConnection.DocumentBuilderServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * Converts a DOM tree to a stream
 *
 */
public class TreeToXML
{
  private static final String TAB = "    ";
  private Document m_DOC = null;

  /**
   * Holds DTD lines in call order, each ended by CRLF; it is written only when the standalone flag
   * is true.
   */
  private StringBuffer m_stDTD = new StringBuffer(2048);

  private float m_fVersion = 1.0f;

  private boolean m_bStandAlone = true;

  public TreeToXML(Document fp_DOC, float fp_fVersion, boolean fp_bStandAlone)
  {
    m_DOC = fp_DOC;

    m_fVersion = fp_fVersion;

    m_bStandAlone = fp_bStandAlone;
  }

  public void addLineToDTD(String fp_stDTDLine)
  {
    m_stDTD.append(fp_stDTDLine + "\r\n");
  }

  public void write(OutputStream stream) throws IOException
  {
    // write flushes but never closes the stream, so the caller still owns and closes it. The
    // PrintWriter encodes UTF-8, the encoding XML readers assume without a declaration.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));

    //Write the standard header (i.e. <?xml version="1.0" standalone="yes"?> )
    outputHeading(out, m_fVersion, m_bStandAlone);

    //Print the DTD if the document is standalone
    if (true==m_bStandAlone)
    {
      outputDTD(out);
    }

    //New Line
    out.print("\r\n");

    //Output the rest of the XML tree
    outputElement(out, m_DOC.getDocumentElement(), "");

    out.flush();
  }

  private void outputDTD(PrintWriter fp_Out)
  {
    fp_Out.print(m_stDTD.toString());
  }

  private void outputHeading(PrintWriter fp_Out, float fp_fVersion, boolean fp_bStandAlone)
  {
    // The version goes through Float.toString, so 1.0f prints as "1.0"; a true standalone flag
    // yields standalone="yes".
    fp_Out.print("<?xml version=\"" + Float.toString(fp_fVersion) + "\" "
                 + "standalone=\"" + ((fp_bStandAlone) ? ("yes\"") : ("no\"")) + "?>\r\n");
  }

  private void outputElement(PrintWriter fp_Out, Element node, String indent)
  {
    fp_Out.print(indent + "<" + node.getTagName());

    NamedNodeMap nm = node.getAttributes();

    for (int i = 0; i < nm.getLength(); i++)
    {
      Attr attr = (Attr) nm.item(i);

      // The ampersand is replaced first so the entities made by later replacements are not escaped
      // again; for example a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
      fp_Out.print(" " + attr.getName() + "=\"" + attr.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
    }

    // The start tag is never self-closed, so an empty element still gets a separate start and end
    // tag.
    fp_Out.print(">\r\n");

    NodeList list = node.getChildNodes();

    for (int i = 0; i < list.getLength(); i++)
    {
      outputloop(fp_Out, list.item(i), indent + TAB);
    }

    fp_Out.print(indent + "</" + node.getTagName() + ">\r\n");
  }

  private void outputText(PrintWriter fp_Out, Text node, String indent)
  {
    // Only & and < are escaped, and the indent and CRLF wrapped around the data become part of the
    // text content when the output is reread.
    fp_Out.print(indent + node.getData().replace("&", "&amp;").replace("<", "&lt;") + "\r\n");
  }

  private void outputCDATASection(PrintWriter fp_Out, CDATASection node, String indent)
  {
    // CDATA data is written verbatim, with no escaping.
    fp_Out.print(indent + "<![CDATA[" + node.getData() + "]]>\r\n");
  }

  private void outputComment(PrintWriter fp_Out, Comment node, String indent)
  {
    fp_Out.print(indent + "<!-- " + node.getData() + " -->\r\n");
  }

  private void outputProcessingInstructionNode(PrintWriter fp_Out, ProcessingInstruction node, String indent)
  {
    fp_Out.print(indent + "<?" + node.getTarget() + " " + node.getData() + "?>\r\n");
  }

  private void outputloop(PrintWriter fp_Out, Node node, String indent)
  {
    switch(node.getNodeType())
    {
      case Node.CDATA_SECTION_NODE: outputCDATASection(fp_Out, (CDATASection)node, indent); break;

      case Node.COMMENT_NODE: outputComment(fp_Out, (Comment)node, indent); break;

      case Node.ELEMENT_NODE: outputElement(fp_Out, (Element)node, indent); break;

      case Node.PROCESSING_INSTRUCTION_NODE: outputProcessingInstructionNode(fp_Out, (ProcessingInstruction)node, indent); break;

      case Node.TEXT_NODE: outputText(fp_Out, (Text)node, indent); break;

      // Any other node type, such as an entity reference, is written as a plain line naming its
      // numeric type instead of markup.
      default: fp_Out.print("Unknown node type: " + node.getNodeType() + "\r\n");
    }
  }
}
