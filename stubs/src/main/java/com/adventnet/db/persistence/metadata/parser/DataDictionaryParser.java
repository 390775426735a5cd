/*
 * Stand-in for the persistence framework's data-dictionary parser (the framework cannot be had).
 * Reads the data-dictionary XML of the design (data-dictionary.xml, dd-files.xml, meta-dd.xml).
 */
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataDictionaryParser {

    private DataDictionaryParser() {
    }

    /**
     * The dictionary at the URL. Every table gets the dictionary's name as its module. A column
     * marked unique="true" also gives the table a single-column unique key named
     * &lt;table&gt;_UK&lt;n&gt;, n counting the table's unique keys from 0 in document order.
     */
    public static DataDictionary getDataDictionary(URL url) throws Exception {
        Document document;
        try (InputStream in = url.openStream()) {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        }
        Element root = document.getDocumentElement();
        String moduleName = root.getAttribute("name");
        List<TableDefinition> tables = new ArrayList<TableDefinition>();
        for (Element tableElement : children(root, "table")) {
            tables.add(parseTable(tableElement, moduleName));
        }
        return new DataDictionary(tables);
    }

    private static TableDefinition parseTable(Element tableElement, String moduleName) {
        String tableName = tableElement.getAttribute("name");
        TableDefinition td = new TableDefinition(tableName);
        td.setModuleName(moduleName);
        td.setTemplate(Boolean.parseBoolean(tableElement.getAttribute("template")));
        int uniqueKeyCount = 0;
        for (Element element : children(tableElement, null)) {
            switch (element.getTagName()) {
                case "column":
                    ColumnDefinition column = new ColumnDefinition();
                    column.setColumnName(element.getAttribute("name"));
                    column.setDataType(element.getAttribute("type"));
                    if (element.hasAttribute("max-size")) {
                        column.setMaxLength(Integer.parseInt(element.getAttribute("max-size").trim()));
                    }
                    if (element.hasAttribute("nullable")) {
                        column.setNullable(Boolean.parseBoolean(element.getAttribute("nullable")));
                    }
                    column.setUnique(Boolean.parseBoolean(element.getAttribute("unique")));
                    column.setGenerated(Boolean.parseBoolean(element.getAttribute("generated")));
                    if (element.hasAttribute("default")) {
                        column.setDefaultValue(element.getAttribute("default"));
                    }
                    td.addColumnDefinition(column);
                    if (column.isUnique()) {
                        UniqueKeyDefinition uk = new UniqueKeyDefinition();
                        uk.setName(tableName + "_UK" + uniqueKeyCount++);
                        uk.addColumn(column.getColumnName());
                        td.addUniqueKey(uk);
                    }
                    break;
                case "primary-key":
                    PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                    pk.setName(element.getAttribute("name"));
                    for (Element col : children(element, "column")) {
                        pk.addColumnName(col.getTextContent().trim());
                    }
                    td.setPrimaryKey(pk);
                    break;
                case "foreign-key":
                    ForeignKeyDefinition fk = new ForeignKeyDefinition();
                    fk.setName(element.getAttribute("name"));
                    fk.setMasterTableName(element.getAttribute("reference-table"));
                    if (element.hasAttribute("constraints")) {
                        fk.setConstraints(element.getAttribute("constraints"));
                    }
                    for (Element col : children(element, "column")) {
                        fk.addColumnPair(col.getAttribute("local"), col.getAttribute("reference"));
                    }
                    td.addForeignKey(fk);
                    break;
                case "unique-key":
                    UniqueKeyDefinition uk = new UniqueKeyDefinition();
                    uk.setName(element.getAttribute("name"));
                    for (Element col : children(element, "column")) {
                        uk.addColumn(col.getTextContent().trim());
                    }
                    td.addUniqueKey(uk);
                    uniqueKeyCount++;
                    break;
                case "index":
                    IndexDefinition index = new IndexDefinition();
                    index.setName(element.getAttribute("name"));
                    for (Element col : children(element, "column")) {
                        index.addColumn(col.getTextContent().trim());
                    }
                    td.addIndex(index);
                    break;
                default:
                    break;
            }
        }
        return td;
    }

    /** The child elements of the parent, all of them or those with the tag. */
    private static List<Element> children(Element parent, String tag) {
        List<Element> elements = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && (tag == null || tag.equals(node.getNodeName()))) {
                elements.add((Element) node);
            }
        }
        return elements;
    }
}
