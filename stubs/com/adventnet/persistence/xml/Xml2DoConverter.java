// Stand-in for the service-desk platform's Xml2DoConverter: each element under the root is a row of the table it
// names, its attributes the columns.
package com.adventnet.persistence.xml;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Xml2DoConverter {
    private Xml2DoConverter() {
    }

    public static DataObject transform(InputSource source) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = f.newDocumentBuilder().parse(source).getDocumentElement();
        DataObject dobj = DataAccess.constructDataObject();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                Row row = new Row(n.getNodeName());
                NamedNodeMap attrs = n.getAttributes();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String v = attrs.item(i).getNodeValue();
                    row.set(attrs.item(i).getNodeName(), v.matches("-?\\d{1,18}") ? (Object) Long.valueOf(v) : v);
                }
                dobj.addRow(row);
            }
        }
        return dobj;
    }
}
