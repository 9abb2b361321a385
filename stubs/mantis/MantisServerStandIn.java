/*
 * Stand-in for a MantisBT server's MantisConnect SOAP endpoint, for trying and testing MergeTool
 * where no MantisBT server can be had. It serves, from a plain data file, just the operations that
 * MergeTool calls, as SOAP 1.1 RPC/encoded responses that the Axis client classes of
 * mantis-axis-soap-client read.
 *
 * Start: java stubs/mantis/MantisServerStandIn.java PORT [DATA_FILE]
 * Endpoint: http://127.0.0.1:PORT/mantisconnect.php (any path is served)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MantisServerStandIn {

    private static final String NS = "http://futureware.biz/mantisconnect";

    /** Records of the data file by kind, e.g. "issue" gives [[12, 1, 50, summary], ...]. */
    private final Map<String, List<String[]>> data = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path dataFile = Path.of(args.length > 1 ? args[1] : "stubs/mantis/mantis-data.txt");
        MantisServerStandIn standIn = new MantisServerStandIn(dataFile);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("MantisBT stand-in listening on http://127.0.0.1:" + port + "/mantisconnect.php");
    }

    MantisServerStandIn(Path dataFile) throws IOException {
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            data.computeIfAbsent(f[0], k -> new ArrayList<>()).add(Arrays.copyOfRange(f, 1, f.length));
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        int code = 200;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            Document doc = dbf.newDocumentBuilder().parse(ex.getRequestBody());
            Element bodyElement = firstChild(doc.getDocumentElement(), "Body");
            Element call = firstChild(bodyElement, null);
            Map<String, String> params = new HashMap<>();
            for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    params.put(n.getLocalName(), n.getTextContent().trim());
                }
            }
            String op = call.getLocalName();
            body = "<ns1:" + op + "Response xmlns:ns1=\"" + NS + "\">" + answer(op, params) + "</ns1:" + op + "Response>";
        } catch (Exception e) {
            code = 500;
            body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></SOAP-ENV:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:tns=\"" + NS + "\">"
                + "<SOAP-ENV:Body SOAP-ENV:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" + body
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Computes the return value of an operation as its XML. */
    private String answer(String op, Map<String, String> p) {
        if (op.equals("mc_version")) {
            // Always answers this fixed version, whereas a real MantisBT server reports the
            // version it runs.
            return "<return xsi:type=\"xsd:string\">1.2.19</return>";
        }
        List<String> projectIds = login(p.get("username"), p.get("password"));
        List<String> items = new ArrayList<>();
        switch (op) {
        case "mc_enum_status":
            for (String[] s : records("status")) {
                items.add(struct("ObjectRef", integer("id", s[0]) + string("name", s[1])));
            }
            return array("ObjectRef", items);
        case "mc_projects_get_user_accessible":
            for (String[] pr : records("project")) {
                if (projectIds.contains(pr[0])) {
                    items.add(struct("ProjectData", integer("id", pr[0]) + string("name", pr[1])));
                }
            }
            return array("ProjectData", items);
        case "mc_filter_get":
            for (String[] f : records("filter")) {
                if (f[1].equals(project(p, projectIds))) {
                    // Each filter is reported as public, with a filter string built from its
                    // status list, where a real server gives each stored filter's own flag and
                    // filter string.
                    items.add(struct("FilterData", integer("id", f[0]) + integer("project_id", f[1])
                            + "<is_public xsi:type=\"xsd:boolean\">true</is_public>" + string("name", f[2])
                            + string("filter_string", "status=" + f[3])));
                }
            }
            return array("FilterData", items);
        case "mc_project_get_issue_headers":
            return issues(project(p, projectIds), null, p);
        case "mc_filter_get_issue_headers":
            String projectId = project(p, projectIds);
            for (String[] f : records("filter")) {
                if (f[0].equals(p.get("filter_id")) && f[1].equals(projectId)) {
                    return issues(projectId, Arrays.asList(f[3].split(",")), p);
                }
            }
            throw new IllegalArgumentException("Filter " + p.get("filter_id") + " not found");
        default:
            throw new IllegalArgumentException("Operation " + op + " is not served by this stand-in");
        }
    }

    /** The project's issues whose status is one of the statuses (all if null), one page of them. */
    private String issues(String projectId, List<String> statuses, Map<String, String> p) {
        List<String> items = new ArrayList<>();
        for (String[] i : records("issue")) {
            if (i[1].equals(projectId) && (statuses == null || statuses.contains(i[2]))) {
                // Headers carry only id, project, status and summary; a real server's
                // IssueHeaderData also holds members such as priority, severity, handler and last
                // update.
                items.add(struct("IssueHeaderData", integer("id", i[0]) + integer("project", i[1])
                        + integer("status", i[2]) + string("summary", i[3])));
            }
        }
        int perPage = Integer.parseInt(p.get("per_page"));
        if (perPage > 0) {
            int from = Math.max(Integer.parseInt(p.get("page_number")) - 1, 0) * perPage;
            items = items.subList(Math.min(from, items.size()), Math.min(from + perPage, items.size()));
        }
        return array("IssueHeaderData", items);
    }

    /** Returns the ids of the projects the user may access, or throws for a wrong login. */
    private List<String> login(String user, String password) {
        for (String[] u : records("user")) {
            if (u[0].equals(user) && u[1].equals(password)) {
                return Arrays.asList(u[2].split(","));
            }
        }
        throw new SecurityException("Access denied");
    }

    private String project(Map<String, String> p, List<String> projectIds) {
        String id = p.get("project_id");
        if (!projectIds.contains(id)) {
            throw new SecurityException("Access denied to project " + id);
        }
        return id;
    }

    private List<String[]> records(String kind) {
        return data.getOrDefault(kind, List.of());
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("No " + (localName == null ? "operation" : localName) + " element in request");
    }

    private static String array(String type, List<String> items) {
        return "<return xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"tns:" + type + "[" + items.size() + "]\">"
                + String.join("", items) + "</return>";
    }

    private static String struct(String type, String members) {
        return "<item xsi:type=\"tns:" + type + "\">" + members + "</item>";
    }

    private static String integer(String name, String value) {
        return "<" + name + " xsi:type=\"xsd:integer\">" + value + "</" + name + ">";
    }

    private static String string(String name, String value) {
        return "<" + name + " xsi:type=\"xsd:string\">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
