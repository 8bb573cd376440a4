/*
 * Serializes a DOM Document to a UTF-8 stream as indented XML. The output is an XML declaration, a
 * stylesheet instruction pointing at TQData.xsl, any DTD lines collected through addLineToDTD, and
 * then the root element. outputElement and outputloop recurse through the tree: outputloop
 * dispatches each child by node type, and outputElement adds one indent step per level. DTD lines
 * must be added before write, since write reads the buffer when it runs.
 */
package tq.TQServerConnection.util;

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

public class CreateXMLFile
{
    /**
     * Indent added per nesting level: the root sits at column 0, its children at 4 spaces and
     * grandchildren at 8.
     */
    private static final String     TAB = "    ";
    private Document                m_DOC = null;
    private StringBuffer            m_stDTD = new StringBuffer(2048);

    /**
     * Constructor.
     * @param fp_DOC A DOM Document used to create a physical XML file.
     */
    public CreateXMLFile( Document fp_DOC )
    {
        m_DOC = fp_DOC;
    }

    /**
     * Adds a line to the file's DTD specification.
     * @param fp_stDTDLine a String representing a line in the file's DTD
     */
    public void addLineToDTD( String fp_stDTDLine )
    {
        // Each line ends with CR LF and is written verbatim, so it must already be valid DTD
        // markup.
        m_stDTD.append(fp_stDTDLine + "\r\n");
    }

    /**
     * Write method, causes DOM tree data traversal and physical file access.
     * @param stream a stream object to write data to.
     */
    public void write( OutputStream stream )
        throws IOException
    {
        PrintWriter out = new PrintWriter(new OutputStreamWriter(stream, "UTF-8"));

        outputHeading(out);
        outputDTD(out);
        out.println();

        outputElement(out, m_DOC.getDocumentElement(), "");

        out.flush();
        // PrintWriter hides IOExceptions, so checkError after the flush is how a failed write
        // surfaces; the stream is flushed but not closed.
        if (out.checkError())
            throw new IOException("The XML file could not be written");
    }

    private void outputDTD( PrintWriter fp_Out )
    {
        fp_Out.print(m_stDTD.toString());
    }

    private void outputHeading( PrintWriter fp_Out )
    {
        fp_Out.println("<?xml version=\"1.0\" ?>");
        fp_Out.println("<?xml-stylesheet type=\"text/xsl\" href=\"TQData.xsl\" ?>");
    }

    private void outputElement( PrintWriter fp_Out, Element node, String indent )
    {
        // Every element gets separate open and close tags on their own lines, even when it has no
        // children.
        fp_Out.print(indent + "<" + node.getTagName());

        NamedNodeMap nm = node.getAttributes();

        for ( int i = 0; i < nm.getLength(); i++)
        {
            Attr attr = (Attr) nm.item(i);
            // The & is replaced first so that the entities added next are not escaped again; a<b &
            // "c" becomes a&lt;b &amp; &quot;c&quot;.
            fp_Out.print(" " + attr.getName() + "=\"" + attr.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;") + "\"");
        }

        fp_Out.println(">");

        NodeList list = node.getChildNodes();

        for ( int i = 0; i < list.getLength(); i++ )
            outputloop(fp_Out, list.item(i), indent + TAB);

        fp_Out.println(indent + "</" + node.getTagName() + ">");
    }

    private void outputText( PrintWriter fp_Out, Text node, String indent )
    {
        // Text is re-indented and placed on its own line, so whitespace in mixed content changes;
        // only & and < are escaped.
        fp_Out.println(indent + node.getData().replace("&", "&amp;").replace("<", "&lt;"));
    }

    private void outputCDATASection( PrintWriter fp_Out, CDATASection node, String indent )
    {
        // CDATA, comment and processing-instruction data are written unescaped.
        fp_Out.println(indent + "<![CDATA[" + node.getData() + "]]>");
    }

    private void outputComment( PrintWriter fp_Out, Comment node, String indent )
    {
        fp_Out.println(indent + "<!-- " + node.getData() + " -->");
    }

    private void outputProcessingInstructionNode( PrintWriter fp_Out, ProcessingInstruction node, String indent )
    {
        fp_Out.println(indent + "<?" + node.getTarget() + " " + node.getData() + "?>");
    }

    private void outputloop( PrintWriter fp_Out, Node node, String indent )
    {
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE:
                outputElement(fp_Out, (Element) node, indent);
            break;

            case Node.TEXT_NODE:
                outputText(fp_Out, (Text) node, indent);
            break;

            case Node.COMMENT_NODE:
                outputComment(fp_Out, (Comment) node, indent);
            break;

            case Node.PROCESSING_INSTRUCTION_NODE:
                outputProcessingInstructionNode(fp_Out, (ProcessingInstruction) node, indent);
            break;

            case Node.CDATA_SECTION_NODE:
                outputCDATASection(fp_Out, (CDATASection) node, indent);
            break;

            default:
                // Other node types, such as entity references, become a literal "Unknown node
                // type: n" line in the output rather than an error.
                fp_Out.println("Unknown node type: " + node.getNodeType());
        }
    }
}
