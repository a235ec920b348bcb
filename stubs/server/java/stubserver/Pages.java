/*
 * Stand-in for the organisation's server (which can't be had here): the web side. Plain HTML
 * pages for the app's web tabs and web screens (m/..., built from the same data the API
 * serves), static pages (privacy, terms, help, forgotten password), and the files the app
 * downloads: resources (PDF, PNG, MP4, text) and images (icons, logo), made here from the data.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static stubserver.Store.optInt;
import static stubserver.Store.optString;

final class Pages {
    /** "[<org>/]m/[home/mobileLogin/]<page>" as BaseWebFragment.getUrl builds it. */
    private static final Pattern PORTAL = Pattern.compile("^(?:[^/]+/)?m/(?:home/mobileLogin/)?(.*)$");

    private final Store s;

    Pages(Store s) {
        this.s = s;
    }

    boolean handle(Exchange ex) throws IOException {
        String p = ex.path;
        if (p.isEmpty()) {
            ex.html(200, page("Stub server", "<p>Stand-in for the organisation's server of " + esc(optString(s.org, "name"))
                    + ". Customer id: <b>" + esc(s.customerId) + "</b>.</p>" + links(new String[][]{
                    {"m/home/index", "Cases"}, {"m/home/patient", "Patients"}, {"m/dashboard/index", "Dashboard"},
                    {"m/event/calendar", "Calendar"}, {"m/export/index", "Report"}, {"pages/privacy", "Privacy"}})));
            return true;
        }
        if (file(ex, p)) return true;
        if (p.startsWith("pages/")) return staticPage(ex, p.substring(6));
        switch (p) {
            case "home/forgot_password":
            case "home/forgot_username":
                boolean pw = p.endsWith("password");
                ex.html(200, page(pw ? "Forgot password" : "Forgot username",
                        "<form method='get' action='/home/" + (pw ? "sendpassword" : "sendusername") + "'>"
                                + "<p>Email address: <input name='email' type='email'></p><p><button type='submit'>Send</button></p></form>"));
                return true;
            case "home/register":
                ex.html(200, page("Register", "<p>Ask your organisation for an invite code, then register in the app.</p>"));
                return true;
            case "home/login":
                ex.html(200, page("Sign in", "<p>You are signed out. <a href='ralbelor:///logout'>Back to the app</a></p>"));
                return true;
            default:
                break;
        }
        Matcher m = PORTAL.matcher(p);
        return m.matches() && portal(ex, m.group(1));
    }

    // ---- files

    private boolean file(Exchange ex, String p) throws IOException {
        Matcher m = Pattern.compile("^(?:.*/)?(resources|images)/([A-Za-z0-9._-]+)$").matcher(p);
        if (!m.matches()) return false;
        String name = m.group(2), ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        if (m.group(1).equals("images")) {
            ex.send(200, ext.equals("jpg") ? "image/jpeg" : "image/png", image(name, ext.equals("jpg") ? "jpg" : "png"));
            return true;
        }
        JsonObject files = s.data.getAsJsonObject("resource_files");
        JsonObject f = files == null ? null : files.getAsJsonObject(name);
        if (f == null) {
            ex.html(404, page("Not found", "<p>No resource named " + esc(name) + ".</p>"));
            return true;
        }
        String title = optString(f, "title"), text = optString(f, "text");
        switch (ext) {
            case "pdf": ex.send(200, "application/pdf", pdf(title, text)); break;
            case "png": ex.send(200, "image/png", image(name, "png")); break;
            case "jpg": ex.send(200, "image/jpeg", image(name, "jpg")); break;
            case "mp4": ex.send(200, "video/mp4", mp4(text)); break;
            case "html": ex.html(200, page(title, "<p>" + esc(text) + "</p>")); break;
            default: ex.send(200, "text/plain; charset=utf-8", (title + "\n\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /** A square in a colour taken from the name, with a lighter disc: icons, logos, pictures. */
    static byte[] image(String name, String format) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Color c = Color.getHSBColor((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.8f);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 96, 96);
        g.setColor(c.brighter().brighter());
        g.fillOval(24, 24, 48, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** An MP4 header (ftyp, moov with mvhd) lasting a second for each two words of the text, no tracks. */
    static byte[] mp4(String text) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24 + 116);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(116).put("moov".getBytes(StandardCharsets.US_ASCII)).putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(500 * text.split("\\s+").length).putInt(0x10000).putShort((short) 0x100);
        b.position(b.position() + 10);
        for (int m : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(m);
        b.position(b.position() + 24);
        b.putInt(1);
        return b.array();
    }

    /** A one-page PDF with the title and the text (Helvetica, wrapped at 80 characters). */
    static byte[] pdf(String title, String text) {
        List<String> lines = new ArrayList<>();
        lines.add(title);
        lines.add("");
        for (String para : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String w : para.split(" ")) {
                if (line.length() + w.length() > 80) {
                    lines.add(line.toString().trim());
                    line.setLength(0);
                }
                line.append(w).append(' ');
            }
            lines.add(line.toString().trim());
        }
        StringBuilder content = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td\n");
        for (String l : lines) content.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        content.append("ET\n");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "endstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) pdf.append(String.format("%010d 00000 n \n", o));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- pages

    static String esc(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:12px}table{border-collapse:collapse;width:100%}"
                + "td,th{border-bottom:1px solid #ddd;padding:6px;text-align:left}a.button{padding:6px 10px;background:#1e6fa8;color:#fff;text-decoration:none}</style>"
                + "</head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>";
    }

    private static String links(String[][] links) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (String[] l : links) sb.append("<li><a href='/").append(l[0]).append("'>").append(esc(l[1])).append("</a></li>");
        return sb.append("</ul>").toString();
    }

    private static String table(List<String> header, List<List<String>> rows) {
        StringBuilder sb = new StringBuilder("<table id='list'><tr>");
        for (String h : header) sb.append("<th>").append(esc(h)).append("</th>");
        sb.append("</tr>");
        for (List<String> r : rows) {
            sb.append("<tr>");
            for (String c : r) sb.append("<td>").append(c).append("</td>");
            sb.append("</tr>");
        }
        if (rows.isEmpty()) sb.append("<tr><td colspan='").append(header.size()).append("'>Nothing here yet.</td></tr>");
        return sb.append("</table>").toString();
    }

    private boolean staticPage(Exchange ex, String name) throws IOException {
        JsonObject pages = s.data.getAsJsonObject("pages");
        JsonObject pg = pages == null ? null : pages.getAsJsonObject(name);
        if (pg == null) {
            ex.html(404, page("Not found", "<p>No page named " + esc(name) + ".</p>"));
        } else {
            ex.html(200, page(optString(pg, "title"), optString(Store.rebase(pg, ex.base()).getAsJsonObject(), "html")));
        }
        return true;
    }

    private String patientName(int id) {
        JsonObject p = s.patientById(id);
        return p == null ? "" : esc(optString(p, "name"));
    }

    private String questionnaireTitle(int id) {
        JsonObject q = s.questionnaire(id);
        return q == null ? "#" + id : esc(optString(q, "title"));
    }

    /**
     * The portal pages. Outside the portal hosts the app sends no credentials, so a page shows
     * the organisation's data; with credentials (form fields or x-access-token) it is the user's.
     */
    private boolean portal(Exchange ex, String page) throws IOException {
        Store.User u = s.auth(ex);
        String[] parts = page.split("/");
        List<List<String>> rows = new ArrayList<>();
        switch (parts[0] + (parts.length > 1 ? "/" + parts[1] : "")) {
            case "home/index": {
                String tab = ex.str("tab");
                for (JsonObject c : Store.changed(s.cases, null, c -> u == null || c.has("requester") && optInt(c, "requester", 0) == u.id || s.visible(u, c))) {
                    if (!tab.isEmpty() && !tab.equalsIgnoreCase("all") && !tab.equalsIgnoreCase(optString(c, "status"))) continue;
                    int id = optInt(c, "id", 0), pid = optInt(c, "patient_id", 0);
                    JsonObject p = s.patientById(pid);
                    rows.add(List.of("<a href='/m/cases/view/" + id + "'>#" + id + "</a>", questionnaireTitle(optInt(c, "questionnaire_id", 0)),
                            patientName(pid), esc(optString(c, "status")), esc(optString(c, "updated_at")),
                            p == null ? "" : "<a href='ralbelor:///followup/" + id + "/" + esc(optString(p, "identifier")) + "/" + optInt(c, "facility_id", 0) + "'>Follow up</a>"));
                }
                ex.html(200, page("Cases" + (tab.isEmpty() ? "" : " (" + tab + ")"), table(List.of("Case", "Questionnaire", "Patient", "Status", "Updated", ""), rows)));
                return true;
            }
            case "home/patient": {
                for (JsonObject p : s.patients) {
                    if (u != null && !s.visible(u, p)) continue;
                    String ident = esc(optString(p, "identifier"));
                    int fid = optInt(p, "facility_id", 0);
                    rows.add(List.of("<a href='/m/patients/view/" + fid + "/" + optInt(p, "id", 0) + "'>" + esc(optString(p, "name")) + "</a>",
                            ident, esc(optString(p, "phone")), esc(optString(p, "status")),
                            "<a href='ralbelor:///openquestionnaire/" + optInt(s.orgConfig, "patient_task_form_id", 0) + "/" + ident + "/" + fid + "'>New visit</a>"));
                }
                String search = "<p><input id='search' placeholder='Search' oninput='filterRows(this.value)'></p><script>"
                        + "function filterRows(t){t=(t||'').toLowerCase();var r=document.querySelectorAll('#list tr');"
                        + "for(var i=1;i<r.length;i++){r[i].style.display=r[i].textContent.toLowerCase().indexOf(t)>=0?'':'none';}}"
                        + "window.mobileInterface=window.mobileInterface||{};window.mobileInterface.updateSearchBox=function(t){"
                        + "document.getElementById('search').value=t;filterRows(t);};</script>";
                ex.html(200, page(u == null ? "Patients" : "Patients of " + esc(u.name), search + table(List.of("Name", "ID", "Phone", "Status", ""), rows)));
                return true;
            }
            case "dashboard/index": {
                int open = 0;
                for (JsonObject c : s.cases) if ("Open".equalsIgnoreCase(optString(c, "status"))) open++;
                int due = 0;
                for (JsonObject t : s.tasks) if (!"Done".equalsIgnoreCase(optString(t, "task_status")) && (u == null || optInt(t, "owner_id", 0) == u.id)) due++;
                rows.add(List.of("Patients", "" + s.patients.size()));
                rows.add(List.of("Cases", "" + s.cases.size()));
                rows.add(List.of("Open cases", "" + open));
                rows.add(List.of("Events", "" + s.events.size()));
                rows.add(List.of("Open tasks" + (u == null ? "" : " of " + esc(u.name)), "" + due));
                ex.html(200, page("Dashboard", table(List.of("", "Count"), rows)));
                return true;
            }
            case "users/profile": {
                if (u == null) {
                    ex.html(200, page("Profile", "<p>Sign in to see your profile.</p>"));
                    return true;
                }
                for (String k : new String[]{"title", "given_name", "surname", "phone"}) rows.add(List.of(esc(k.replace('_', ' ')), esc(optString(u.info, k))));
                rows.add(List.of("username", esc(u.username)));
                rows.add(List.of("email", esc(u.email)));
                ex.html(200, page(u.name, table(List.of("", ""), rows) + "<p><a class='button' href='ralbelor:///logout'>Sign out</a></p>"));
                return true;
            }
            case "event/calendar": {
                for (JsonObject e : s.events) {
                    if (u != null && optInt(e, "owner_id", -1) != u.id && !s.visible(u, e)) continue;
                    rows.add(List.of(esc(optString(e, "event_start_date") + " " + optString(e, "event_start_time")), esc(optString(e, "event_name")),
                            esc(optString(e, "event_location")), esc(optString(e, "patient"))));
                }
                rows.sort((a, b) -> a.get(0).compareTo(b.get(0)));
                ex.html(200, page("Calendar", table(List.of("When", "Event", "Where", "Patient"), rows)));
                return true;
            }
            case "export/index": {
                for (JsonElement q : s.questionnaires) {
                    int id = q.getAsJsonObject().get("id").getAsInt(), n = 0;
                    for (JsonObject c : s.cases) if (optInt(c, "questionnaire_id", 0) == id) n++;
                    if (n > 0) rows.add(List.of(questionnaireTitle(id), "" + n));
                }
                ex.html(200, page("Report", table(List.of("Questionnaire", "Cases"), rows)));
                return true;
            }
            case "cases/view": {
                JsonObject c = parts.length > 2 ? s.caseById(parseInt(parts[2])) : null;
                if (c == null) break;
                for (JsonElement q : c.getAsJsonArray("questions")) {
                    rows.add(List.of(esc(optString(q.getAsJsonObject(), "id")), esc(optString(q.getAsJsonObject(), "answer"))));
                }
                ex.html(200, page("Case #" + optInt(c, "id", 0) + ": " + questionnaireTitle(optInt(c, "questionnaire_id", 0)),
                        "<p>Patient: " + patientName(optInt(c, "patient_id", 0)) + " &middot; Status: " + esc(optString(c, "status"))
                                + " &middot; Updated: " + esc(optString(c, "updated_at")) + "</p>" + table(List.of("Question", "Answer"), rows)));
                return true;
            }
            case "invoices/pay": {
                JsonObject inv = null;
                for (JsonObject i : s.invoices) if (parts.length > 2 && optInt(i, "id", 0) == parseInt(parts[2])) inv = i;
                if (inv == null) break;
                if ("1".equals(ex.str("paid")) || "POST".equals(ex.method)) {
                    inv.addProperty("status", "Paid");
                }
                String body = "<p>" + esc(optString(inv, "title")) + " (case #" + optInt(inv, "case_id", 0) + "): <b>"
                        + esc(optString(inv, "amount")) + "</b> &middot; " + esc(optString(inv, "status")) + "</p>"
                        + ("Paid".equals(optString(inv, "status")) ? "<p>Thank you.</p>"
                        : "<p><a class='button' href='/m/invoices/pay/" + optInt(inv, "id", 0) + "?paid=1'>Pay now</a></p>");
                ex.html(200, page("Invoice #" + optInt(inv, "id", 0), body));
                return true;
            }
            case "patients/view": {
                JsonObject p = parts.length > 3 ? s.patientById(parseInt(parts[3])) : null;
                if (p == null) break;
                for (Map.Entry<String, JsonElement> e : p.entrySet()) rows.add(List.of(esc(e.getKey()), esc(optString(p, e.getKey()))));
                ex.html(200, page(optString(p, "name"), table(List.of("", ""), rows)));
                return true;
            }
            default:
                if (page.startsWith("pages/")) return staticPage(ex, page.substring(6));
                if (page.startsWith("videochat") || page.startsWith("chat") || page.startsWith("survey")) {
                    String title = page.startsWith("survey") ? "Survey" : page.startsWith("chat") ? "Chat" : "Video visit";
                    String body = page.startsWith("survey")
                            ? "<form method='post'><p>How satisfied are you? <select name='score'><option>5</option><option>4</option><option>3</option>"
                            + "<option>2</option><option>1</option></select></p><p><button type='submit'>Send</button></p></form>"
                            + ("POST".equals(ex.method) ? "<p>Thank you" + (ex.str("score").isEmpty() ? "" : " for your score of " + esc(ex.str("score"))) + ".</p>" : "")
                            : "<p>" + (u == null ? "" : esc(u.name) + ", ") + "nobody else is here yet (" + esc(page) + ").</p>";
                    ex.html(200, page(title, body));
                    return true;
                }
                break;
        }
        ex.html(404, page("Not found", "<p>No page " + esc(page) + ".</p>"));
        return true;
    }

    private static int parseInt(String v) {
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
