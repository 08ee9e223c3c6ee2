/*
 * Merges the library manifests into the app's manifest and writes the result as a new file. main
 * parses the app manifest first and records each element that has an android:name. Then it visits
 * the library folders in sorted order and passes each uses-permission and each child of a
 * library's application element to copy. copy decides between inserting a new element and merging
 * into an element that already exists. clean strips tools markup from each inserted subtree. All
 * steps share the app Document, the seen set and the applicationId taken from the package
 * attribute.
 */
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build step: merges the libraries' manifests into the app's (permissions and the children of
 * their application element, ${applicationId} filled in), so that aapt and Robolectric see what
 * the libraries declare. Usage: java MergeManifests.java APP_MANIFEST AAR_DIR OUT_MANIFEST
 */
public class MergeManifests {
    /**
     * Namespace URI that getAttributeNS uses to read android:name; it only matches because the
     * factory is namespace aware.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * Elements and attributes in this namespace are skipped or stripped, and tools:node is read
     * through it.
     */
    static final String TOOLS = "http://schemas.android.com/tools";

    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Without setNamespaceAware(true), getNamespaceURI returns null and getAttributeNS finds
        // nothing, so every copy test below would fail.
        Document app = factory.newDocumentBuilder().parse(new File(args[0]));
        Element manifest = app.getDocumentElement();
        // Replaces ${applicationId} in names and attribute values, so a library's
        // "${applicationId}.provider" under package "com.x" becomes "com.x.provider".
        String applicationId = manifest.getAttribute("package");
        // Takes the first application element anywhere in the manifest; uses-permission copies are
        // inserted in front of it.
        Element application = (Element) manifest.getElementsByTagName("application").item(0);
        Set<String> seen = new HashSet<>();
        // Seeds seen with keys such as "service:.Sync", so a library element with the same tag and
        // name is merged rather than added a second time.
        collectNames(manifest, seen);

        File[] libraries = new File(args[1]).listFiles();
        // Sorting fixes the merge order, so the output does not depend on the order the file
        // system lists the folders in.
        java.util.Arrays.sort(libraries);
        for (File library : libraries) {
            File file = new File(library, "AndroidManifest.xml");
            // Library folders without an AndroidManifest.xml are skipped.
            if (!file.isFile()) continue;
            Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
            for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (!(child instanceof Element)) continue;
                String tag = child.getNodeName();
                if (tag.equals("uses-permission")) {
                    // Passing application as the reference node puts each permission just before
                    // the application element, not after it.
                    copy(app, manifest, application, (Element) child, seen, applicationId);
                } else if (tag.equals("application")) {
                    for (Node item = child.getFirstChild(); item != null; item = item.getNextSibling()) {
                        if (item instanceof Element) {
                            // A null reference node appends the item at the end of the app's
                            // application element.
                            copy(app, application, null, (Element) item, seen, applicationId);
                        }
                    }
                }
            }
        }
        javax.xml.transform.Transformer out = TransformerFactory.newInstance().newTransformer();
        out.setOutputProperty(OutputKeys.INDENT, "yes");
        out.transform(new DOMSource(app), new StreamResult(new File(args[2])));
    }

    static void collectNames(Element element, Set<String> seen) {
        // The "*" wildcard returns every descendant in document order but not element itself; that
        // is enough here because the root manifest carries no android:name.
        NodeList all = element.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            String name = e.getAttributeNS(ANDROID, "name");
            // Elements without android:name get no key here.
            if (!name.isEmpty()) seen.add(e.getNodeName() + ":" + name);
        }
    }

    static void copy(Document app, Element parent, Element before, Element item, Set<String> seen, String applicationId) {
        // The placeholder is filled in before the key is built, so the key matches the name the
        // app would hold after the merge.
        String name = item.getAttributeNS(ANDROID, "name").replace("${applicationId}", applicationId);
        // This test runs before seen.add, so an item marked tools:node="remove" or in the tools
        // namespace neither gets copied nor claims its key.
        if (TOOLS.equals(item.getNamespaceURI()) || "remove".equals(item.getAttributeNS(TOOLS, "node"))) return;
        // seen.add returns false when the key is already present; in that case the item's children
        // are merged instead.
        if (!seen.add(item.getNodeName() + ":" + name)) {
            // Already there (such as Firebase's ComponentDiscoveryService): merge its children.
            NodeList same = parent.getElementsByTagName(item.getNodeName());
            for (int i = 0; i < same.getLength(); i++) {
                Element existing = (Element) same.item(i);
                if (!existing.getAttributeNS(ANDROID, "name").equals(name)) continue;
                for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
                    // Recursing with existing as parent merges the children the same way, so an
                    // entry the existing element already has is not added twice.
                    if (child instanceof Element) copy(app, existing, null, (Element) child, seen, applicationId);
                }
            }
            // The duplicate element itself is never inserted.
            return;
        }
        // importNode makes a deep copy owned by the app Document; a node owned by another Document
        // cannot be inserted directly.
        Element copy = (Element) app.importNode(item, true);
        clean(copy, applicationId);
        // Clean runs before the insert, so no tools attribute ever reaches the output.
        parent.insertBefore(copy, before);
    }

    /** Drops the tools: attributes (aapt does not know them) and fills in ${applicationId}. */
    static void clean(Element element, String applicationId) {
        NamedNodeMap attributes = element.getAttributes();
        // Iterates backwards because removing an attribute shrinks the NamedNodeMap; going forward
        // would skip the attribute after each one removed.
        for (int i = attributes.getLength() - 1; i >= 0; i--) {
            Node attribute = attributes.item(i);
            if (TOOLS.equals(attribute.getNamespaceURI())
                    || (attribute.getNodeName().startsWith("xmlns:") && TOOLS.equals(attribute.getNodeValue()))) {
                element.removeAttributeNode((org.w3c.dom.Attr) attribute);
            } else {
                // Every attribute that is kept gets the placeholder replaced, not only
                // android:name.
                attribute.setNodeValue(attribute.getNodeValue().replace("${applicationId}", applicationId));
            }
        }
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) clean((Element) child, applicationId);
        }
    }
}
